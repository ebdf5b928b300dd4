/*
 * Evaluates a wrapped function at a shifted input: with a shift of 2, value(3) returns f(5).
 */
package com.jalradex.common.spectrum;

import org.apache.commons.math3.analysis.UnivariateFunction;

public class DomainShiftedUnivariateFunction  implements UnivariateFunction
{
	final UnivariateFunction mFunction;
	final double mShift;
	
	public DomainShiftedUnivariateFunction(UnivariateFunction f, double shift)
	{
		mFunction = f;
		mShift = shift;
	}
	
	@Override
	public double value(double x)
	{
		return mFunction.value(x + mShift);
	}
	
}
