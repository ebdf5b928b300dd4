/*
 * Finds peak positions by taking a filtered first derivative of the spectrum and locating where it
 * falls through zero. findPeaks picks a fixed set of wavelength windows from the bounds of the
 * valid range. getSpectrometerPeaks samples and filters each window and calls process at each
 * interior sample to collect candidate crossings, then keeps those whose width clears a threshold
 * taken from the sorted widths. Peaks from all windows share one list, and their intensities are
 * finally divided by the largest.
 */
package com.jalradex.common.algorithms;

import com.jalradex.common.Global;
import com.jalradex.common.math.SGolayFilter;
import com.jalradex.common.model.Peak;
import com.jalradex.common.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.Range;
import org.apache.commons.math3.analysis.UnivariateFunction;

/**
 * Peak finder by looking for zero-crossings. v 3. Handles Z200, Z300, Z500ER, Z500, Z100 and Z200C.
 * Also adding use of full specrtum or Piecewise spectra, limiting peak finding to spectromter region.
 */
public final class SpectrumPeakFinding3 {

    private static final double SAMPLE_RATE = 30;

    public List<Peak> findPeaks(Spectrum spectrum) {

        List<Peak> peaks = new ArrayList<Peak>();

        Range<Double> range = spectrum.getValidRange();
        final double rangeMin = range.getMinimum();
        final double rangeMax = range.getMaximum();
        
        List<MinMax> minMaxes = new ArrayList<MinMax>();
        
        // The windows are chosen only from the range's lower and upper bounds and the first
        // matching test wins; a range that fits no test leaves the list empty, so no peaks are
        // returned.
        if((rangeMin < 195) && (rangeMax > 670) && (rangeMax < 700)) {
            //Z500
        	System.out.println("SpectrumPeakFinding3 Z500");
            minMaxes.add(new MinMax(180,254));
            minMaxes.add(new MinMax(254,314));
            minMaxes.add(new MinMax(314,423));
            minMaxes.add(new MinMax(423,700));
        }
        else if(rangeMin > 195 && rangeMax > 640 && rangeMax < 670 ) {
            //Z100
        	System.out.println("SpectrumPeakFinding3 Z100");
            minMaxes.add(new MinMax(200,297));
            minMaxes.add(new MinMax(297,405));
            minMaxes.add(new MinMax(405,660));
            minMaxes.add(new MinMax(660,661));
  
        }
        else if(rangeMin < 195 && rangeMax > 600 && rangeMax < 640 ) {
         	//Z200
        	System.out.println("SpectrumPeakFinding3 Z200");
            minMaxes.add(new MinMax(180,365));
            minMaxes.add(new MinMax(365,630));
            minMaxes.add(new MinMax(630,631));
            minMaxes.add(new MinMax(631,632));
        } 
        else if(rangeMin < 195 && rangeMax > 850 && rangeMax < 900) {
            //Z500ER
        	System.out.println("SpectrumPeakFinding3 Z500ER");
            minMaxes.add(new MinMax(180,254));
            minMaxes.add(new MinMax(254,314));
            minMaxes.add(new MinMax(314,423));
            minMaxes.add(new MinMax(423,880));
     }
        else if(rangeMin < 195 && rangeMax > 940 && rangeMax < 970) {
            //Z300
        	System.out.println("SpectrumPeakFinding3 Z300");
            minMaxes.add(new MinMax(180,365));
            minMaxes.add(new MinMax(365,615));
            minMaxes.add(new MinMax(615,960));
            minMaxes.add(new MinMax(960,961));
        }
       	else if(rangeMin < 195 && rangeMax < 800) {
    		//Z200C
        	System.out.println("SpectrumPeakFinding3 Z200C");
            minMaxes.add(new MinMax(180,365));  
            minMaxes.add(new MinMax(365,615)); 
            minMaxes.add(new MinMax(615,616)); 
            minMaxes.add(new MinMax(616,617));
    	}


        for (MinMax minMax : minMaxes) {
            getSpectrometerPeaks(spectrum,minMax, peaks);
        }

        //scale intensities
        double max = 0.0d;
        // After the division the largest absolute intensity across all windows becomes 1, so
        // values 2 and 5 become 0.4 and 1.
        for (Peak peak : peaks)
            if (peak.getAbsoluteIntensity() > max)
                max = peak.getAbsoluteIntensity();
        for (Peak peak : peaks)
            peak.setAbsoluteIntensity(peak.getAbsoluteIntensity() / max);

        return peaks;
    }

