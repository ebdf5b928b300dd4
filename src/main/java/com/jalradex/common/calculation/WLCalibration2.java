/*
 * Finds the wavelength shift between live data and a golden reference function around one
 * calibration window. calculate builds a Calculator that samples the golden function across the
 * window at 30 samples per nm. For each trial offset from -maxSearch to +maxSearch, it samples the
 * live function over the shifted window and scores the match with HQI. The peak center of that
 * score curve becomes the stored correction offset, and its HQI is kept. setSGFilter must be
 * called before calculate to affect that run, because the Calculator reads the flags when it is
 * built.
 */
package com.jalradex.common.calculation;

import com.google.common.base.MoreObjects;
import com.jalradex.common.Global;
import com.jalradex.common.algorithms.CalculationException;
import com.jalradex.common.algorithms.HQI;
import com.jalradex.common.algorithms.MaxPeakCenterFinder;
import com.jalradex.common.math.SGolayFilter;
import com.jalradex.common.utils.DoubleArraySlice;

import org.apache.commons.lang3.Range;
import org.apache.commons.math3.analysis.UnivariateFunction;

public class WLCalibration2 {
	
	
	private static final double SAMPLE_RATE = 30.0; //samples per nanometer
	//populate a double array with uniformly spaced samples from a function
	private static void sample(UnivariateFunction function, double min, double step, int numSamples, double samples[], int offset) {
		for(int i = 0, j = offset; i < numSamples; i++, j++, min += step){
			samples[j] = function.value(min);
		}
	}
	public static class CalibrationPoint {
		
		/**
		 * One filter is shared by all calibration points; its last argument matches the 1/30 nm
		 * sample spacing used throughout this class.
		 */
		private static final SGolayFilter SG_FILTER =SGolayFilter.createFilter(3, 2, 1, 1.0/SAMPLE_RATE);
		
		public final Range<Double> window;
		public final double maxSearch;
		public final double mHQIThreshold;
		
		
		private final UnivariateFunction mGoldFunction;
		
		
		
		private double mCorrectionOffset;
		private boolean mSGGolden = false;
		private boolean mSGLive = false;
		
	
		private double mHQIAtOffset;
		
		
		
		
		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).addValue(window).toString();
		}

		public CalibrationPoint(
				Range<Double> window, 
				double maxSearch, 
				UnivariateFunction goldenFunction,
				double HQIThreshold) {
			this.window = window;
			this.maxSearch = maxSearch;
			this.mGoldFunction = goldenFunction;
			this.mHQIThreshold = HQIThreshold;
			
		}
		
		//whether or not to Savagol filter the gold or live spectra
		public void setSGFilter(boolean filterGolden, boolean filterLive) {
			mSGGolden = filterGolden;
			mSGLive = filterLive;
		}
		
		//calculate the offset
	    public double calculate( UnivariateFunction liveData) throws CalculationException {  
	    	
	    	
	    	// scan from -maxSearch to +maxSearch
	    	int numResults = (int) Math.ceil(2 * SAMPLE_RATE * maxSearch) + 1;
			double[] offsetResults = Global.ALLOCATOR.alloc(numResults);
			Calculator calc = new Calculator();
			
			try {
				// do the scan
				for(int i = 0; i < numResults; i++){
					// Offsets step by 1/30 nm. With maxSearch 0.5 there are 31 offsets, from -0.5
					// to 0.5.
					double offset = -maxSearch + i/SAMPLE_RATE;
					offsetResults[i] = calc.getHQIAt(offset, liveData);
				}
				final double centerIndex = MaxPeakCenterFinder.findCenterOfBiggestPeak(new DoubleArraySlice(offsetResults,0, numResults));

				// Converts the possibly fractional peak index back to nanometres: with maxSearch
				// 0.5 and centerIndex 16.5, the offset is -0.5 + 16.5/30 = 0.05.
				mCorrectionOffset = -maxSearch + centerIndex/SAMPLE_RATE;
				mHQIAtOffset = calc.getHQIAt(mCorrectionOffset, liveData);
				return mCorrectionOffset;
	    	} finally {
	    		// The golden samples belong to this call's Calculator, so they are returned here
	    		// along with the score array, even when the scan throws.
	    		Global.ALLOCATOR.free(calc.mGoldenSamples);
	    		Global.ALLOCATOR.free(offsetResults);
	    		
	    	}

	    }
	    
	    public double getOffset() {
	    	// Reports the negated correction, so a stored correction of 0.05 nm is returned as
	    	// -0.05.
	    	return -mCorrectionOffset;
	    }
	    
	    public double getHQIAtOffset() {
	    	return mHQIAtOffset;
	    }
	    
	    //calculate the place in the spectrum for this calibration point 
	    public double getCalibrationPoint() {
	    	double width = window.getMaximum()-window.getMinimum();
	    	return window.getMinimum() + width/2.0;
	    }
	    
	
	
		//do the scan/cross-correlation
		private class Calculator {
			
			final int mNumSamples;
			double [] mGoldenSamples;
			public Calculator() {
				double width = window.getMaximum() -window.getMinimum();
				// Rounded up: a 2.0 nm window gives 60 samples, and a 2.01 nm window gives
				// ceil(60.3) = 61.
				mNumSamples = (int) Math.ceil(SAMPLE_RATE * width);
				mGoldenSamples = Global.ALLOCATOR.alloc(mNumSamples);		
		    	sample(
		    		mGoldFunction,
		    		window.getMinimum(), 
	    			1.0/SAMPLE_RATE,
			    	mNumSamples, 
			    	mGoldenSamples,
			    	0);

		    	if(mSGGolden){
		    		SG_FILTER.filter(mGoldenSamples, 0, mNumSamples);
		    	}		
			}
			
			private double getHQIAt(double offset, UnivariateFunction liveData) {
	    		double liveSamples[] = Global.ALLOCATOR.alloc(mNumSamples);
	    		try {
	    			// Only the live start moves with the offset; the golden samples stay at the
	    			// window minimum, so HQI compares the fixed reference against shifted live
	    			// data.
	    			sample(liveData, window.getMinimum() + offset, 1/SAMPLE_RATE, mNumSamples, liveSamples, 0);
	    			
	    			if(mSGLive){
	    	    		SG_FILTER.filter(liveSamples, 0, mNumSamples);
	    	    	}
	    			return HQI.hqi(mGoldenSamples, 0, liveSamples, 0, mNumSamples);
	    			
	    		} finally {
	    			Global.ALLOCATOR.free(liveSamples);
	    		}
	    	}
		}
	}
}
