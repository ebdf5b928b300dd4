/*
 * Wraps a two-row table in which row 0 holds wavelengths and row 1 holds intensities. The
 * intensity function builds a Commons Math spline on its first evaluation and reads 0 outside the
 * span from the first to the last wavelength. Row 0 must be strictly ascending, both for that
 * spline and for the range.
 */
package com.jalradex.common.spectrum;

import org.apache.commons.lang3.Range;
import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

public class RawDataSpectrum implements Spectrum
{
	protected final double[][] mData;
	private transient PolynomialSplineFunction mInterpolator;
	private transient Range<Double> mValidRange;
	private transient UnivariateFunction mIntensityWrapper;
	
	
	public RawDataSpectrum(double[][] data)
	{
		mData = data;
		
	}
	
	@Override
	public UnivariateFunction getIntensityFunction()
	{
		if(mIntensityWrapper == null)
		{
			mIntensityWrapper = new UnivariateFunction()
			{
				
				@Override
				public double value(double x)
				{
					if(mInterpolator == null)
					{
						mInterpolator = new SplineInterpolator().interpolate(mData[0], mData[1]);
					}
					
					if(getValidRange().contains(x))
					{
						return mInterpolator.value(x);
					}
					else
					{
						return 0;
					}
				}
			};
		}
		return mIntensityWrapper;
	}

	@Override
	public UnivariateFunction getIntensity(double min, double max)
	{
		// The window is ignored, and the function over the whole range is returned.
		return getIntensityFunction();
	}

	@Override
	public Range<Double> getValidRange()
	{
		if(mValidRange == null)
		{
			mValidRange = Range.between(mData[0][0], mData[0][mData[0].length - 1]); 
		}		
		return mValidRange;
	}

	@Override
	public double[] getPixelLocations()
	{
		// Returns row 0 itself, not a copy.
		return mData[0];
	}

	public double[][] getRawData()
	{
		return mData;
	}
	
}
