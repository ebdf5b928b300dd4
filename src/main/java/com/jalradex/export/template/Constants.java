/*
 * Groups the enums that templates use: how chemical elements are ordered, which section a column
 * belongs to, and which data field each column carries.
 */
package com.jalradex.export.template;

public class Constants
{
    public enum ChemElementsSortOrderType
    {
        ByAtomicNumber,
        BySymbol,
        CustomOrder
    }

    public enum ColumnType
    {
        Header,
        Main,
        Other
    }

    /**
     * Each value identifies one kind of column; ColumnItem equality compares only this.
     */
    public enum ColumnContent
    {
        HeaderDate,
        HeaderSerial,
        HeaderCustomer,
        HeaderProject,
        HeaderInspector,
        TestDate,
        TestId,
        SampleId,
        GradeMatch,
        PassFail,
        UnitType,
        AnalyticalMode,
        DisplaySigma,
        LodSigma,
        Latitude,
        Longitude,
        RealTime,
        LiveTime,
        IsAveraged
    }
}
