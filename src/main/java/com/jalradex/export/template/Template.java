/*
 * Describes an export report layout: a name and report title, flags for which extra sections to
 * export, three field lists (header, main and other), the chemical elements to include and their
 * sort type, and a default marker. The lists are stored as passed, with no copy, so callers share
 * them. getAllBodySelectedFieldsSortedByIndex merges the selected main and other fields into one
 * list ordered by index. Templates compare and hash by name only, which lets a set of templates
 * reject a second template with the same name.
 */
package com.jalradex.export.template;

import com.jalradex.AtomicElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class Template implements Serializable
{
    private String mName;
    private String mReportTitle;
    /**
     * The constructor does not set the four export flags, the default marker or the test info
     * list. The flags start false and the list stays null until a setter runs.
     */
    private boolean mIsExportTestInfo;
    private boolean mIsExportUncertainty;
    private boolean mIsExportActionLevels;
    private boolean mIsExportFormulas;
    private List<HeaderItem> mHeaderFields;
    private List<ColumnItem> mMainFields;
    private List<ColumnItem> mOtherFields;
    /**
     * Only stored here; this class never reorders the elements itself, whatever the sort type
     * says.
     */
    private List<AtomicElement> mChemElements;
    private Constants.ChemElementsSortOrderType mChemElementsSortOrderType;
    private boolean mIsDefault;
    private List<String> mTestInfoFields;

    public Template(@Nonnull String name,
                    @Nonnull String reportTitle,
                    @Nonnull List<HeaderItem> headerFields,
                    @Nonnull List<ColumnItem> mainFields,
                    @Nonnull List<ColumnItem> otherFields,
                    @Nonnull List<AtomicElement> chemElements,
                    @Nonnull Constants.ChemElementsSortOrderType chemElementsSortOrderType)
    {
        mName = name;
        mReportTitle = reportTitle;
        mHeaderFields = headerFields;
        mMainFields = mainFields;
        mOtherFields = otherFields;
        mChemElements = chemElements;
        mChemElementsSortOrderType = chemElementsSortOrderType;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(final String name)
    {
        mName = name;
    }

    public String getReportTitle()
    {
        return mReportTitle;
    }

    public void setReportTitle(final String reportTitle)
    {
        mReportTitle = reportTitle;
    }

    public void setIsExportTestInfo(final boolean isExportTestInfo)
    {
        mIsExportTestInfo = isExportTestInfo;
    }

    public boolean isExportTestInfo()
    {
        return mIsExportTestInfo;
    }

    public void setIsExportUncertainty(final boolean isExportUncertainty)
    {
        mIsExportUncertainty = isExportUncertainty;
    }

    public boolean isExportUncertainty()
    {
        return mIsExportUncertainty;
    }

    public void setIsExportActionLevels(final boolean isExportActionLevels)
    {
        mIsExportActionLevels = isExportActionLevels;
    }

    public boolean isExportActionLevels()
    {
        return mIsExportActionLevels;
    }

    public void setIsExportFormulas(final boolean isExportFormulas)
    {
        mIsExportFormulas = isExportFormulas;
    }

    public boolean isExportFormulas()
    {
        return mIsExportFormulas;
    }

    public List<HeaderItem> getHeaderFields()
    {
        return mHeaderFields;
    }

    public void setHeaderFields(final List<HeaderItem> headerFields)
    {
        mHeaderFields = headerFields;
    }

    public List<ColumnItem> getMainFields()
    {
        return mMainFields;
    }

    public void setMainFields(final List<ColumnItem> mainFields)
    {
        mMainFields = mainFields;
    }

    public List<ColumnItem> getOtherFields()
    {
        return mOtherFields;
    }

    public void setOtherFields(final List<ColumnItem> otherFields)
    {
        mOtherFields = otherFields;
    }

    /**
     * Returns a new list of every main field followed by every other field, selected or not;
     * changing that list leaves the template's own lists alone, though the items themselves are
     * shared.
     */
    public List<ColumnItem> getBodyFields()
    {
        List<ColumnItem> bodyFields = new ArrayList<>(mMainFields);
        bodyFields.addAll(mOtherFields);

        return bodyFields;
    }

    public List<ColumnItem> getAllBodySelectedFieldsSortedByIndex()
    {
        final List<ColumnItem> allSelectedFields = new ArrayList<>();

        // Keeps only selected fields, adding main fields first and then other fields.
        for (ColumnItem field : mMainFields)
        {
            if (field.isSelected())
            {
                allSelectedFields.add(field);
            }
        }

        for (ColumnItem field : mOtherFields)
        {
            if (field.isSelected())
            {
                allSelectedFields.add(field);
            }
        }

        // Sorts by index in ascending order; for example, selected fields at 301, 101 and 104 come
        // out as 101, 104, 301. Collections.sort is stable, so fields with equal indexes keep the
        // main-then-other order of the loops above.
        Collections.sort(allSelectedFields, (lhs, rhs) -> lhs.getIndex() - rhs.getIndex());

        return allSelectedFields;
    }

    public List<AtomicElement> getChemElements()
    {
        return mChemElements;
    }

    public void setChemElements(final List<AtomicElement> chemElements)
    {
        mChemElements = chemElements;
    }

    public Constants.ChemElementsSortOrderType getChemElementsSortOrderType()
    {
        return mChemElementsSortOrderType;
    }

    public void setChemElementsSortOrder(Constants.ChemElementsSortOrderType chemElementsSortOrderType)
    {
        mChemElementsSortOrderType = chemElementsSortOrderType;
    }

    public boolean isDefault()
    {
        return mIsDefault;
    }

    public List<String> getTestInfoFields()
    {
        return mTestInfoFields;
    }

    public void setTestInfoFields(final List<String> testInfoFields)
    {
        mTestInfoFields = testInfoFields;
    }

    public void setDefault(boolean isDefault)
    {
        mIsDefault = isDefault;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof Template))
        {
            return false;
        }

        final Template template = (Template) o;

        // Equality uses only the name, so two templates with different fields but the same name
        // are equal; mName must be non-null here.
        return mName.equals(template.mName);
    }

    @Override
    public int hashCode()
    {
        return mName.hashCode();
    }
}
