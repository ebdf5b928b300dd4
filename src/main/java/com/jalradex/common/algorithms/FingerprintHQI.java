/*
 * Scores a spectrum against each example in a fingerprint library by cosine similarity of feature
 * vectors. getFeatures turns each IRRatio region into one number through a single-shot IRAnalysis
 * and IRValueEval. getHQI builds that vector, optionally weights it, compares it with each
 * example's stored features, drops NaN scores and sorts the rest best first. The feature buffer is
 * borrowed from Global.ALLOCATOR and always returned before getHQI exits.
 */
package com.jalradex.common.algorithms;

import com.google.common.base.MoreObjects;
import com.jalradex.common.Global;
import com.jalradex.common.calculation.IRAnalysis;
import com.jalradex.common.calculation.IRValueEval;
import com.jalradex.common.spectrum.Spectrum;
import com.jalradex.ngdata.Example;
import com.jalradex.ngdata.FingerprintLibrary;
import com.jalradex.ngdata.IRRatio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FingerprintHQI {
	
	public static class HQIResult implements Comparable<HQIResult> {
		public double hqi;
		public Example example;

		@Override
		public int compareTo(HQIResult o) {
			// The arguments are reversed so that sorting puts the highest HQI first.
			return Double.compare(o.hqi, hqi);
		}
		
		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
			.addValue(example.getClassName())
			.add("hqi", hqi)
			.toString();
		}
	}
	
	
	private final FingerprintLibrary mLibrary;
	
	public FingerprintHQI(FingerprintLibrary lib){
		mLibrary = lib;
	}

	public FingerprintLibrary getLibrary() {
		return mLibrary;
	}

	public List<HQIResult> getHQI(Spectrum spectrum) {


		final int featureSize = mLibrary.getFeatureRegions().size();
		// Loops below are bounded by featureSize rather than by the length of this array.
		final double[] features = Global.ALLOCATOR.alloc(featureSize);

		try {
			getFeatures(spectrum, mLibrary.getFeatureRegions(), features, 0);

			double[] weights = mLibrary.getWeights();
			// Weights are applied only when there is exactly one per feature; otherwise the raw
			// features are used. Only the spectrum's vector is weighted here, not the examples'
			// stored features.
			if (weights != null && weights.length == featureSize) {
				for (int i = 0; i < weights.length; i++) {
					features[i] *= weights[i];
				}
			}

			ArrayList<HQIResult> results = new ArrayList<HQIResult>(mLibrary.getExamples().size());
			for (Example example : mLibrary.getExamples()) {

				HQIResult r = new HQIResult();

				double[] exampleFeatures = example.getFeatures();
				double num = dotProduct(features, exampleFeatures, featureSize);
				// HQI = a·b / (|a||b|), in the range -1 to 1; for example a = (1, 0) and b = (1,
				// 1) give 1 / √2 ≈ 0.707.
				double dem = Math.sqrt(dotProduct(features, features, featureSize)
						* dotProduct(exampleFeatures, exampleFeatures, featureSize));
				r.hqi = num / dem;

				r.example = example;

				// A zero vector on either side gives 0/0 = NaN, so that example is left out of the
				// results.
				if (!Double.isNaN(r.hqi)) {
					results.add(r);
				}

			}

			Collections.sort(results);
			return results;

		} finally {
			// Freed in finally so the buffer goes back even if feature extraction throws; the
			// returned list holds no reference to it.
			Global.ALLOCATOR.free(features);
		}
	}

	private double dotProduct(double[] a, double[] b, int size) {
		double dot = 0;
		for (int i = 0; i < size; i++) {
			dot += a[i] * b[i];
		}
		return dot;
	}
	

	public static void getFeatures(Spectrum spectrum, Collection<IRRatio> featureRegions, double[] featureVector, int offset) {

		if (featureVector.length < featureRegions.size()) {
			throw new IllegalArgumentException("featureVector size must be at least size of regions");
		}

		// A fresh analysis holding only this spectrum, evaluated as one shot with no outlier
		// rejection.
		IRAnalysis irAnalysis = new IRAnalysis();
		irAnalysis.addShot(spectrum);

		IRValueEval eval = new IRValueEval();
		eval.mIrAnalysis = irAnalysis;
		eval.numShots = 1;
		eval.performOutlierRejection = false;

		int i = 0;
		for (IRRatio r : featureRegions) {
			eval.numerators = r.getNumerator();
			eval.denominators = r.getDenominator();
			eval.calculate();

			double value = eval.mean.getResult();
			// A NaN or infinite ratio, such as one from a zero denominator, is stored as 0 so it
			// cannot poison the dot products.
			if (Double.isNaN(value) || Double.isInfinite(value)) {
				value = 0;
			}

			// Values are written in the collection's iteration order starting at offset, so that
			// order must match the order of the examples' stored features.
			featureVector[i + offset] = value;
			i++;
		}
	}

	
}
