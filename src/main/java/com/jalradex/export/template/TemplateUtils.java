/*
 * Builds the default export template from names supplied by a TemplateData, and finds a template's
 * position in a list by name. getDefaultTemplate calls the private builders for the header, main
 * and other fields and for the element list, and sets the element sort type to ByAtomicNumber.
 * Header and main fields start selected, while other fields start unselected. Indexes fall in
 * separate bands (1 to 5 for header, 101 to 104 for main, 301 to 310 for other), so sorting by
 * index keeps each group together and in order.
 */
package com.jalradex.export.template;

import com.jalradex.AtomicElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

public class TemplateUtils
{
    /**
     * The elements the default template exports, in this listed order; the element list given to
     * each default template is backed by this array.
     */
    private static final AtomicElement[] DEFAULT_CHEMICAL_ELEMENTS_SYMBOLS_FOR_EXPORT = {
            AtomicElement.Magnesium,
            AtomicElement.Aluminum,
            AtomicElement.Silicon,
            AtomicElement.Titanium,
            AtomicElement.Vanadium,
            AtomicElement.Chromium,
            AtomicElement.Manganese,
            AtomicElement.Iron,
            AtomicElement.Cobalt,
            AtomicElement.Nickel,
            AtomicElement.Copper,
            AtomicElement.Zinc,
            AtomicElement.Selenium,
            AtomicElement.Zirconium,
            AtomicElement.Niobium,
            AtomicElement.Molybdenum,
            AtomicElement.Silver,
            AtomicElement.Cadmium,
            AtomicElement.Tin,
            AtomicElement.Hafnium,
            AtomicElement.Tantalum,
            AtomicElement.Tungsten,
            AtomicElement.Rhenium,
            AtomicElement.Lead,
            AtomicElement.Bismuth,
            AtomicElement.Palladium,
            AtomicElement.Antimony,
            AtomicElement.Gold,
            AtomicElement.Phosphorus,
            AtomicElement.Sulfur,
            AtomicElement.Yttrium,
            AtomicElement.Ruthenium
    };

    /**
     * Header indexes 1 to 5 fix the order in which header fields appear.
     */
    private static final int DEFAULT_COLUMN_INDEX_HEADER_DATE = 1;
    private static final int DEFAULT_COLUMN_INDEX_HEADER_SERIAL_NUMBER = 2;
    private static final int DEFAULT_COLUMN_INDEX_HEADER_CUSTOMER = 3;
    private static final int DEFAULT_COLUMN_INDEX_HEADER_PROJECT = 4;
    private static final int DEFAULT_COLUMN_INDEX_HEADER_INSPECTOR = 5;

    /**
     * Main field indexes start at 101, so they sort after header fields and before other fields.
     */
    private static final int DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_TEST_DATE = 101;
    private static final int DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_TEST_ID = 102;
    private static final int DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_SAMPLE_ID = 103;
    private static final int DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_GRADE_MATCH = 104;

    /**
     * Other field indexes start at 301, so getAllBodySelectedFieldsSortedByIndex places any
     * selected other field after every main field (101 to 104).
     */
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_PASS_FAIL = 301;
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_UNIT_TYPE = 302;
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_ANALYTICAL_MODE = 303;
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_DISPLAY_SIGMA = 304;
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_LOD_SIGMA = 305;
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_LATITUDE = 306;
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_LONGITUDE = 307;
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_REAL_TIME = 308;
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_LIVE_TIME = 309;
    private static final int DEFAULT_COLUMN_INDEX_OTHER_FIELD_IS_AVERAGED = 310;

    /**
     * Each call builds new field lists and items, so editing one default template's fields does
     * not affect another's. The element list is the exception, because it is backed by the shared
     * static array.
     */
    public static Template getDefaultTemplate(@Nonnull TemplateData data)
    {
        // The template name and report title come from data; the sort type is always
        // ByAtomicNumber here, whatever order the element array has.
        return new Template(data.getDefaultTemplateName(),
                data.getReportTitle(),
                getDefaultHeaderFields(data),
                getDefaultMainFields(data),
                getDefaultOtherFields(data),
                getDefaultExportElements(),
                Constants.ChemElementsSortOrderType.ByAtomicNumber);
    }

    /**
     * Returns the five header items in index order, all selected, each named by the matching
     * TemplateData method.
     */
    private static List<HeaderItem> getDefaultHeaderFields(@Nonnull TemplateData data)
    {
        List<HeaderItem> headerFields = new ArrayList<>();

        headerFields.add(
                new HeaderItem(data.getHeaderDateColumnName(),
                        DEFAULT_COLUMN_INDEX_HEADER_DATE,
                        true,
                        Constants.ColumnContent.HeaderDate));
        headerFields.add(
                new HeaderItem(data.getHeaderSerialColumnName(),
                        DEFAULT_COLUMN_INDEX_HEADER_SERIAL_NUMBER,
                        true,
                        Constants.ColumnContent.HeaderSerial));
        headerFields.add(
                new HeaderItem(data.getHeaderCustomerColumnName(),
                        DEFAULT_COLUMN_INDEX_HEADER_CUSTOMER,
                        true,
                        Constants.ColumnContent.HeaderCustomer));
        headerFields.add(
                new HeaderItem(data.getHeaderProjectColumnName(),
                        DEFAULT_COLUMN_INDEX_HEADER_PROJECT,
                        true,
                        Constants.ColumnContent.HeaderProject));
        headerFields.add(
                new HeaderItem(data.getHeaderInspectorColumnName(),
                        DEFAULT_COLUMN_INDEX_HEADER_INSPECTOR,
                        true,
                        Constants.ColumnContent.HeaderInspector));

        return headerFields;
    }

