package com.jalradex.common.algorithms;

import com.jalradex.common.spectrum.Spectrum;

/**
 * Strategy for naming the base of a spectrum from its data.
 */
public interface BaseIdentification {

    /**
     * 
     * @param spectrum: the spectrum data
     * @return String: the class name of the identified base
     */
    public String identifyBase(Spectrum spectrum);

}
