/*
 * Finds a sub-sample center for the tallest point in a slice. It locates the maximum sample, fits
 * a quadratic to numPointToUse points centered on it with Levenberg-Marquardt, and returns the
 * root of the fit's derivative, which is the vertex. The result is an index relative to the slice
 * start, not to the underlying array.
 */
package com.jalradex.common.algorithms;

import com.jalradex.common.math.ExactRootSolver;
import com.jalradex.common.utils.DoubleArraySlice;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.fitting.PolynomialFitter;
import org.apache.commons.math3.optim.nonlinear.vector.jacobian.LevenbergMarquardtOptimizer;

public class MaxPeakCenterFinder {


    public static double findCenterOfBiggestPeak(DoubleArraySlice data) throws CalculationException {
        return findCenterOfBiggestPeak(data, 3);
    }

    public static double findCenterOfBiggestPeak(DoubleArraySlice data, int numPointToUse) throws CalculationException {
        // The comparison is strict, so on ties the first maximum wins; an empty slice leaves
        // maxIndex at -1.
        int maxIndex = -1;
        double maxIntensity = Double.NEGATIVE_INFINITY;

        for (int i = 0; i < data.size; i++) {
            double value = data.array[i + data.offset];
            if (value > maxIntensity) {
                maxIndex = i;
                maxIntensity = value;
            }
        }

        // the fit window around the peak must lie entirely inside the slice
        if(maxIndex < numPointToUse/2 || maxIndex - numPointToUse/2 + numPointToUse > data.size) {
            // With 3 points and a slice of size 10, only maxIndex 1 to 8 passes; -1 from an empty
            // slice fails too.
            throw new CalculationException("peak failure");
        }

        PolynomialFitter fitter = new PolynomialFitter(new LevenbergMarquardtOptimizer());
        for (int i = 0; i < numPointToUse; i++) {
            int x = i + maxIndex - numPointToUse/2;
            fitter.addObservedPoint(x, data.array[x+data.offset]);
        }
        // The starting guess is for c0 + c1·x + c2·x², opening downward as a peak should.
        double[] optimized = fitter.fit(new double[]{0, 1, -1});

        PolynomialFunction peakDiv = new PolynomialFunction(optimized).polynomialDerivative();
        // The derivative c1 + 2·c2·x is linear, so its single root -c1 / (2·c2) is the vertex of
        // the fitted parabola.
        double centerIndex = ExactRootSolver.linearRoot(peakDiv);

        return centerIndex;
    }
}