    private void getSpectrometerPeaks(Spectrum spectrum, MinMax minMax, List<Peak> peaks)
    {
        final double min = minMax.mMin;
        final double max = minMax.mMax;

        final double range = max - min;
        // A window from 180 to 254 gives floor(74 × 30) = 2220 samples spaced 1/30 apart.
        final int numSamples = (int) Math.floor(range * SAMPLE_RATE);

        double[] xData = Global.ALLOCATOR.alloc(numSamples);
        double[] yData = Global.ALLOCATOR.alloc(numSamples);

        final UnivariateFunction ivf = spectrum.getIntensityFunction();

        for (int i = 0; i < numSamples; i++)
        {
            double wl = min + 1 / SAMPLE_RATE * i;
            xData[i] = wl;
            yData[i] = ivf.value(wl);
        }

        // 15 equals 1/(2 × 1/30), the scale for a three-point difference at this sample step.
        SGolayFilter sGolayFilter = new SGolayFilter(new double[]{-1, 0, 1}, 15.0);
        sGolayFilter.filter(yData, 0, numSamples); // run 1st deriv on input spectrum

        List<ZeroCrossing> zeroCrossings = new ArrayList<ZeroCrossing>();
        List<Double> zeroYs = new ArrayList<Double>();

        // Starting at 3 and stopping three short of the end keeps the n+1 lookahead inside the
        // array.
        for (int n = 3; n < numSamples - 3; n++)
        {
        	process(xData,yData,zeroCrossings,zeroYs,n,numSamples);
         }

        //If no peaks are found for local order, then don't scramble ye ol peak ZeroCrossing mapping.
         if(zeroCrossings.size() > 0) {
             
        	 // With 50 crossings the index is 50/10 = 5, so a crossing's width must exceed ten
        	 // times the sixth smallest; with fewer than 20 crossings the index is 0.
        	 Collections.sort(zeroYs);//zeroYs are sorted lowest value to highest
        	 int percentile = 0;
        	 int peakCount = zeroCrossings.size();
        	 
        	 if(peakCount >= 80) {
            	 percentile=peakCount/5;
        	 }
        	 else if(peakCount >= 40) {
            	 percentile=peakCount/10;         		 
        	 }
        	 else if(peakCount < 40) {
         		 percentile=peakCount/20;         		 
         	 }
        	 //10 times the selected percentile...
             double width = zeroYs.get(percentile) * 10;
             
            for (int n = 0; n < peakCount; n++) { 
            	
            if (zeroCrossings.get(n).mWidth > width)
                {
                    Peak peak = new Peak(zeroCrossings.get(n).mExactZeroCrossing, zeroCrossings.get(n).mWidth);
                    // The check only skips a peak that Peak.equals treats as already present, for
                    // example one found again from a neighbouring window.
                    if (!peaks.contains(peak))
                        peaks.add(peak);
                }
            }
        }

        Global.ALLOCATOR.free(xData);
        Global.ALLOCATOR.free(yData);

    }
	
    private final class ZeroCrossing {

        public double mExactZeroCrossing;
        public double mWidth;

        public ZeroCrossing(double exactZeroCrossing, double width){
            this.mExactZeroCrossing = exactZeroCrossing;
            this.mWidth = width;
        }

    }
    
    private final class MinMax {

        public int mMin;
        public int mMax;

        public MinMax(int min, int max){
            this.mMin = min;
            this.mMax = max;
        }

    }

    /**
     * A crossing exists when the slope is positive at n and zero or negative at n+1. The method
     * then searches back up to 11 samples for a local maximum of the slope and forward from n for
     * a local minimum. It records the crossing only if both are found and their magnitudes are
     * within a factor of three of each other.
     */
    private void process(double[] xData, double[] yData,List<ZeroCrossing> zeroCrossings,List<Double> zeroYs,int n,int pointCount) {
      
	    int maxFoundFlag = 0;
      
        if ((yData[n] > 0.0) && (yData[n + 1] <= 0.0))
      		{
              
      			// The back search stops at the first local maximum, and (n-m)>0 keeps index n-m-1
      			// inside the array.
      			for(int m = 0; m <= 11; m++) { 
              
      				if((n-m)>0 && yData[n-m] > yData[n-m-1] && yData[n-m] > yData[n-m+1]) {                      
          
      					maxFoundFlag = 1;
      					int imax = n-m;
  	             
      					for(int k = 0; k <= 11; k++) {
      						// The (n+k+1)<pointCount test keeps the lookahead inside the array,
      						// and the first local minimum found ends the call whether or not the
      						// ratio test passes.
      						if((n+k+1)<pointCount && yData[n+k] < yData[n+k-1] && yData[n+k] < yData[n+k+1]) {
      							int imin = n+k; 
  	        				      				
      							//Reject spurious peaks, e.g. at spectrometer echelle seams: the crossing is kept only
      							//if the filtered maximum and minimum are of comparable magnitude (ratio between 0.333 and 3).

      							double ratio = Math.abs(yData[imax]/yData[imin]);
      		    			    	 
      		    			    	 
         						if (ratio > 0.333 && ratio < 3) {
      							
      								// Linear interpolation: slopes 0.3 and -0.1 give 0.3/0.4 =
      								// 0.75, placing the crossing 0.025 past xData[n].
      								double fractionalDist = yData[n] / (yData[n] - yData[n + 1]);
      								double exactZeroCrossing = (xData[n + 1] - xData[n]) * fractionalDist + xData[n];
  	          
      								// This is the slope drop from maximum to minimum times their
      								// distance, so a drop of 0.6 over four steps (4/30) gives
      								// 0.08.
      								double width = (yData[imax] - yData[imin]) * (xData[imin]-xData[imax]); 
  	           
      								//ZeroCrossing add ====> storing both nm position of peak and the computed area under the peak curve.
      								zeroCrossings.add(new ZeroCrossing(exactZeroCrossing, width));
  	          
      								//add zero Y value for the found peak to array:
      								zeroYs.add((yData[imax] - yData[imin]) * (xData[imin]-xData[imax]));
      							}
      								return;
      						}
      					}
      				}
      				// If a maximum is found but no minimum follows it, the back search ends
      				// without recording anything.
      				if(maxFoundFlag == 1) {
                        break;
                    }
      			}
      		}
      			return;
       }
}
