/*
 * Picks a base class name for a spectrum by scoring it against every fingerprint library example
 * with FingerprintHQI and taking the class of the best score. getHQI exposes the full sorted score
 * list for callers that need more than the winner.
 */
package com.jalradex.common.algorithms;

import com.jalradex.common.spectrum.Spectrum;
import com.jalradex.ngdata.FingerprintLibrary;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FingerprintBaseIdentifier implements BaseIdentification {
    private static final Logger LOGGER = LoggerFactory.getLogger(FingerprintBaseIdentifier.class);
    public final FingerprintHQI mFingerprintHQI;

    public FingerprintBaseIdentifier(FingerprintLibrary library){
        mFingerprintHQI = new FingerprintHQI(library);
    }

    @Override
    public String identifyBase(Spectrum spectrum) {
        LOGGER.info("using {} library to identify base", mFingerprintHQI.getLibrary().getName());
        List<FingerprintHQI.HQIResult> results = getHQI(spectrum);
        // The results are sorted by descending HQI, so index 0 is the best match; if the list is
        // empty (no examples, or every score NaN) this get throws IndexOutOfBoundsException.
        String bestClass =  results.get(0).example.getClassName();
        LOGGER.info("identified base: {}", bestClass);
        return bestClass;
    }

    public List<FingerprintHQI.HQIResult> getHQI(Spectrum spectrum) {
        return mFingerprintHQI.getHQI(spectrum);
    }

    public String getLibraryName() {
        return mFingerprintHQI.getLibrary().getName();
    }
}
