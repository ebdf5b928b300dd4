/*
 * Immutable value pairing an element with a wavelength and an intensity. Equality and hashing use
 * all three fields, while toString shows only symbol and wavelength, so unequal lines can print
 * the same.
 */
package com.jalradex.common.data;

import com.google.common.base.Objects;
import com.jalradex.AtomicElement;

public final class LIBSLine{
    private AtomicElement mElement;
    private double mWavelength;
    private double mIntensity;
    public LIBSLine(AtomicElement element, double wavelength, double intensity){
        mElement = element;
        mWavelength = wavelength;
        mIntensity = intensity;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LIBSLine libsLine = (LIBSLine) o;

        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // matches how the boxed doubles hash below.
        if (Double.compare(libsLine.mWavelength, mWavelength) != 0) return false;
        if (Double.compare(libsLine.mIntensity, mIntensity) != 0) return false;
        // Elements are compared by reference.
        return mElement == libsLine.mElement;

    }

    @Override
    public String toString() {
        return mElement.symbol + "-" + mWavelength;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal lines share a hash code.
        return Objects.hashCode(mElement, mWavelength, mIntensity);
    }

    public AtomicElement getElement() {
        return mElement;
    }

    public double getWavelength() {
        return mWavelength;
    }

    public double getIntensity() {
        return mIntensity;
    }
}
