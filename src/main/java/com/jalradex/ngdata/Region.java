/*
 * Persists one spectral region that belongs to an IRCurve or IRRatio. A region holds a wavelength
 * range plus processing settings: class, factor, coefficients, carbon-shift flag and wavelength
 * shift. The owner links, the name and the numerator flag form one unique combination, so the same
 * name can appear twice under one owner only if the numerator flag differs. Equality and hashing
 * look only at the wavelength range.
 */
package com.jalradex.ngdata;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.commons.lang3.Range;

@DatabaseTable(tableName = Region.TABLE_NAME)
public class Region
{
    static final String TABLE_NAME = "Region";

    /**
     * The regionClass field stores these constants by ordinal through ENUM_INTEGER, so new
     * constants must go at the end, or rows already stored will read back as a different class.
     */
    public enum RegionClass
    {
        SGOLAY_INTENSITY, SGOLAY_BASELINE, SIMPLE_INTENSITY_VALUE, ONE_INTENSITY_VALUE
    }

    /**
     * Foreign key with ON DELETE CASCADE: deleting the owning IRCurve row deletes its regions too.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, uniqueCombo = true, columnDefinition =
                           "INTEGER REFERENCES IRCurve(id) ON DELETE CASCADE")
    private transient IRCurve irCurve;

    /**
     * Same cascade rule as irCurve, but for an owning IRRatio row.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, uniqueCombo = true, columnDefinition =
                           "INTEGER REFERENCES IRRatio(id) ON DELETE CASCADE")
    private transient IRRatio irRatio;

    @DatabaseField(uniqueCombo = true, canBeNull = false)
    private String name;

    @DatabaseField
    private int type;

    /**
     * ORMLite stores the range as a Java-serialized byte blob, so SQL cannot filter or sort on its
     * bounds.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Range<Double> waveLengthRange;

    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private RegionClass regionClass;

    @DatabaseField
    private double factor;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private double[] coefficients;

    @DatabaseField
    private boolean carbonShiftDomain;

    @DatabaseField
    private double wlShift;

    /**
     * Part of the unique combination with the owners and name, which lets one owner keep two
     * regions of the same name as long as this flag differs.
     */
    @DatabaseField(uniqueCombo = true)
    private boolean numerator;

    void setNumerator(boolean numerator)
    {
        this.numerator = numerator;
    }

    void setIrCurve(IRCurve curve)
    {
        irCurve = curve;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setType(int t)
    {
        type = t;
    }

    public void setWaveLengthRange(Range<Double> wlRange)
    {
        waveLengthRange = wlRange;
    }

    public Range<Double> getWaveLengthRange()
    {
        return waveLengthRange;
    }

    public String getName()
    {
        return name;
    }

    public int getType()
    {
        return type;
    }

    boolean getNumerator()
    {
        return numerator;
    }

    void setIrRatio(IRRatio irRatio)
    {
        this.irRatio = irRatio;
    }

    public void setRegionClass(RegionClass regionClass)
    {
        this.regionClass = regionClass;
    }

    public RegionClass getRegionClass()
    {
        return regionClass;
    }

    public void setFactor(double factor)
    {
        this.factor = factor;
    }

    public double getFactor()
    {
        return factor;
    }

    public void setCoefficients(double[] coefficients)
    {
        this.coefficients = coefficients;
    }

    public double[] getCoefficients()
    {
        return this.coefficients;
    }

    public void setCarbonShiftDomain(boolean carbonShiftDomain)
    {
        this.carbonShiftDomain = carbonShiftDomain;
    }

    public boolean getCarbonShiftDomain()
    {
        return this.carbonShiftDomain;
    }

    public void setWlShift(double wlShift)
    {
        this.wlShift = wlShift;
    }

    public double getWlShift()
    {
        return this.wlShift;
    }

    /**
     * Needs waveLengthRange to be set. It matches equals, which compares only the range, so two
     * regions with different names but equal ranges collide in hash-based sets.
     */
    @Override
    public int hashCode()
    {
        return waveLengthRange.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Objects.equal lets two regions that both have a null range compare equal. Name, owner
        // and settings are ignored.
        return obj instanceof Region && Objects.equal(waveLengthRange, ((Region) obj).waveLengthRange) ;
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .addValue(name)
                .addValue(waveLengthRange)
                .toString();
    }
}
