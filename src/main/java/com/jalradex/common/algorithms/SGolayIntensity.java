/*
 * Measures a line by sampling the spectrum on an even grid around it, running the configured
 * SGolayFilter over those samples, and adding up the absolute filtered values that lie inside the
 * line's region. The sum is then scaled by the sample step and by a factor. configure sets the
 * rate, the factor and the filter from string parameters, and it must run before intensities are
 * taken. equals and hashCode compare those same three settings.
 */
package com.jalradex.common.algorithms;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalradex.common.DoubleArrayAllocator;
import com.jalradex.common.Global;
import com.jalradex.common.math.SGolayFilter;
import com.jalradex.common.spectrum.Spectrum;

import java.util.Map;

import org.apache.commons.math3.analysis.UnivariateFunction;

public class SGolayIntensity extends IntensityValue
{
	public static final String KEY_SAMPLERATE = "sampleRate";
	public static final String KEY_SGOLAYPARAMS = "sgolayParams";
	public static final String KEY_SGOLAYEASY = "sgolay_easy";
	public static final String KEY_FACTOR = "factor";
	
	private static final int EXTRA_SAMPLES = 14;
	
	public double sampleRate = 30;
	private double mFactor = 1.0;

	/**
	 * The field initialiser sees the starting rate of 30, so the normalization here is 3;
	 * configure rebuilds the filter when a rate is given.
	 */
	private SGolayFilter mSGFilter = new SGolayFilter(new double[]{-2, -1, 0, 1, 2}, 1.0/(10.0 * (1.0/sampleRate)));  //Default 
	
	@Override
	public double getIntensityOfLine(Spectrum spectrum, double wavelength, double regionwidth)
	{
		double retval = 0.0;
		
		// The window is widened by EXTRA_SAMPLES steps on each side so the filter has neighbours
		// at the zone edges; wavelength 250, width 0.5 and rate 30 give roughly 249.283 to
		// 250.717, about 43 samples.
		double  min = wavelength - (regionwidth/2.0) - (EXTRA_SAMPLES * (1.0/sampleRate));
		double  max = wavelength + (regionwidth/2.0) + (EXTRA_SAMPLES * (1.0/sampleRate));
		
		UnivariateFunction ivf = spectrum.getIntensity(min, max);
		
		int numSamples = (int) Math.floor((max-min) * sampleRate);
		DoubleArrayAllocator alloc = Global.ALLOCATOR;
		// The buffer is borrowed from the shared allocator and returned in the finally block, even
		// when sampling or filtering throws.
		double[] buff = alloc.alloc(numSamples);
		try
		{
			sample(ivf, min, sampleRate, buff, 0, numSamples);
			mSGFilter.filter(buff, 0, numSamples);
			
			for (int i=0; i<numSamples; i++)
			{
				double x = min + i * (1.0/sampleRate);
				// Only samples inside the unwidened zone are summed; the extra samples exist only
				// to feed the filter.
				if (x >= (wavelength-(regionwidth/2.0)) && x <= (wavelength+(regionwidth/2.0))) {
					retval += Math.abs(buff[i]);
				}
			}
		} finally {
			alloc.free(buff);
		}
		
		// Multiplying the sum by the step turns it into a rectangle-rule area over the zone.
		retval *= 1.0 / sampleRate;
		retval *= mFactor;
		
		return retval;
	}
	
	private static void sample(UnivariateFunction ivf, double min, double sampleRate, double[] buff, int offset, int size)
	{
		for (int i=0; i<size; i++) {
			double x = min + i * (1.0/sampleRate);
			buff[i+offset] = ivf.value(x);
		}
	}

	@Override
	public void configure(Map<String, String> params)
	{
		String valueStr = null;
		// The rate is read first so that sgolay_easy, and the default filter, use the configured step.
		if ((valueStr = params.get(KEY_SAMPLERATE)) != null) {
			sampleRate = Double.parseDouble(valueStr);
			mSGFilter = new SGolayFilter(new double[]{-2, -1, 0, 1, 2}, 1.0/(10.0 * (1.0/sampleRate)));
		}
		
		if ((valueStr = params.get(KEY_FACTOR)) != null) {
			mFactor = Double.parseDouble(valueStr);
		}
		
		// First, look for the easy version of the sgolay parameters.  window_size/poly_order/deriv_order
		if ((valueStr = params.get(KEY_SGOLAYEASY)) != null) {
			Gson gson = new GsonBuilder().create();
			int [] sgolayParams = gson.fromJson(valueStr, int[].class);
			// The JSON holds three integers that are passed in order with step 1/sampleRate, so a
			// rate given in the same map is already in effect.
			mSGFilter = SGolayFilter.createFilter(sgolayParams[0], sgolayParams[1], sgolayParams[2], 1.0/sampleRate);
		} else if ((valueStr = params.get(KEY_SGOLAYPARAMS)) != null) {
			Gson gson = new GsonBuilder().create();
			// The last JSON number is the normalization and the rest are coefficients, so
			// "[-2,-1,0,1,2,3]" gives five coefficients and normalization 3.
			double[] sgolayParams = gson.fromJson(valueStr, double[].class);
		
			double[] coeff = new double[sgolayParams.length -1];
			System.arraycopy(sgolayParams, 0, coeff, 0, coeff.length);

			double normalization = sgolayParams[sgolayParams.length -1];
		
			mSGFilter = new SGolayFilter(coeff, normalization);
		}
	}
	
	@Override
	public int hashCode()
	{
		// Equality uses the filter, the rate and the factor.
		return mSGFilter.hashCode() ^ (int) Double.doubleToLongBits(sampleRate) ^ Double.hashCode(mFactor);
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		if (obj == null)
			return false;

		if (obj.getClass() != getClass())
			return false;
		
		SGolayIntensity other = (SGolayIntensity) obj;
		return mSGFilter.equals(other.mSGFilter) && sampleRate == other.sampleRate && mFactor == other.mFactor;
	}
	
}
