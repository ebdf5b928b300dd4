package com.jalradex.common.algorithms;

import com.jalradex.common.spectrum.Spectrum;

import java.util.Map;

/**
 * A ratio side of one: measures nothing and gives 1.0 scaled by the factor.
 */
public class OneIntensityValue extends IntensityValue
{
	public static final String KEY_FACTOR = "factor";

	private double mFactor = 1.0;

	@Override
	public double getIntensityOfLine(Spectrum spectrum, double wavelength, double regionwidth)
	{
		return 1.0 * mFactor;
	}

	@Override
	public void configure(Map<String, String> params)
	{
		String factorString;
		if (params != null && ((factorString = params.get(KEY_FACTOR)) != null))
		{
			mFactor = Double.parseDouble(factorString);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && mFactor == ((OneIntensityValue) obj).mFactor;
	}

	@Override
	public int hashCode() {
		// The class takes part, so the hash differs from another method's with the same factor.
		return OneIntensityValue.class.getName().hashCode() ^ Double.hashCode(mFactor);
	}
}
