package com.jalradex.common.algorithms;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalradex.common.DoubleArrayAllocator;
import com.jalradex.common.Global;
import com.jalradex.common.calculation.IRAnalysis;
import com.jalradex.common.math.SGolayFilter;
import com.jalradex.common.spectrum.DomainShiftedUnivariateFunction;
import com.jalradex.common.spectrum.Spectrum;
import com.jalradex.common.utils.SplineInterpolator;

import java.util.Map;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Net peak area on a Savitzky-Golay filtered, spline-resampled window. An optional
 * wavelength-shift correction comes from configuration and IRAnalysis.
 */
public final class SGolayBaseLine extends IntensityValue
{
	public static final String KEY_SAMPLERATE = "sampleRate";
	public static final String KEY_SGOLAYPARAMS = "sgolayParams";
	public static final String KEY_SGOLAYEASY = "sgolay_easy";
	public static final String KEY_FACTOR = "factor";
	public static final String KEY_USE_WLSHIFT_DOMAIN = "carbonShiftDomain";
	public static final String KEY_MAX_ALLOWABLE_WLSHIFT = "maxAllowableWLshift";
	public static final String KEY_WLSHIFT = "wlShift";
	
	/**
	 * Margin of 14 grid steps on each side (14/30 ≈ 0.467 nm at the default rate), so the filter's
	 * edge samples fall outside the integrated zone.
	 */
	private static final int EXTRA_SAMPLES = 14;
	private static final Logger logger = LoggerFactory.getLogger(SGolayBaseLine.class);
	
	public double sampleRate = 30;
	private double mFactor = 1.0;

	/**
	 * Normalization is fixed from the initial rate: 1/(10*(1/30)) = 3.0. A sampleRate set later in
	 * configure does not change it unless a filter key is also given.
	 */
	private SGolayFilter mSGFilter = new SGolayFilter(new double[]{-2, -1, 0, 1, 2}, 1.0/(10.0 * (1.0/sampleRate)));  //Default 
	
