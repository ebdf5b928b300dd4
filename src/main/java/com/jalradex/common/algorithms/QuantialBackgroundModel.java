/*
 * Estimates a smooth baseline for a spectrum by sliding a window across its valid range. In each
 * window it takes a percentile of evenly spaced intensity samples, the median by default. A cubic
 * spline is then fitted through the window centers. The step size, window width, percentile and
 * samples per x unit set how closely the baseline follows the spectrum.
 */
package com.jalradex.common.algorithms;

import com.jalradex.common.spectrum.Spectrum;

import org.apache.commons.lang3.Range;
import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;

public class QuantialBackgroundModel {

	private final double mStepSize;
	private final double mWindowSize;
	private final double mPercentile;
	private final double mSampleRate;

	public QuantialBackgroundModel(double stepSize, double windowSize) {
		mStepSize = stepSize;
		mWindowSize = windowSize;
		// Defaults: the median of 30 samples per x unit.
		mPercentile = 50;
		mSampleRate = 30;
	}

	public QuantialBackgroundModel(double stepSize, double windowSize, double percentile, double sampleRate) {
		mStepSize = stepSize;
		mWindowSize = windowSize;
		mPercentile = percentile;
		mSampleRate = sampleRate;
	}



	public PolynomialSplineFunction getModelBaseline(Spectrum spectrum) {

		final Percentile window = new Percentile(mPercentile);

        // the first and last 0.1 of the valid range are not used
		final Range<Double> range = spectrum.getValidRange();
		final double min = range.getMinimum()+ 0.1;
		final double max = range.getMaximum()- 0.1;

		// For a valid range of 0 to 10 and a step of 1, min is 0.1 and max is 9.9, giving
		// ceil(9.8) + 1 = 11 windows.
		final int numSteps = (int) Math.ceil((max - min) / mStepSize) + 1;
		// For example, a window of 2.0 at 30 samples per unit takes floor(60.0) = 60 samples.
		final int numSamples = (int) Math.floor(mWindowSize * mSampleRate);

		final double[] xPts = new double[numSteps];
		final double[] yPts = new double[numSteps];
		final double[] sampleWindow = new double[numSamples];

		final UnivariateFunction ivf = spectrum.getIntensityFunction();

		for (int i = 0; i < numSteps; i++) {
			final double start = min + (i * mStepSize);
			final double end = start + mWindowSize;

			for(int s=0; s<numSamples; s++){
				double x = start + (s / mSampleRate);
				// Windows near the top run past max, so their samples are clamped and repeat the
				// edge intensity.
				x = Math.max(x, min);
				x = Math.min(x, max);
				sampleWindow[s] = ivf.value(x);

			}

			// Each window's percentile is placed at the window's center.
			xPts[i] = (end + start) / 2;
			window.setData(sampleWindow);
			yPts[i] = window.evaluate();
		}

		// SplineInterpolator needs strictly increasing x and at least three points, so a positive
		// step and a range giving three or more windows are required.
		return new SplineInterpolator().interpolate(xPts, yPts);
	}

}
