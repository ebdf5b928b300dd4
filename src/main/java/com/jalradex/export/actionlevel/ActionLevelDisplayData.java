/*
 * Holds the display strings for one action level (name, formula, percent and uncertainty) plus a
 * pass/fail evaluation. The constructor sets all four strings, and each can be replaced on its own
 * later. The evaluation stays Inactive until setPfResult is called.
 */
package com.jalradex.export.actionlevel;

public class ActionLevelDisplayData
{
    private String mName;
    private String mFormula;
    private String mPercent;
    private String mUncertainty;
    /**
     * Inactive here means no result has been set; isContainedPfResult tests against this value.
     */
    private Evaluation mPfResult = Evaluation.Inactive;

    public ActionLevelDisplayData(final String name, final String formula, final String percent, final String uncertainty)
    {
        mName = name;
        mFormula = formula;
        mPercent = percent;
        mUncertainty = uncertainty;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(final String name)
    {
        mName = name;
    }

    public String getPercent()
    {
        return mPercent;
    }

    public void setPercent(final String percent)
    {
        mPercent = percent;
    }

    public String getUncertainty()
    {
        return mUncertainty;
    }

    public void setUncertainty(final String uncertainty)
    {
        mUncertainty = uncertainty;
    }

    public String getFormula()
    {
        return mFormula;
    }

    public void setFormula(final String formula)
    {
        mFormula = formula;
    }

    public void setPfResult(final Evaluation pfResult)
    {
        mPfResult = pfResult;
    }

    /**
     * True for any value other than Inactive, including InvalidConfig and Inconclusive, so
     * explicitly setting Inactive reads the same as never setting a result.
     */
    public boolean isContainedPfResult()
    {
        return mPfResult != Evaluation.Inactive;
    }

    public Evaluation getPfResult()
    {
        return mPfResult;
    }
}