    /**
     * Returns the four main columns (test date, test ID, sample ID and grade match), all selected
     * and typed Main.
     */
    private static List<ColumnItem> getDefaultMainFields(@Nonnull TemplateData data)
    {
        List<ColumnItem> mainFields = new ArrayList<>();

        mainFields.add(
                new ColumnItem(data.getTestDateColumnName(),
                        DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_TEST_DATE,
                        true,
                        Constants.ColumnType.Main,
                        Constants.ColumnContent.TestDate));
        mainFields.add(
                new ColumnItem(data.getTestIdColumnName(),
                        DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_TEST_ID,
                        true,
                        Constants.ColumnType.Main,
                        Constants.ColumnContent.TestId));
        mainFields.add(
                new ColumnItem(data.getSampleIdColumnName(),
                        DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_SAMPLE_ID,
                        true,
                        Constants.ColumnType.Main,
                        Constants.ColumnContent.SampleId));
        mainFields.add(
                new ColumnItem(data.getGradeMatchColumnName(),
                        DEFAULT_COLUMN_INDEX_DEFAULT_FIELD_GRADE_MATCH,
                        true,
                        Constants.ColumnType.Main,
                        Constants.ColumnContent.GradeMatch));

        return mainFields;
    }

    /**
     * Returns the ten other columns, each typed Other and unselected, so none of them reaches the
     * sorted selected list until setSelected(true) is called on it.
     */
    private static List<ColumnItem> getDefaultOtherFields(@Nonnull TemplateData data)
    {
        List<ColumnItem> otherFields = new ArrayList<>();

        // Pass/fail has 301, the lowest index in the other band, so when selected it comes first
        // among the other columns.
        otherFields.add(
                new ColumnItem(data.getPassFailColumnName(),
                        DEFAULT_COLUMN_INDEX_OTHER_FIELD_PASS_FAIL,
                        false,
                        Constants.ColumnType.Other,
                        Constants.ColumnContent.PassFail));
        otherFields.add(
                new ColumnItem(data.getUnitTypeColumnName(),
                        DEFAULT_COLUMN_INDEX_OTHER_FIELD_UNIT_TYPE,
                        false,
                        Constants.ColumnType.Other,
                        Constants.ColumnContent.UnitType));
        otherFields.add(
                new ColumnItem(data.getModeColumnName(),
                        DEFAULT_COLUMN_INDEX_OTHER_FIELD_ANALYTICAL_MODE,
                        false,
                        Constants.ColumnType.Other,
                        Constants.ColumnContent.AnalyticalMode));
        otherFields.add(
                new ColumnItem(data.getDisplaySigmaColumnName(),
                        DEFAULT_COLUMN_INDEX_OTHER_FIELD_DISPLAY_SIGMA,
                        false,
                        Constants.ColumnType.Other,
                        Constants.ColumnContent.DisplaySigma));
        otherFields.add(
                new ColumnItem(data.getLodSigmaColumnName(),
                        DEFAULT_COLUMN_INDEX_OTHER_FIELD_LOD_SIGMA,
                        false,
                        Constants.ColumnType.Other,
                        Constants.ColumnContent.LodSigma));
        otherFields.add(
                new ColumnItem(data.getLatitudeColumnName(),
                        DEFAULT_COLUMN_INDEX_OTHER_FIELD_LATITUDE,
                        false,
                        Constants.ColumnType.Other,
                        Constants.ColumnContent.Latitude));
        otherFields.add(
                new ColumnItem(data.getLongitudeColumnName(),
                        DEFAULT_COLUMN_INDEX_OTHER_FIELD_LONGITUDE,
                        false,
                        Constants.ColumnType.Other,
                        Constants.ColumnContent.Longitude));
        otherFields.add(
                new ColumnItem(data.getRealTimeColumnName(),
                        DEFAULT_COLUMN_INDEX_OTHER_FIELD_REAL_TIME,
                        false,
                        Constants.ColumnType.Other,
                        Constants.ColumnContent.RealTime));
        otherFields.add(
                new ColumnItem(data.getLiveTimeColumnName(),
                        DEFAULT_COLUMN_INDEX_OTHER_FIELD_LIVE_TIME,
                        false,
                        Constants.ColumnType.Other,
                        Constants.ColumnContent.LiveTime));
        otherFields.add(
                new ColumnItem(data.getIsAveragedColumnName(),
                        DEFAULT_COLUMN_INDEX_OTHER_FIELD_IS_AVERAGED,
                        false,
                        Constants.ColumnType.Other,
                        Constants.ColumnContent.IsAveraged));

        return otherFields;
    }

    private static List<AtomicElement> getDefaultExportElements()
    {
        // Arrays.asList wraps the static array without copying it. The list is fixed-size, so add
        // or remove throws UnsupportedOperationException, and set changes the array that every
        // later default template sees.
        return Arrays.asList(DEFAULT_CHEMICAL_ELEMENTS_SYMBOLS_FOR_EXPORT);
    }

    /**
     * Returns the position of the first template whose name equals lastSelectedTemplateName, or 0
     * when nothing matches or the list is empty.
     */
    public static int getIndexOfLastSelectedTemplate(@Nonnull List<Template> templates, @Nonnull String lastSelectedTemplateName)
    {
        // Used when no name matches, which cannot be told apart from a real match at position 0.
        int index = 0;

        // The comparison uses equals, so only an exact, case-sensitive name matches; a template
        // with a null name simply does not match.
        for (Template template : templates)
        {
            if (lastSelectedTemplateName.equals(template.getName()))
            {
                // indexOf returns the first element equal to this one, and since Template equality
                // is by name, that is the same first match the loop found; for example, names [A,
                // B, C] and B give 1.
                index = templates.indexOf(template);
                break;
            }
        }

        return index;
    }
}
