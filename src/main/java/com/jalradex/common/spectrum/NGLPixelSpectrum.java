/*
 * Joins several spectrometers' pixel buffers into one spectrum. Spectrometer i covers wavelengths
 * from knot i up to knot i+1, so there is one more knot than there are spectrometers. The
 * constructor copies the calibrations and knots, and setData must supply the buffers before
 * intensities or pixel locations are requested. The intensity function builds one spline per
 * spectrometer on first use and routes each wavelength to the spline for its interval.
 */
package com.jalradex.common.spectrum;

import com.jalradex.common.constants.SpectraConstants;
import com.jalradex.common.data.SpectrometerCalibration;
import com.jalradex.common.utils.SplineInterpolator;

import java.util.Arrays;

import org.apache.commons.lang3.Range;
import org.apache.commons.math3.analysis.UnivariateFunction;

public class NGLPixelSpectrum implements Spectrum 
{
	private double[][] mPixels;
	private SpectrometerCalibration[] mCalibrations;
	private double[] mKnots;
	
	private transient double[]  mPixLocations;
	private transient Range<Double> mValidRange;
	private transient SplineFunction mSplineFunction;
	
	
	public NGLPixelSpectrum(SpectrometerCalibration[] calibrations, double[] knots)
	{
		mCalibrations = new SpectrometerCalibration[calibrations.length];
		System.arraycopy(calibrations, 0, mCalibrations, 0, calibrations.length);
		
		mKnots = new double[knots.length];
		System.arraycopy(knots, 0, mKnots, 0, knots.length);
	}
	
	public void setData(double[][] pixels)
	{
		// Two spectrometers need three knots, so two buffers pass with knots {400, 500, 600} and
		// fail with {400, 600}.
		if(pixels.length != mCalibrations.length || pixels.length+1 != mKnots.length)
		{
			throw new IllegalArgumentException("incorrect array length");
		}
		for(int i=0;i<pixels.length;i++)
		{
			if(pixels[i].length != SpectraConstants.PIXEL_BUFFER_SIZE)
			{
				throw new IllegalArgumentException("pixel buffer too small");
			}
		}
		mPixels = pixels;
		mValidRange = null;
		mSplineFunction = null;
	}
	
	public double[] getKnots() {
		return mKnots;
	}
	
	public SpectrometerCalibration[] getWlCalibrations() {
		return mCalibrations;
	}
	
	public double[][] getPixelBuffers() {
		return mPixels;
	}
		
	@Override
	public synchronized UnivariateFunction getIntensityFunction()
	{
		if(mSplineFunction == null)
		{
			mSplineFunction = new SplineFunction();
		}
		return mSplineFunction;
	}
	
	@Override
	public UnivariateFunction getIntensity(double minNm, double maxNm)
	{
		return getIntensityFunction();
	}
	
	@Override
	public synchronized Range<Double> getValidRange()
	{
		if(mValidRange == null)
		{
			mValidRange  = Range.between(mKnots[0], mKnots[mKnots.length -1]);
		}
		return mValidRange;
	}
		
	@Override
	public synchronized double[] getPixelLocations()
	{
		if(mPixLocations == null)
		{

			double[] bigBuff = new double[SpectraConstants.PIXEL_BUFFER_SIZE*mPixels.length];
			int count=0;
			for(int i=0;i<mPixels.length;i++)
			{
				// only the 2048 real pixels that the splines hold
				for(int q=0;q<2048;q++)
				{
					double x = mCalibrations[i].pixToNm.value(q);
					// The interval is closed at both ends, so a wavelength lying exactly on a
					// shared knot is kept from both neighbouring spectrometers.
					if(x >= mKnots[i] && x <= mKnots[i+1])
					{
						bigBuff[count++] = x;
					}
				}
			}
			
			mPixLocations = new double[count];
			System.arraycopy(bigBuff, 0, mPixLocations, 0, count);
			// Sorting makes the result ascending whatever the order of the calibrations or knots.
			Arrays.sort(mPixLocations);
		}
		return mPixLocations;		
	}
	
	/**
	 * Reads the outer spectrum's buffers and calibrations once, when it is built, so it must be
	 * created after setData.
	 */
	private class 	SplineFunction implements UnivariateFunction
	{
		
		private final SplineInterpolator[] mSplines; 
		
		public SplineFunction()
		{
			int numRealPix = 2048;
			
			mSplines = new SplineInterpolator[mPixels.length];
			for(int i=0;i<mSplines.length;i++)
			{
				SplineInterpolator spline = new SplineInterpolator(SpectraConstants.PIXEL_BUFFER_SIZE);
				//Extract just the real part of the data
				System.arraycopy(mPixels[i], SpectraConstants.NUM_DARK_PIXELS, spline.y, 0, numRealPix);
				// Buffer slot NUM_DARK_PIXELS + j holds real pixel j, and the calibration gives
				// that pixel's wavelength from j.
				for(int j=0;j<numRealPix;j++)
				{
					spline.x[j] = mCalibrations[i].pixToNm.value(j);
				}
				
				// The spline needs ascending x, so the wavelengths are sorted and each intensity
				// moves with its wavelength.
				arraySort(spline.x, spline.y, 0, numRealPix - 1);
				
				spline.spline(numRealPix);
				mSplines[i] = spline;
			}
			
		}
		
		/**
		 * In-place quicksort of x over the inclusive range low..hi; every swap is applied to y as
		 * well, so each pair stays matched.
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

		@Override
		public double value(double x)
		{
			// Wavelengths outside every knot interval, and non-finite spline output, both read as
			// 0.
			int index = getSpectrumForWL(x);
			if(index >=0 && index < mSplines.length)
			{
				double y = mSplines[index].value(x); 
				if(Double.isNaN(y) || Double.isInfinite(y))
				{
					y= 0.0;
				}
				return y;
			}
			else
			{
				return 0.0;
			}
		}		
	}
	
	/**
	 * Returns the spectrometer whose half-open interval holds x, or -1 if none does. With knots
	 * {400, 500, 600}, 450 gives 0, 500 gives 1, and both 600 and 399 give -1.
	 */
	public int getSpectrumForWL(double x) 
	{
		int index = -1;
		for(int i=0;i<mKnots.length - 1;i++)
		{
			if(x >= mKnots[i] && x < mKnots[i+1])
			{
				index = i;
				break;
			}

		}
		return index;
	}
}