	private boolean mUseWLShiftDomain = false;
	private double mWLShift = 0.0;
	private double  mMaxAllowableWLshift = .25;
	
	
	@Override
	public double getIntensityOfLine(Spectrum spectrum, double wavelength, double regionwidth)
	{
		double retval = 0.0;
		
		// Initialize local variables
		boolean isPB = false;
		
		// check if reference spectrum and if goldenwavelength file found.
		if (IRAnalysis.getWLOffset() == 0.0 && mUseWLShiftDomain)
			isPB = true;
			
		// consolidate shift variables and initialize	
		double pbShift = 0.0;
		double realShift = 0.0;
		double diff = 0.0;
		
		if (mUseWLShiftDomain){
			pbShift = mWLShift;
			realShift = IRAnalysis.getWLOffset();

			// if WLShift exceeds the allowable difference of the reference shift, the value is ignored and replaced with the reference shift
			if (Math.abs(realShift-pbShift) > mMaxAllowableWLshift){
				diff = realShift-pbShift;
				logger.info("WLshift = " + realShift + " PBshift = " + pbShift + " Difference = " +diff + " Max Allowed Diff = " + mMaxAllowableWLshift +". realShift is incorrect" );
				realShift = pbShift;}
			else
				logger.info("WLshift = " + realShift + " for region "+ wavelength );
		}
		
		// The window moves down by pbShift. With pbShift 0 it is centred on the line.
		double  min = wavelength - (regionwidth/2.0) - (EXTRA_SAMPLES * (1.0/sampleRate)) - pbShift;
		double  max = wavelength + (regionwidth/2.0) + (EXTRA_SAMPLES * (1.0/sampleRate)) - pbShift;
		
		UnivariateFunction ivf = spectrum.getIntensity(min, max);
		
		if (mUseWLShiftDomain) {
			if (isPB)
				ivf = new DomainShiftedUnivariateFunction(ivf, pbShift); // if Process Blank subtracted with no shift correction, adjust region by pb shift but leave data unadjusted
			else
				ivf = new DomainShiftedUnivariateFunction(ivf, realShift); // if Process Blank subtracted with shift correction, adjust region by pb shift and actual shift to put data in computed ("golden") range
		
			if (mUseWLShiftDomain && IRAnalysis.getWLOffset() == 0.0)
				logger.info("goldenwl_carbon.csv not found. WLShift for peak at " + wavelength + "nm not calculated. IR may be incorrect");
		}


		// Example: width 0.5 at rate 30 spans about 1.433 nm, and floor gives about 43 samples.
		int numSamples = (int) Math.floor((max-min) * sampleRate);
		DoubleArrayAllocator alloc = Global.ALLOCATOR;
		double[] buff = alloc.alloc(numSamples);
		try
		{
			sample(ivf, min, sampleRate, buff, 0, numSamples);
			mSGFilter.filter(buff, 0, numSamples);
			
			double zoneStart = wavelength - (regionwidth/2.0) - pbShift;
			double zoneStop = wavelength + (regionwidth/2.0) - pbShift;

			// The x grid must match the one used by sample(), so that x[i] pairs with the filtered
			// y[i].
			SplineInterpolator interpolator = new SplineInterpolator(numSamples);
			
			System.arraycopy(buff, 0, interpolator.y, 0, numSamples);
			
			for (int i=0; i<numSamples; i++) {
				double x = min + i * (1.0/sampleRate);
				interpolator.x[i] = x;
			}

			interpolator.spline(numSamples);
			
			
			// Get the area of the raw spectra.
			int n = (int) Math.ceil(regionwidth * sampleRate);
			double area = TrapezoideIntegrator.integrate(interpolator, zoneStart, zoneStop, n);
			
			// Then get the baseline of the value to be subtracted from the area.
			double baseline = 0.5 * regionwidth * (interpolator.value(zoneStart) + interpolator.value(zoneStop));
			
			// The baseline is the trapezoid under the straight chord between the zone ends, so the
			// difference is the net area above that chord.
			retval = area - baseline;

		} finally {
			// The buffer goes back to the shared allocator even if sampling or filtering throws.
			alloc.free(buff);
		}
		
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
		String valueStr;
		
		// sampleRate is parsed before the filter keys so that sgolay_easy builds its filter with
		// the configured step. Keys that are absent keep their current values.
		if ((valueStr = params.get(KEY_SAMPLERATE)) != null) {
			sampleRate = Double.parseDouble(valueStr);
		}
		
		if ((valueStr = params.get(KEY_FACTOR)) != null) {
			mFactor = Double.parseDouble(valueStr);
		}
		
		// First, look for the easy version of the sgolay parameters.  window_size/poly_order/deriv_order
		if ((valueStr = params.get(KEY_SGOLAYEASY)) != null) {
			Gson gson = new GsonBuilder().create();
			int [] sgolayParams = gson.fromJson(valueStr, int[].class);
			mSGFilter = SGolayFilter.createFilter(sgolayParams[0], sgolayParams[1], sgolayParams[2], 1.0/sampleRate);
		} else if ((valueStr = params.get(KEY_SGOLAYPARAMS)) != null) {
			Gson gson = new GsonBuilder().create();
			// The last element is the normalization and the rest are coefficients: [-1,0,1,2]
			// gives coefficients [-1,0,1] and normalization 2.
			double[] sgolayParams = gson.fromJson(valueStr, double[].class);
		
			double[] coeff = new double[sgolayParams.length -1];
			System.arraycopy(sgolayParams, 0, coeff, 0, coeff.length);

			double normalization = sgolayParams[sgolayParams.length -1];
		
			mSGFilter = new SGolayFilter(coeff, normalization);
		}

		// parseBoolean yields false for anything other than "true", ignoring case.
		if (params.get(KEY_USE_WLSHIFT_DOMAIN) != null)
			mUseWLShiftDomain = Boolean.parseBoolean(params.get(KEY_USE_WLSHIFT_DOMAIN));
		
		if ((valueStr = params.get(KEY_WLSHIFT)) != null)
			mWLShift = Double.parseDouble(valueStr);
		
		if ((valueStr = params.get(KEY_MAX_ALLOWABLE_WLSHIFT)) != null)
			mMaxAllowableWLshift = Double.parseDouble(valueStr);
		
	}
	
	@Override
	public int hashCode()
	{
		// The filter, the rate, the factor and the shift settings take part in equality and hashing.
		return mSGFilter.hashCode() ^ (int) Double.doubleToLongBits(sampleRate) ^ Double.hashCode(mFactor)
				^ Boolean.hashCode(mUseWLShiftDomain) ^ Double.hashCode(mWLShift) ^ Double.hashCode(mMaxAllowableWLshift);
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		if (obj == null)
			return false;

		if (obj.getClass() != getClass())
			return false;
		
		SGolayBaseLine other = (SGolayBaseLine) obj;
		return mSGFilter.equals(other.mSGFilter) && sampleRate == other.sampleRate && mFactor == other.mFactor
				&& mUseWLShiftDomain == other.mUseWLShiftDomain && mWLShift == other.mWLShift
				&& mMaxAllowableWLshift == other.mMaxAllowableWLshift;
	}
	
	
}
