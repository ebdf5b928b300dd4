/*
 * Approximates an integral with the composite trapezoidal rule over n equal steps; an instance
 * stores n and passes it to the static method.
 */
package com.jalradex.common.algorithms;

import org.apache.commons.math3.analysis.UnivariateFunction;

public class TrapezoideIntegrator implements Integrator {

    private final int mN;

    public TrapezoideIntegrator(int n) {
        mN = n;
    }

    @Override
    public double integrate(UnivariateFunction f, double min, double max) {
        return integrate(f, min, max, mN);
    }

    public static double integrate(UnivariateFunction f, double min, double max, int n) {
        // Example: min 0, max 1 and n 2 give h 0.5 and a result of 0.5 * (0.5 * (f(0) + f(1)) +
        // f(0.5)).
        double h = (max - min) / n;
        double sum = 0.5 * (f.value(min) + f.value(max));
        for (int i = 1; i < n; i++) {
            double x = min + h * i;
            sum += f.value(x);
        }

        return sum * h;
    }


}
