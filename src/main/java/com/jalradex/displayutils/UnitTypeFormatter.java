package com.jalradex.displayutils;

import com.jalradex.Dimension;
import com.jalradex.Unit;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class provides device and platform independent unit type conversion
 */
public final class UnitTypeFormatter {

    /**
     * Shared preference tag for saving user selection on display unit type in Preference Settings
     */
    public static final String KEY_DISPLAY_MODE = "display_mode";
    /**
     * Display string for Parts Per Million unit type
     */
    public static final String UNIT_PPM_DISPLAY_STRING = "ppm";

    public static final int ALLOY_MODE = 0;
    public static final int DEFAULT_MODE = 1;
    public static final int MINING_MODE = 7;
    /**
     * These are static and shared. The precision overloads store them, and later calls to the
     * shorter overloads reuse whatever was stored last. Because of this and BASE_FORMATTER, which
     * every call reconfigures, formatting calls must not run concurrently.
     */
    private static boolean mIsPrecisionAuto = true;
    private static int mPrecisionValue = 0;

    /**
     * Get Uncertainty Display Unit Type for given uncertainty and value
     *
     * @param uncertaintyValue given uncertainty
     * @param unitFormatDimension Unit Dimenstion type
     * @param displayUnitType    given desired unit type
     */
    public static Unit getUncertaintyDisplayUnitType(double uncertaintyValue,
                                                     Dimension unitFormatDimension,
                                                     Unit displayUnitType) {
        // Uses 0.001 as the auto threshold, tighter than the 0.1 default of getAutoDisplayUnit.
        return getUncertaintyDisplayUnitType(uncertaintyValue, unitFormatDimension, displayUnitType, 0.001);
    }

    /**
     * General unit formatting function to format uncertainty value according to the given
     * dimension and display unit type overrides.
     * This function does not support multi-dimension conversion.
     * Given uncertainty value should be in the dimension's base unit.
     * If no display unit type is given, the unit is chosen automatically.
     *
     * @param value              given uncertainty value
     * @param unitFormatDimension unit dimension of the value
     * @param displayUnitType    desired unit type
     * @param valueThreshold     value threshold for auto unit formatting.
     */
    public static Unit getUncertaintyDisplayUnitType(double value,
                                                     Dimension unitFormatDimension,
                                                     Unit displayUnitType,
                                                     double valueThreshold) {
        // A null dimension, or a display unit from another dimension, throws. A given display unit
        // always wins over the automatic choice.
        if (unitFormatDimension == null) {
            throw new RuntimeException("Unknown Dimension : " + unitFormatDimension);
        }
        if (displayUnitType != null) {
            if (unitFormatDimension != displayUnitType.getDimension()) {
                throw new RuntimeException("Dimension " + unitFormatDimension.mBaseUnit +
                        " different than display unit type " + displayUnitType.getDimension());
            }
        }

        //Get unit type
        Unit uncertaintyDisplayUnit = (displayUnitType == null) ? getAutoDisplayUnit(value,
                        unitFormatDimension, valueThreshold) : displayUnitType;
        return uncertaintyDisplayUnit;
    }

    /**
     * Grouping is off, so 12345.6 prints without a thousands separator. The decimal separator
     * still follows the default locale.
     */
    private static final NumberFormat BASE_FORMATTER = DecimalFormat.getInstance();

