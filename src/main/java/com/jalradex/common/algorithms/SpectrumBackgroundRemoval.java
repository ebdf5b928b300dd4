package com.jalradex.common.algorithms;

import com.jalradex.common.spectrum.RawDataSpectrum;
import com.jalradex.common.spectrum.Spectrum;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

/**
 * Subtracts a baseline from the intensities and keeps the x values. Outside the baseline's
 * knots the nearest knot's baseline value is used.
 */
public class SpectrumBackgroundRemoval
{
	public RawDataSpectrum doBackgroundRemoval(Spectrum spectrum, PolynomialSplineFunction baseline)
	{
		double[] x = spectrum.getPixelLocations().clone();
		double[] knots = baseline.getKnots();
		double first = knots[0];
		double last = knots[knots.length - 1];

		double[] y = new double[x.length];
		UnivariateFunction ivf = spectrum.getIntensityFunction();
		for (int i=0; i<x.length; i++)
			y[i] = ivf.value(x[i]) - baseline.value(Math.min(last, Math.max(first, x[i])));

		return new RawDataSpectrum(new double[][]{x,y});
	}
}
