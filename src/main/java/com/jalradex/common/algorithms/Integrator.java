/*
 * Numerically integrates a univariate function between two limits.
 */
package com.jalradex.common.algorithms;

import org.apache.commons.math3.analysis.UnivariateFunction;

public interface Integrator {

	public double integrate(UnivariateFunction func, double lowerLimit, double upperLimit);

}
