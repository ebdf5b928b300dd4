/*
 * Carries one action level's settings for export: an app mode, a name, a formula, the chemical
 * components it covers, and optional pass and fail ranges of doubles. The constructor sets
 * everything except the two ranges, which stay null until their public setters run. The other
 * setters are package-private, so only code in this package can change those values after
 * construction.
 */
package com.jalradex.export.actionlevel;

import com.jalradex.AtomicElement;

public class ExportActionLevel
{
    private int mAppMode;
    private String mName;
    private String mFormula;
    /**
     * The array is stored and returned as given, with no copy, so a caller's later changes to it
     * show up here.
     */
    private AtomicElement[] mChemComponents;
    /**
     * Null until setPassCriteria is called, so readers must allow for a missing range; the fail
     * range works the same way.
     */
    private ExportRange<Double> mPassCriteria;
    private ExportRange<Double> mFailCriteria;
    private boolean mIsComplex;

    public ExportActionLevel(int appMode, String name, String formula, AtomicElement[] chemComponents, boolean isComplex)
    {
        mAppMode = appMode;
        mName = name;
        mFormula = formula;
        mChemComponents = chemComponents;
        mIsComplex = isComplex;
    }

    void setAppMode(int appMode)
    {
        mAppMode = appMode;
    }

    public int getAppMode()
    {
        return mAppMode;
    }

    void setName(String name)
    {
        mName = name;
    }

    public String getName()
    {
        return mName;
    }

    public String getFormula()
    {
        return mFormula;
    }

    void setFormula(String formula)
    {
        mFormula = formula;
    }

    void setChemComponents(AtomicElement[] chemComponents)
    {
        mChemComponents = chemComponents;
    }

    public AtomicElement[] getChemComponents()
    {
        return mChemComponents;
    }

    public ExportRange<Double> getPassCriteria()
    {
        return mPassCriteria;
    }

    public void setPassCriteria(final ExportRange<Double> passCriteria)
    {
        mPassCriteria = passCriteria;
    }

    public ExportRange<Double> getFailCriteria()
    {
        return mFailCriteria;
    }

    public void setFailCriteria(final ExportRange<Double> failCriteria)
    {
        mFailCriteria = failCriteria;
    }

    void setComplex(boolean isComplex)
    {
        mIsComplex = isComplex;
    }

    public boolean isComplex()
    {
        return mIsComplex;
    }
}
