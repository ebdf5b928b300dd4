package com.jalradex.common.algorithms;

import com.google.common.base.MoreObjects;
import com.jalradex.common.spectrum.Spectrum;

import java.util.Map;

import org.apache.commons.math3.analysis.UnivariateFunction;

/**
 * Trapezoid area over the window minus the chord between its end values, scaled by the factor.
 */
public class SimpleIntensityValue extends IntensityValue
{
	public static final String KEY_SAMPLERATE = "sampleRate";
	public static final String KEY_FACTOR = "factor";
	
	private double mSampleRate;
	private double mFactor;

	public SimpleIntensityValue()
	{
		mSampleRate = 30.0;
		mFactor = 1.0;
	}
	
	@Override
	public double getIntensityOfLine(Spectrum spectrum, double wavelength, double regionwidth)
	{
		double min = wavelength - (regionwidth / 2.0);
		double max = wavelength + (regionwidth / 2.0);

		UnivariateFunction ivf = spectrum.getIntensity(min, max);

		//We'll make the integration have the same number of samples across a region as the output.  
		int n = (int) Math.ceil(regionwidth * mSampleRate);

		//Get the area of the raw spectra.
		double retval = TrapezoideIntegrator.integrate(ivf, min, max, n);
		
		//Then get the baseline of the value to be subtracted from the area.
		double baseline = 0.5 * regionwidth * (ivf.value(min) + ivf.value(max));

		//Subtract the baseline to get the net area.
		retval -= baseline;
		
		//Now apply the configured scaling factor.
		retval *= mFactor;
		
		return retval;
	}
	
	@Override
	public void configure(Map<String, String> params)
	{
		String sampleRate;
		// A null map or a missing key keeps the defaults of rate 30 and factor 1.
		if (params != null && ((sampleRate = params.get(KEY_SAMPLERATE)) != null))
		{
			mSampleRate = Double.parseDouble(sampleRate);
		}
		
		String factorString;
		if (params != null && ((factorString = params.get(KEY_FACTOR)) != null))
		{
			mFactor = Double.parseDouble(factorString);
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (obj.getClass() != getClass())
			return false;
		// Equality and hashing use the rate and the factor.
		boolean retval = mSampleRate == ((SimpleIntensityValue) obj).mSampleRate
				&& mFactor == ((SimpleIntensityValue) obj).mFactor;
		return retval;
	}
	
	@Override
	public int hashCode() {
		return (int) Double.doubleToLongBits(mSampleRate) ^ Double.hashCode(mFactor);
	}
	
	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper(this)
			.add("samplerate", mSampleRate)
			.toString();
	}
}
