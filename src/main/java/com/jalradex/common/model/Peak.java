/*
 * Holds a peak's wavelength and intensity, and only the intensity can change after construction;
 * equals and hashCode both compare the two values bit by bit.
 */
package com.jalradex.common.model;

/**
 * Contiguous section of spectrum where intensity is higher than baseline
 */
public final class Peak
{

    /**
     * Center wavelength of this peak
     */
    private double mWavelength;

    /**
     * Gross peak intensity
     */
    private double mAbsoluteIntensity;

    public Peak(double wavelength, double absoluteIntensity) {
        mWavelength = wavelength;
        mAbsoluteIntensity = absoluteIntensity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Peak peak = (Peak) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // doubleToLongBits in hashCode, so equal peaks hash alike.
        if (Double.compare(peak.mWavelength, mWavelength) != 0) {
            return false;
        }
        return Double.compare(peak.mAbsoluteIntensity, mAbsoluteIntensity) == 0;

    }

    @Override
    public int hashCode() {
        long temp;
        temp = Double.doubleToLongBits(mWavelength);
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mAbsoluteIntensity);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public double getAbsoluteIntensity() {
        return mAbsoluteIntensity;
    }

    public double getWavelength() {
        return mWavelength;
    }

    /**
     * Changing the intensity changes equals and hashCode, so don't call this on a peak held in a
     * hash set or used as a map key.
     */
    public void setAbsoluteIntensity(double absoluteIntensity) {
        mAbsoluteIntensity = absoluteIntensity;
    }
}
