/*
 * Turns one spectrometer's pixel buffer and wavelength calibration into intensity functions. The
 * leading dark pixels are skipped, so buffer slot NUM_DARK_PIXELS + j matches calibration pixel j.
 * getIntensityFunction caches a spline over all 2048 real pixels. getSplineIntensityFunction
 * caches a Commons Math spline that clamps its input. getIntensity builds a spline over only a
 * wavelength window, in a per-thread reused object. Each path sorts by wavelength first and
 * carries the intensities along.
 */
package com.jalradex.common.spectrum;

import com.google.common.base.Stopwatch;
import com.jalradex.common.constants.SpectraConstants;
import com.jalradex.common.data.SpectrometerCalibration;
import com.jalradex.common.utils.SplineInterpolator;

import java.util.Arrays;

import org.apache.commons.lang3.Range;
import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.util.MathArrays;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PixelSpectrum implements Spectrum
{
	private static Logger logger = LoggerFactory.getLogger(PixelSpectrum.class);
	
	public double[] pixels;

	public SpectrometerCalibration calibration;

	private transient SplineIntensityFunction mSpline;
	private transient SplineInterpolator mCachedSpline;


	
	private class SplineIntensityFunction implements UnivariateFunction
	{

		private UnivariateFunction mSplineIntensity;

		public SplineIntensityFunction()
		{
			
			Stopwatch sw = Stopwatch.createStarted();
			
			final int skipBlind = SpectraConstants.NUM_DARK_PIXELS;
			
			//after trimming blind pixels
			double[] x = new double[2048];
			double[] y = new double[2048];
					
			System.arraycopy(pixels, skipBlind, y, 0, y.length);
			for(int i = 0; i < x.length; i++)
			{
				x[i] = calibration.pixToNm.value(i);
			}
			
			// Commons Math requires strictly increasing x, so the points are sorted by wavelength
			// with y reordered the same way. Two pixels at the same wavelength would still make
			// interpolate throw.
			MathArrays.sortInPlace(x, new double[][]{y});
			
			min = x[0];
			max = x[x.length - 1];
			
			mSplineIntensity = new org.apache.commons.math3.analysis.interpolation.SplineInterpolator().interpolate(x,y);
			
			
			sw.stop();
			logger.info("create spline took: {}" ,sw);
			
		}
		

		
		/**
		 * Set once in the constructor to the lowest and highest wavelengths. value() clamps to
		 * them, so 700 with a top of 650 returns the value at 650.
		 */
		private final double min;
		private final double max;
		
		@Override
		public double value(double x)
		{
			// clamp to the interpolated range
			x = Math.max(min, x);
			x = Math.min(max, x);
			return mSplineIntensity.value(x);
		}
		
	}
	
	@Override
	public UnivariateFunction getIntensityFunction()
	{
		// Built once, so later changes to pixels or calibration do not reach the cached spline.
		if(mCachedSpline == null)
		{
			int len = 2048;
			mCachedSpline = new SplineInterpolator(2048);
			System.arraycopy(pixels, SpectraConstants.NUM_DARK_PIXELS, mCachedSpline.y, 0, len);
			for(int i=0;i<len;i++)
			{
				double x = calibration.pixToNm.value(i);
				mCachedSpline.x[i] = x;
			}	
			arraySort(mCachedSpline.x, mCachedSpline.y, 0, len- 1);

            mCachedSpline.spline(len);

		}
		return mCachedSpline;
	}
	
	private static class OptimizeContext
	{
		SplineInterpolator spline;

		OptimizeContext(int size)
		{
			spline = new SplineInterpolator(size);
		}
	};

	/**
	 * Every getIntensity call on a thread reuses that thread's one spline. The returned function
	 * is overwritten by the same thread's next call, so it must be used before then.
	 */
	private static ThreadLocal<OptimizeContext> context = new ThreadLocal<OptimizeContext>();
	private static final double WING = 0.5;
	@Override
	public UnivariateFunction getIntensity(double minLambdaNm, double maxLambdaNm)
	{
		OptimizeContext ctx = context.get();
		if(ctx == null)
		{
			ctx = new OptimizeContext(SpectraConstants.PIXEL_BUFFER_SIZE);
			context.set(ctx);
		}
		// Widens the window by WING on each side: 500-510 nm becomes 499.5-510.5 nm.
		minLambdaNm -= WING;
		maxLambdaNm += WING;
		int len = SpectraConstants.PIXEL_BUFFER_SIZE;

		int q=0;
		// the 18 blind pixels hold no light and are left out
		for(int i = SpectraConstants.NUM_DARK_PIXELS; i < len; i++)
		{
			double x = calibration.pixToNm.value(i-SpectraConstants.NUM_DARK_PIXELS);
			if(x >= minLambdaNm && x <= maxLambdaNm)
			{
				//in the optimize function array's are always filled from 0,
				//even if the first pixel in window is 1023.
				ctx.spline.x[q] = x;
				ctx.spline.y[q] = pixels[i];
				q++;
			}
		}
		// An empty window cannot be splined, so the call fails instead.
		if(q == 0)
		{
			String message = String.format("no pixels in zone: %g-%g", minLambdaNm,maxLambdaNm);
			logger.warn(message);
			throw new RuntimeException(message);
		}
		arraySort(ctx.spline.x, ctx.spline.y, 0, q - 1);
		ctx.spline.spline(q);
		return ctx.spline;
	}
	
	/**
	 * In-place quicksort of x over the inclusive range low..hi, swapping y alongside so the pairs
	 * stay matched.
	 */
	private void arraySort(double x[],double y[], int low,int hi)
	{
	      int i=low, j=hi;
	      double pivot=x[low+(hi-low)/2];
	      while (i<=j) 
	      {
		        while (x[i]<pivot) i++;
		        while (x[j]>pivot) j--;
		        if (i<=j) 
		        {
					swap(x, y, i, j);
		        	i++; j--;
			    }
		  }
	      if (low<j) arraySort(x, y, low, j);
	      if (i<hi) arraySort(x, y, i, hi);			
	}
	
	private void swap(double[] x, double[]y, int a, int b)
	{
		double tmpx = x[a];
		double tmpy = y[a];
		x[a] = x[b];
		y[a] = y[b];
		x[b] = tmpx;
		y[b] = tmpy;
	}
	

	public UnivariateFunction getSplineIntensityFunction()
	{
		if(mSpline == null)
		{
			mSpline = new SplineIntensityFunction();
		}
		return mSpline;
	}

	@Override
	public Range<Double> getValidRange()
	{
		// Range.between orders its bounds, so a calibration that falls as the pixel index rises
		// still gives min below max.
		return Range.between(calibration.pixToNm.value(0),calibration.pixToNm.value(2047)); 
	}
	
	@Override
	public double[] getPixelLocations()
	{
		double[] retval = new double[2048];
		for(int i = 0; i < retval.length; i++)
		{
			retval[i] = calibration.pixToNm.value(i);
		}
		Arrays.sort(retval);
		return retval;
	}
}
