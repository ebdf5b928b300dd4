/*
 * Scales a spectrum's intensities so that the largest becomes 1 and returns a new RawDataSpectrum.
 * Both public methods build copies of the x and y arrays and pass them to one private step that
 * finds the maximum and divides by it.
 */
package com.jalradex.common.algorithms;

import com.jalradex.common.spectrum.RawDataSpectrum;
import com.jalradex.common.spectrum.Spectrum;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.stat.descriptive.rank.Max;

public class SpectrumNormalization 
{
	public RawDataSpectrum normalize(Spectrum spectrum)
	{
		double[] x = spectrum.getPixelLocations().clone();
		
		double[] y = new double[x.length];
		UnivariateFunction ivf = spectrum.getIntensityFunction();
		for (int i=0; i<x.length; i++)
			y[i] = ivf.value(x[i]);
		
		return normalize(x, y);
	}
	
	public RawDataSpectrum normalize(RawDataSpectrum rawDataSpectrum)
	{
		double[] x = rawDataSpectrum.getRawData()[0].clone();
		double[] y = rawDataSpectrum.getRawData()[1].clone();
		
		return normalize(x, y);
	}
	
	/**
	 * The division happens in place on the copies, so {2, 4, 1} becomes {0.5, 1, 0.25}.
	 */
	private RawDataSpectrum normalize(double[] x, double[] y)
	{
		Max maxObj = new Max();
		for (int i=0; i<y.length; i++) {
			maxObj.increment(y[i]);
		}
		double maxYValue = maxObj.getResult();
		
		for (int i=0; i<y.length; i++) {
			y[i] = y[i] / maxYValue;
		}
		
		return new RawDataSpectrum(new double[][]{x,y});
	}
}
