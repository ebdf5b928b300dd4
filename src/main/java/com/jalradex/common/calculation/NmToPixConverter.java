package com.jalradex.common.calculation;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.fitting.PolynomialFitter;
import org.apache.commons.math3.optim.nonlinear.vector.jacobian.LevenbergMarquardtOptimizer;

public class NmToPixConverter {

	/**
	 * Takes a function pixToNm and finds the corresponding nmToPix function.
	 * 
	 * @param pixToNm
	 * @param pixelsToShift -- the number of pixels the polynomial fit will be shifted in the fitting 
	 * @return the fitted nmToPix polynomial
	 */
	public static PolynomialFunction convertToNmToPix(UnivariateFunction pixToNm, int pixelsToShift) {

		PolynomialFitter fitter = new PolynomialFitter(new LevenbergMarquardtOptimizer());

		for (int i = 0; i < 2048; i++) {
			double pix = i;
			double nm = pixToNm.value(i);
			fitter.addObservedPoint(nm, pix+pixelsToShift);
		}
		PolynomialFunction nmToPix = new PolynomialFunction(fitter.fit(new double[]{1, 1, 0,0}));

		return nmToPix;
	}
	

}