    static {
        BASE_FORMATTER.setGroupingUsed(false);
        BASE_FORMATTER.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * Get Best Display Unit given the value and unit format dimension
     * Follows with the observation on the sub-units of Mass and Concentration
     * There are some sub-units that have overlapping values(e.g. Gram, percent). We use preference defined order when there are overlapping values.
     *
     * @param value
     * @param unitFormatDimension Concentration, Mass, etc
     * @return Unit
     */
    public static Unit getAutoDisplayUnit(double value, Dimension unitFormatDimension) {
        return getAutoDisplayUnit(value, unitFormatDimension, 0.1);
    }

    /**
     * Get Best Display Unit given the value and unit format dimension
     * Follows with the observation on the sub-units of Mass and Concentration
     * There are some sub-units that have overlapping values(e.g. Gram, percent). We use preference defined order when there are overlapping values.
     *
     * @param value
     * @param unitFormatDimension Concentration, Mass, etc
     * @param valueThreshold  valueThreshold.
     * @return Unit
     */
    public static Unit getAutoDisplayUnit(double value, Dimension unitFormatDimension,
                                          double valueThreshold) {
        //Values at or above the threshold use the base unit
        if (value >= valueThreshold) {
            return unitFormatDimension.mBaseUnit;
        }

        // Only units whose own dimension matches are candidates. The set drops duplicates, but its
        // iteration order is unspecified.
        Set<Unit> dimensionUnits = new HashSet<Unit>();
        Iterator<Unit> iterator = unitFormatDimension.mUnits.iterator();
        while (iterator.hasNext()) {
            Unit unit = iterator.next();
            if (unit.getDimension() == unitFormatDimension) {
                dimensionUnits.add(unit);
            }
        }

        Unit closestThreshold = unitFormatDimension.mBaseUnit;
        List<Unit> unitsMeetThreshold = new ArrayList<Unit>();
        Unit result = closestThreshold;
        if (!dimensionUnits.isEmpty()) {
            Unit current = null;
            Iterator<Unit> dimUnitsIter = dimensionUnits.iterator();

            while (dimUnitsIter.hasNext()) {
                Unit unit = dimUnitsIter.next();
                current = unit;
                // A unit qualifies when the converted value is strictly above the threshold; for
                // example, 0.05 with factor 10 gives 0.5, which is above 0.1. Among units that do
                // not qualify, the one with the largest factor is kept, starting from the base
                // unit.
                double convertedValue = current.mConversionFactor * value;
                if (convertedValue > valueThreshold) {
                    unitsMeetThreshold.add(current);
                } else {
                    closestThreshold = current.mConversionFactor > closestThreshold.mConversionFactor ?
                            current : closestThreshold;
                }
            }
        }
        if (unitsMeetThreshold.size() != 0) {
            // Unit is an enum, so this sorts by declaration order rather than by how close each
            // unit is to the threshold.
            Collections.sort(unitsMeetThreshold);

            //Take the first unit in the units' natural order
            result = unitsMeetThreshold.get(0);
        } else {
            result = closestThreshold;
        }

        return result;
    }

    /**
     * Format the object into a {@link String}.
     *
     * @param valueInBaseUnit valueInBaseUnit
     * @param desiredUnit     desiredUnit
     * @return A formatted string with the given value and unit.
     */
    public static String formatValueMaxPrecision(double valueInBaseUnit, Unit desiredUnit) {
        // Negatives clamp to 0. PPM gets two decimals and every other unit four, regardless of the
        // stored precision settings.
        if (valueInBaseUnit < 0) {
            valueInBaseUnit = 0;
        }

        if (desiredUnit.equals(Unit.PPM)) {
            return String.format("%.2f", desiredUnit.convertFromBaseUnit(valueInBaseUnit));
        }
        return String.format("%.4f", desiredUnit.convertFromBaseUnit(valueInBaseUnit));
    }

    /**
     * Format the object into a {@link String}.
     *
     * @param valueInBaseUnit valueInBaseUnit
     * @param displayUnitType displayUnitType
     * @return A formatted string with the given value
     */
    public static String formatValue(double valueInBaseUnit, Unit displayUnitType) {
        // Shows the unit and uses alloy mode with the last stored precision settings.
        if (valueInBaseUnit < 0) {
            valueInBaseUnit = 0;
        }
        return formatValue(valueInBaseUnit, displayUnitType, true, ALLOY_MODE);
    }

    /**
     * Format the object into a {@link String}.
     *
     * @param valueInBaseUnit valueInBaseUnit
     * @param displayUnitType displayUnitType
     * @param mode            display mode.
     * @return A formatted string with the given value
     */
    public static String formatValue(double valueInBaseUnit, Unit displayUnitType, int mode) {
        if (valueInBaseUnit < 0) {
            valueInBaseUnit = 0;
        }
        return formatValue(valueInBaseUnit, displayUnitType, true, mode);
    }

    public static String formatValue(double valueInBaseUnit, Unit displayUnitType, int mode,
                                     int precisionValue, boolean isPrecisionAuto) {
        return formatValue(valueInBaseUnit, displayUnitType, mode, precisionValue, isPrecisionAuto, true);
    }

    public static String formatValue(double valueInBaseUnit, Unit displayUnitType, int mode,
                                     int precisionValue, boolean isPrecisionAuto, boolean showUnit) {
        // These stay set after the call and apply to later overloads that take no precision.
        mPrecisionValue = precisionValue;
        mIsPrecisionAuto = isPrecisionAuto;
        return formatValue(valueInBaseUnit, displayUnitType, showUnit, mode);
    }

    /**
     * Format the object into a {@link String}.
     *
     * @param valueInBaseUnit valueInBaseUnit
     * @param displayUnitType displayUnitType
     * @param showUnit        showUnit
     * @return A formatted string with the given value and unit.
     */
    public static String formatValue(double valueInBaseUnit,
                                     Unit displayUnitType, boolean showUnit, int mode) {

        // A null unit throws before any formatting.
        if (displayUnitType == null) {
            throw new RuntimeException("Display Unit Type " + displayUnitType + " format not defined! ");
        }
        double displayValue = displayUnitType.convertFromBaseUnit(valueInBaseUnit);
        BASE_FORMATTER.setRoundingMode(RoundingMode.HALF_UP);
        String displayPrefix = "";
        String displaySuffix = "";
        int formatLength = 1;
        switch (displayUnitType) {
            case PPM:
                // PPM ignores mode and precision settings. Below 1 it prints "<1 ppm"; otherwise
                // it uses one decimal, so 12.34 prints "12.3 ppm".
                if (displayValue < 1) {
                    displayValue = 1;
                    formatLength = 0;
                    displayPrefix = "<";
                } else {
                    formatLength = 1;
                }
                BASE_FORMATTER.setMaximumFractionDigits(formatLength);
                BASE_FORMATTER.setMinimumFractionDigits(formatLength);
                displaySuffix = showUnit ? " " + UNIT_PPM_DISPLAY_STRING : "";

                break;
            default:
                if (ALLOY_MODE == mode) {
                    if (!mIsPrecisionAuto) {
                        formatLength = mPrecisionValue;
                    } else {
                        // Auto alloy precision uses three decimals below 1 or from 100 up, and two
                        // otherwise: 0.4567 prints "0.457", 12.3456 prints "12.35" and 150.25
                        // prints "150.250".
                        formatLength = ((displayValue >= 100) || (displayValue < 1)) ? 3 : 2;
                    }

                } else {
                    // Other modes use manual precision, or auto with 0 decimals above 1000, 1
                    // above 100 and 2 otherwise: 1500.7 prints "1501", 250.44 prints "250.4" and
                    // exactly 100 prints "100.00".
                    if (!mIsPrecisionAuto) {
                        formatLength = mPrecisionValue;
                    } else if (displayValue > 1000) {
                        formatLength = 0;
                    } else if (displayValue > 100) {
                        formatLength = 1;
                    } else {
                        formatLength = 2;
                    }
                }

                BASE_FORMATTER.setMaximumFractionDigits(formatLength);
                BASE_FORMATTER.setMinimumFractionDigits(formatLength);
                // "%" attaches directly, as in "12.35%"; other unit strings follow a space.
                displaySuffix = showUnit ? (displayUnitType.mDisplayString.equals("%") ? displayUnitType.mDisplayString : " " + displayUnitType.mDisplayString) : "";
                break;
        }

        return displayPrefix + BASE_FORMATTER.format(displayValue) + displaySuffix;
    }
}
