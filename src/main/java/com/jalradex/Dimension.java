/*
 * Groups measurement units by dimension: each constant lists its units, and the first unit listed
 * becomes that dimension's base unit. Lookup by name ignores case.
 */
package com.jalradex;

import com.google.common.collect.ImmutableSet;

public enum Dimension {
    MassRatio(Unit.Percent, Unit.PPM),
    SurfaceDensity(Unit.MgPerCmSq, Unit.UgPerCmSq, Unit.MgPerMSq, Unit.GPerMSq, Unit.UgPerInSq, Unit.MgPerInSq),
    Length(Unit.Micrometer, Unit.Nanometer);

    public static final String KEY_DIMENSION = "dimension";
    public final Unit mBaseUnit;
    public final ImmutableSet<Unit> mUnits;

    /**
     * The ImmutableSet keeps the listed order; at least one unit must be passed, or units[0]
     * throws.
     */
    Dimension(Unit... units) {
        ImmutableSet.Builder<Unit> builder = new ImmutableSet.Builder<Unit>();
        for(Unit unit : units) {
            builder.add(unit);
        }
        mUnits = builder.build();
        mBaseUnit = units[0];
    }

    public static Dimension getDimensionByName(String name) {
        for(Dimension dim : Dimension.values() ) {
            // For example, "surfacedensity" returns SurfaceDensity; a null or unknown name matches
            // nothing and returns null.
            if(dim.name().equalsIgnoreCase(name)) {
                return dim;
            }
        }
        return null;
    }
}
