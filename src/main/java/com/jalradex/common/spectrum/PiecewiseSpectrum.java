/*
 * Stitches several spectra into one over ascending knots. Piece i covers knot i up to knot i+1,
 * and null pieces stand for gaps that read as 0. The knots are either given with the pieces or
 * derived in init from each spectrum's valid range. Every lookup goes through
 * getSpectrometorForWavelength, which clamps out-of-range wavelengths to the first or last piece.
 */
package com.jalradex.common.spectrum;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.Range;
import org.apache.commons.math3.analysis.UnivariateFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PiecewiseSpectrum implements Spectrum
{
	protected static transient Logger logger = LoggerFactory.getLogger(PiecewiseSpectrum.class);

	protected Spectrum[] mSpectrums;
	protected double[] mKnots;
	private transient Range<Double> mValidRange;
	private transient UnivariateFunction mInterpolatorFunction;

	/**
	 * A subclass using this constructor must call init before use, because the valid range and
	 * intensity function are set only there.
	 */
	protected PiecewiseSpectrum()
	{
	}

	public PiecewiseSpectrum(Spectrum[] spectrums, double[] knots)
	{
		init(spectrums, knots);
	}

	protected void init(Spectrum[] spectrums, double[] knots)
	{
		// Derived example: ranges A 200-400, B 380-600 and C 650-900 give knots {200, 400, 600,
		// 650, 900} and pieces {A, B, null, C}. Where spectra overlap, the earlier one runs up to
		// its maximum, and each gap gets its own null piece.
		if(knots == null)
		{
			ArrayList<Double> tmpKnots = new ArrayList<Double>();

			Spectrum[] tmpSpectrums = new Spectrum[spectrums.length * 2 + 1];
			int specIndx = 0;
			tmpKnots.add(spectrums[0].getValidRange().getMinimum());
			tmpSpectrums[specIndx++] = spectrums[0];

			for(int i = 0; i < spectrums.length - 1; i++)
			{
				double thisMax = spectrums[i].getValidRange().getMaximum();
				double nextMin = spectrums[i + 1].getValidRange().getMinimum();
				if(thisMax >= nextMin)
				{
					tmpSpectrums[specIndx++] = spectrums[i + 1];
					tmpKnots.add(thisMax);
				}
				else
				{
					// gap between spectrometers: a null piece covers it
					tmpSpectrums[specIndx++] = null;
					tmpSpectrums[specIndx++] = spectrums[i + 1];
					tmpKnots.add(thisMax);
					tmpKnots.add(nextMin);
				}
			}

			tmpKnots.add(spectrums[spectrums.length - 1].getValidRange().getMaximum());

			mSpectrums = new Spectrum[specIndx];
			for(int i = 0; i < mSpectrums.length; i++)
			{
				mSpectrums[i] = tmpSpectrums[i];
			}

			mKnots = new double[tmpKnots.size()];
			for(int i = 0; i < mKnots.length; i++)
			{
				mKnots[i] = tmpKnots.get(i);
			}

		}
		else
		{
			// Given knots are used as they are. They must be ascending for the binary search, one
			// longer than the pieces, and the first and last pieces must be non-null.
			mSpectrums = spectrums;
			mKnots = knots;
		}

		mValidRange = Range.between(mSpectrums[0].getValidRange().getMinimum(),
				mSpectrums[mSpectrums.length - 1].getValidRange().getMaximum());

		createIntensityFunction();
	}

	private void createIntensityFunction()
	{
		mInterpolatorFunction = new UnivariateFunction()
		{
			// Each piece's function is fetched once, on first use, and reused after that.
			UnivariateFunction[] mIVF = new UnivariateFunction[mSpectrums.length];

			@Override
			public double value(double x)
			{
				int i = getSpectrometorForWavelength(x);
				if(mSpectrums[i] == null)
				{
					return 0.0;
				}

				if(mIVF[i] == null)
				{
					mIVF[i] = mSpectrums[i].getIntensityFunction();
				}
				double retval = mIVF[i].value(x);
				if(Double.isNaN(retval))
				{
					retval = 0.0;
				}
				return retval;
			}
		};
	}

	public int getSpectrometorForWavelength(double nm)
	{
		// An exact hit selects the piece that starts at that knot. A miss returns -(insertion
		// point)-1, and -i-2 turns that into the knot on the left. With knots {200, 400, 600}, 500
		// gives piece 1. Both 900 and 600 itself clamp to piece 1, and 100 clamps to piece 0, each
		// logging a warning.
		int i = Arrays.binarySearch(mKnots, nm);
		if(i < 0)
		{
			i = -i - 2;
		}
		if(i >= mSpectrums.length)
		{
			i = mSpectrums.length - 1;
			logger.warn("{}nm is outside of spectrometer range.", nm);
		}
		else if(i < 0)
		{
			i = 0;
			logger.warn("{}nm is outside of spectrometer range.", nm);
		}
		return i;
	}

	public double[] getKnots()
	{
		// Returns a copy, so callers cannot change the lookup table.
		double[] retval = new double[mKnots.length];
		System.arraycopy(mKnots, 0, retval, 0, mKnots.length);
		return retval;
	}

	public Spectrum[] getSpectrums()
	{
		Spectrum[] retval = new Spectrum[mSpectrums.length];
		System.arraycopy(mSpectrums, 0, retval, 0, mSpectrums.length);
		return retval;
	}

	@Override
	public UnivariateFunction getIntensityFunction()
	{
		return mInterpolatorFunction;
	}

	@Override
	public UnivariateFunction getIntensity(double minNm, double maxNm)
	{
		Spectrum spectrum = mSpectrums[getSpectrometorForWavelength(minNm)];
		if(spectrum == null)
		{
			// a window starting in a gap reads 0 there, as the whole intensity function does
			return mInterpolatorFunction;
		}
		//TODO: do something different if Wl Range crosses more than one spectrometer
		return spectrum.getIntensity(minNm, maxNm);
	}

	@Override
	public Range<Double> getValidRange()
	{
		return mValidRange;
	}

	@Override
	public double[] getPixelLocations()
	{
		ArrayList<Double> tmpVal = new ArrayList<Double>();
		for(int i = 0; i < mKnots.length - 1; i++)
		{
			double start = mKnots[i];
			double end = mKnots[i + 1];
			Spectrum spectrum = mSpectrums[getSpectrometorForWavelength(start)];
			if(spectrum == null)
			{
				continue;
			}

			double[] xpix = spectrum.getPixelLocations();
			for(int q = 0; q < xpix.length; q++)
			{
				// Each interval is half-open, so a shared knot is counted once; only the final
				// interval also keeps a pixel lying exactly at its end.
				if(xpix[q] >= start && xpix[q] < end)
				{
					tmpVal.add(xpix[q]);
				}
				else if(i + 1 == mKnots.length - 1 && xpix[q] == end)
				{
					tmpVal.add(xpix[q]);
				}
			}
		}
		double[] retval = new double[tmpVal.size()];
		for(int i = 0; i < retval.length; i++)
		{
			retval[i] = tmpVal.get(i);
		}
		Arrays.sort(retval);
		return retval;
	}

	public Spectrum getSpectrumForWavelengh(double wl)
	{
		int i = getSpectrometorForWavelength(wl);
		return mSpectrums[i];
	}
}
