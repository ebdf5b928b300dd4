/*
 * Holds an element, wavelength and intensity. Equality and hashing use all three fields, and
 * toString gives symbol-wavelength text.
 */
package com.jalradex.common.data;

import com.google.common.base.Objects;
import com.jalradex.AtomicElement;

public class NISTLine {
    private AtomicElement mElement;
    private double mWavelength;
    private double mIntensity;
    public NISTLine(AtomicElement element, double wavelength, double intensity){
        mElement = element;
        mWavelength = wavelength;
        mIntensity = intensity;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        // Uses instanceof, so a subclass instance can compare equal to a plain NISTLine.
        if (!(obj instanceof NISTLine)) return false;

        NISTLine lineObj = (NISTLine)obj;
        // Doubles are compared with ==, so a NaN wavelength or intensity makes a line unequal even
        // to itself. A null element on the other line throws.
        return (lineObj.mElement.equals(mElement) && (lineObj.mWavelength == mWavelength) && (lineObj.mIntensity == mIntensity));
    }

    @Override
    public String toString() {
        return mElement.symbol + "-" + mWavelength;
    }

    @Override
    public int hashCode() {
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
