/*
 * A common view of a spectrum: intensity as a function of wavelength, its valid range, and its
 * pixel wavelengths.
 */
package com.jalradex.common.spectrum;

import org.apache.commons.lang3.Range;
import org.apache.commons.math3.analysis.UnivariateFunction;

public interface Spectrum
{

	UnivariateFunction getIntensityFunction();

	UnivariateFunction getIntensity(double minLambdaNm, double maxLambdaNm);

	Range<Double> getValidRange();

	double[] getPixelLocations();

}
