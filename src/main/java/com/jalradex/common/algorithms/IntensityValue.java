/*
 * A strategy that measures a spectral line's intensity around lambda within a half-width,
 * configured from string key-value pairs; subclasses must define equals and hashCode.
 */
package com.jalradex.common.algorithms;

import com.jalradex.common.spectrum.Spectrum;

import java.util.Map;

public abstract class IntensityValue {

	public abstract double getIntensityOfLine(Spectrum spec, double lambda, double halfWidth);

	public abstract void configure(Map<String, String> config);

	public abstract int hashCode(); 
	
	public abstract boolean equals(Object a); 
	
}
