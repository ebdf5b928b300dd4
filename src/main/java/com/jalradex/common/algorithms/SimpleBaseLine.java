/*
 * Returns the mean intensity over a region centred on a line. For a PiecewiseSpectrum whose part
 * at that wavelength is a PixelSpectrum, it averages the raw pixels whose calibrated wavelength
 * falls in the region. Otherwise it averages the intensity function sampled every 1/30 across the
 * region. It takes no configuration, so all instances compare equal.
 */
package com.jalradex.common.algorithms;

import com.google.common.base.MoreObjects;
import com.jalradex.common.constants.SpectraConstants;
import com.jalradex.common.spectrum.PiecewiseSpectrum;
import com.jalradex.common.spectrum.PixelSpectrum;
import com.jalradex.common.spectrum.Spectrum;

import java.util.Map;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.stat.descriptive.moment.Mean;

public class SimpleBaseLine extends IntensityValue
{
	private Mean mMean = new Mean();
	private double mSampleRate = 30;
	
	@Override
	public double getIntensityOfLine(Spectrum spectrum, double wavelength, double regionwidth)
	{
		double min = wavelength - (regionwidth / 2.0);
		double max = wavelength + (regionwidth / 2.0);
		double retval = 0.0;
		
		// The accumulator is a field, so it is cleared first to drop the values left from the
		// previous call.
		mMean.clear();
		
		if (spectrum instanceof PiecewiseSpectrum)
		{
			// For pixel spectra the raw pixel values are averaged where the calibrated wavelength
			// lies in [min, max]; pixel i sits at pixToNm(i - 18), past the 18 blind pixels.
			Spectrum spectrometerSpectrum =((PiecewiseSpectrum) spectrum).getSpectrumForWavelengh(wavelength);
			if (spectrometerSpectrum instanceof PixelSpectrum)
			{
				PixelSpectrum pixelSpectrum = ((PixelSpectrum) spectrometerSpectrum);
				
				double[] rawPixels = pixelSpectrum.pixels;
				
				for (int i = 0 , length = rawPixels.length; i < length; i++)
				{
					double x = pixelSpectrum.calibration.pixToNm.value(i - SpectraConstants.NUM_DARK_PIXELS);
					if (x >= min && x <= max)
					{
						mMean.increment(rawPixels[i]);
					}
				}
				// If no pixel lands in the region, the Mean has no values and its result is NaN.
				retval = mMean.getResult();
				return retval;
			}
		}
				
		UnivariateFunction ivf = spectrum.getIntensity(min, max);
		
		// The step is added repeatedly, so rounding can leave the last sample just short of max; a
		// width of 0.1 gives three or four samples.
		for (double x=min; x<=max; x+= (1.0/mSampleRate))
		{
			mMean.increment(ivf.value(x));
		}
		
		retval = mMean.getResult();
		
		return retval;
	}

	@Override
	public void configure(Map<String, String> params) { }
	
	@Override
	public int hashCode() 
	{
		return getClass().hashCode();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		
		return obj.getClass() == getClass();

	}
	
	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper(this).toString();
	}

}
