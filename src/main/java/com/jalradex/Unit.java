/*
 * Lists measurement units, each carrying a display string, a dimension name and a factor for
 * converting values to and from that dimension's base unit. Static lookups find a unit by display
 * string, constant name, dimension, or name and dimension together. The Dimension object is
 * resolved from the stored name through Dimension.getDimensionByName on every call.
 */
package com.jalradex;

import com.devsmart.ubjson.UBString;

import java.nio.charset.Charset;

public enum Unit {
    Percent("%", "MassRatio", 1),
    PPM("PPM", "MassRatio", 10000),
    MgPerCmSq("mg/cm\u0412\u0406", "SurfaceDensity", 1),
    GPerMSq("g/m\u0412\u0406", "SurfaceDensity", 10),
    UgPerCmSq("ug/cm\u0412\u0406", "SurfaceDensity", 1000),
    MgPerMSq("mg/m\u0412\u0406", "SurfaceDensity", 10000),
    UgPerInSq("ug/in\u0412\u0406", "SurfaceDensity", 6451.6),
    MgPerInSq("mg/in\u0412\u0406", "SurfaceDensity", 6.4516),
	Micrometer("um", "Length", 1),
	Nanometer("nm", "Length", 1000);

    public static final String KEY_USER_PREFERENCE_DISPLAY_TYPE = "userPreferenceDisplayType";

    public final String mDisplayString;
    private final String mDimensionName;
    public final double mConversionFactor;

    /**
     * Before it is stored, the display string is encoded with the platform default charset and the
     * resulting bytes are decoded as UTF-8.
     */
    private Unit(String displayString, String dimensionName, double conversionFactor) {
        displayString = new String(displayString.getBytes(), Charset.forName("UTF-8"));
        mDisplayString = displayString;
        mDimensionName = dimensionName;
        mConversionFactor = conversionFactor;
    }

    /**
     * For each constant in declaration order, tries the stored display string, then that string
     * re-decoded as UTF-8, then the constant name, all ignoring case; the first match wins and no
     * match gives null.
     */
    public static Unit getUnitByName(String dataTypeString) {
        for (Unit unit : values()) {
            if (unit.mDisplayString.equalsIgnoreCase(dataTypeString)) {
                return unit;
            }
            if (new String(unit.mDisplayString.getBytes(), UBString.UTF_8).equalsIgnoreCase(dataTypeString)) {
                return unit;
            }
            if (unit.name().equalsIgnoreCase(dataTypeString)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Returns the first constant declared with that dimension, so "MassRatio" gives Percent and
     * "Length" gives Micrometer; returns null if no constant has it.
     */
    public static Unit getUnitByDimension(String dimension) {
        for (Unit unit : values()) {
            if (unit.mDimensionName.equalsIgnoreCase(dimension)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Both must match, ignoring case: the display string or constant name, and the dimension;
     * otherwise returns null.
     */
    public static Unit getUnitByNameAndDimension(String dataTypeString, String dimension) {
        for (Unit unit : values()) {
            if (unit.mDisplayString.equalsIgnoreCase(dataTypeString) || unit.name().equalsIgnoreCase(dataTypeString)) {
                if (unit.mDimensionName.equalsIgnoreCase(dimension)) {
                    return unit;
                }
            }
        }
        return null;
    }

    public Dimension getDimension() {
        return Dimension.getDimensionByName(mDimensionName);
    }

    public Unit getBaseUnitType() {
        return Dimension.getDimensionByName(mDimensionName).mBaseUnit;
    }

    /**
     * Multiplies by the factor, so 0.5 with PPM's 10000 gives 5000; convertToBaseUnit divides,
     * turning 5000 back into 0.5.
     */
    public double convertFromBaseUnit(double value) {
        return value * mConversionFactor;
    }

    public double convertToBaseUnit(double value) {
        return value / mConversionFactor;
    }

}
