package com.jalradex.common.math;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;

public class ExactRootSolver {

    /**
     * The root of a degree-1 polynomial c0 + c1 x, that is -c0 / c1.
     */
    public static double linearRoot(PolynomialFunction function) {
        double[] c = function.getCoefficients();
        return -c[0] / c[1];
    }
}
