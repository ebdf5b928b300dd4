/*
 * Turns chemistry results into display strings. A value is formatted through UnitTypeFormatter, in
 * an automatic or named unit. When the show-as-ND setting is on, a non-detected value shows as ND
 * and its uncertainty as a less-than bound. Non-finite values become the NaN marker, which the
 * uncertainty method renders as an empty string.
 */
package com.jalradex.displayutils;

import com.jalradex.Unit;

public class ChemDisplayUtils
{

    private static final int CORRECT_PRECISION_INDEX = 1;

    private static final int AUTO_PRECISION = 0;

    private static final String NON_DETECT = "ND";
    private static final String LESS_THAN = "< ";
    private static final String PLUS_MINUS = "+/- ";
    private static final String NAN = "NaN";

    private static final String UNIT_AUTO = "Auto";


    public static String getStringForPercentWithSettings(final String value,
                                                        final boolean isValueDetected,
                                                        final boolean isShowChemLessLodAsNd)
    {

        return (!isValueDetected && isShowChemLessLodAsNd  ? NON_DETECT : value);
    }



    public static String getStringForUncertaintyWithSettings(final String uncertainty,
                                                             final boolean isValueDetected,
                                                             final boolean isShowChemLessLodAsNd,
                                                             final boolean showUncertaintyPrefix )
    {

        // A non-detect with the setting on shows the uncertainty as an upper bound, such as "<
        // 0.05". A NaN uncertainty is always blank, and otherwise the plus-minus prefix is
        // optional.
        return (!isValueDetected && isShowChemLessLodAsNd && !uncertainty.equals(NAN) ? LESS_THAN + uncertainty :
                        uncertainty.equals(NAN) ? "" : (showUncertaintyPrefix ? PLUS_MINUS : "") + uncertainty);
    }

    /**
     * Get String for a value selected unit, precision setting, and a unit selection.
     * @param unitSelection
     * @param precision
     * @param value
     * @return
     */
    public static String getStringForValue(final String unitSelection, final int precision, final double value, final boolean showUnit) {

        final boolean precisionAuto = precision == AUTO_PRECISION;
        final String stringValue;

        if (Double.isNaN(value) || Double.isInfinite(value)) {
            stringValue = NAN;
        } else {
            Unit u = getUnitType(unitSelection, value);
            // The precision setting is lowered by one before it is passed on, so setting 3 asks
            // for 2 fraction digits, while 0 selects automatic precision. UnitTypeFormatter stores
            // these in shared static fields.
            stringValue = UnitTypeFormatter.formatValue(value, u, UnitTypeFormatter.ALLOY_MODE,
                    precision - CORRECT_PRECISION_INDEX, precisionAuto, showUnit);
        }
        return stringValue;
    }

    private static Unit getUnitType(String unitSelection, double value){

        final Unit unitType;
        if (unitSelection.equalsIgnoreCase(UNIT_AUTO)) {

            // Auto picks PPM only for nonzero magnitudes below 0.001, such as 0.0005; zero and
            // 0.001 stay Percent.
            unitType = ((Math.abs(value) < 0.001) && (value != 0.0)) ?
                    Unit.PPM : Unit.Percent;
        } else
        {
            unitType = Unit.getUnitByName(unitSelection);
        }

        return unitType;
    }

}
