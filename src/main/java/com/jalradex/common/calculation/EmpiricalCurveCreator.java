/*
 * Fits a polynomial that maps a sample's mean intensity ratio (x) to its concentration percent (y)
 * with a Levenberg–Marquardt curve fitter, and records the fit's R² and the ratio range over which
 * the curve may be used. The sample-based createCurve first calls getPoints, which measures each
 * sample's shots through IRAnalysis and IRValueEval, and then passes the mean-IR and concentration
 * rows to the unit-weight overload. mR2 and mIrRange are overwritten by every createCurve call, so
 * getRSquared and getIRRange describe only the most recent fit. The model function is fixed at
 * construction, and the zero-offset variant leaves out the constant term.
 */
package com.jalradex.common.calculation;

import com.jalradex.common.spectrum.Spectrum;
import com.jalradex.ngdata.IRRatio;
import com.jalradex.ngdata.Standard;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang3.Range;
import org.apache.commons.math3.analysis.ParametricUnivariateFunction;
import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.fitting.CurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoint;
import org.apache.commons.math3.optim.nonlinear.vector.jacobian.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmpiricalCurveCreator {

    public static class Sample {
        public Standard standard;
        public Collection<Spectrum> shots;
    }

    static Logger logger = LoggerFactory.getLogger(EmpiricalCurveCreator.class);

    //TODO: accesor
    protected double mRangeFactor = .10;

    protected final int mDegree;
    /**
     * When true, the fitted model has no constant term, and the origin counts as one extra point
     * both in the point-count check and in the usable IR range.
     */
    protected final boolean mForceThroughZero;

    protected final ParametricUnivariateFunction mModelFunction;
    /**
     * R² of the latest createCurve call; it stays 0.0 until a fit has run.
     */
    protected transient double mR2;
    /**
     * The limits in IR to use the calculated curve.
     */
    protected transient Range<Double> mIrRange;

    public EmpiricalCurveCreator(int degree, boolean forceThroughZero) {
        mDegree = degree;
        mForceThroughZero = forceThroughZero;
        mModelFunction = createModelFunction(degree, forceThroughZero);
    }

    public EmpiricalCurveCreator(int degree, boolean forceThroughZero, double rangeFactor) {
        mDegree = degree;
        mForceThroughZero = forceThroughZero;
        mRangeFactor = rangeFactor;
        mModelFunction = createModelFunction(degree, forceThroughZero);
    }

    public double getRSquared() {
        return mR2;
    }

    /**
     * weights must hold at least x.length entries, because its indices are read in step with x.
     * With forced zero, the origin only counts toward the minimum (a degree-2 curve needs 3
     * points, so 2 observed points pass) and is never added as an observation; the zero-offset
     * model enforces it instead.
     */
    public PolynomialFunction createCurve(double[] weights, double[] x, double[] y) {
        if (x.length != y.length) {
            throw new IllegalArgumentException("x and y arrays must have equal length");
        }

        int numPoints = x.length;
        if (mForceThroughZero) {
            numPoints += 1;
        }
        if (numPoints < mDegree + 1) {
            throw new IllegalArgumentException(String.format("Need at least %d points for %d degrees polynomial. Current: %d", mDegree + 1, mDegree, numPoints));
        }

        CurveFitter<ParametricUnivariateFunction> fitter = new CurveFitter<ParametricUnivariateFunction>(new LevenbergMarquardtOptimizer());
        for(int i=0;i<x.length; ++i) {
            fitter.addObservedPoint(weights[i], x[i], y[i]);
        }

        // The starting guess is all zeros with mDegree + 1 coefficients. Under ZeroOffsetFunction,
        // coefficient 0 always gets a zero gradient.
        double[] coeff = fitter.fit(mModelFunction, new double[mDegree + 1]);

        PolynomialFunction retval = new PolynomialFunction(coeff);
        mR2 = computeRSquared(retval, fitter);

        SummaryStatistics irRange = new SummaryStatistics();
        for (int i = 0; i < x.length; i++) {
            double ir = x[i];
            irRange.addValue(ir);
        }

        if (mForceThroughZero) {
            irRange.addValue(0);
        }

        // With a single observed point and no origin, the range would have zero width, so the
        // curve is allowed for any IR.
        if (x.length <= 1 && !mForceThroughZero) {
            mIrRange = Range.between(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        } else {
            // Example with rangeFactor .10 and x from 2 to 6: width 4, margin 0.4, range [1.6,
            // 6.4]. With forced zero the minimum becomes 0: width 6, margin 0.6, range [-0.6,
            // 6.6].
            double range = irRange.getMax() - irRange.getMin();
            double extraRange = mRangeFactor * range;
            mIrRange = Range.between(irRange.getMin() - extraRange, irRange.getMax() + extraRange);
        }

        return retval;
    }

    /**
     * Every point gets weight 1.0, so all points count equally in the fit.
     */
    public PolynomialFunction createCurve(double[] x, double[] y) {
        double[] weights = new double[x.length];
        Arrays.fill(weights, 1.0);
        return createCurve(weights, x, y);
    }

    public Range<Double> getIRRange() {
        return mIrRange;
    }

    /**
     * Row indices into the array returned by getPoints; each row has one column per sample, in the
     * samples' iteration order.
     */
    public static final int COLUMN_MEANIR = 0;
    public static final int COLUMN_CONCENTRATION = 1;
    public static final int COLUMN_STDDIV = 2;
    public static final int COLUMN_STDERR = 3;

    /**
     * Each sample gets its own IRAnalysis, so nothing is cached across samples. IRValueEval keeps
     * its default 3-sigma outlier rejection, and the concentration is the standard's grade for the
     * ratio's element.
     */
    public double[][] getPoints(IRRatio intensityRatio, Collection<Sample> samples) {
        double[][] retval = new double[4][samples.size()];

        int i = 0;
        for (Sample sample : samples) {
            IRAnalysis irAnalysis = new IRAnalysis();
            irAnalysis.addShots(sample.shots);

            IRValueEval eval = new IRValueEval();
            eval.numerators = intensityRatio.getNumerator();
            eval.denominators = intensityRatio.getDenominator();
            eval.numShots = irAnalysis.getNumShots();
            eval.mIrAnalysis = irAnalysis;
            eval.calculate();

            logger.info(String.format("%s: IR mean: %.3g stddiv: %.3g n: %d", sample.standard.getName(),
                    eval.mean.getResult(), eval.stdDiv.getResult(), eval.mean.getN()));
            retval[COLUMN_MEANIR][i] = eval.mean.getResult();
            retval[COLUMN_CONCENTRATION][i] = sample.standard.getGradeFor(intensityRatio.getAtomicNumber()).getPercent();
            retval[COLUMN_STDDIV][i] = eval.stdDiv.getResult();
            // The standard error divides by the square root of the number of ratios accepted after
            // outlier rejection, not the raw shot count.
            retval[COLUMN_STDERR][i] = eval.stdDiv.getResult() / Math.sqrt(eval.stdDiv.getN());

            i += 1;
        }

        return retval;
    }

    public PolynomialFunction createCurve(IRRatio intensityRatio, Collection<Sample> samples) {
        double[][] points = getPoints(intensityRatio, samples);

        // Only the mean IR and concentration rows feed the fit; the deviation rows do not become
        // weights.
        return createCurve(points[COLUMN_MEANIR], points[COLUMN_CONCENTRATION]);
    }

    /**
     * Polynomial model that skips parameters[0]. For parameters [a0, a1, a2] and x = 2, value is
     * 2·a1 + 4·a2 and gradient is [0, 2, 4].
     */
    private static class ZeroOffsetFunction implements ParametricUnivariateFunction {

        @Override
        public double value(double x, double... parameters) {
            double retval = 0.0;

            for (int i = 1; i < parameters.length; ++i) {
                double ai = parameters[i];
                double power = Math.pow(x, i);

                retval += ai * power;
            }

            return retval;
        }

        @Override
        public double[] gradient(double x, final double... parameters) {
            double[] gradient = new double[parameters.length];
            double xn = x;
            for (int i = 1; i < parameters.length; ++i) {
                gradient[i] = xn;
                xn *= x;
            }
            return gradient;
        }
    }

    /**
     * degree does not affect the choice; the polynomial's order comes from the length of the
     * parameter array given to the fitter.
     */
    private static ParametricUnivariateFunction createModelFunction(int degree, boolean forceZero) {
        ParametricUnivariateFunction retval = null;

        if (forceZero) {
            retval = new ZeroOffsetFunction();
        } else {
            retval = new PolynomialFunction.Parametric();
        }

        return retval;
    }


    /**
     * get the R Squared of a curve fit
     * @param f the fitted function
     * @param fitter the fitter holding the observed points
     * @return the R Squared value, 1.0 if the observed y values have no variance
     */
    public static double computeRSquared(UnivariateFunction f, CurveFitter<?> fitter) {
        // R² = 1 − SSres/SStot, computed without the points' weights. Example: y = 1, 2, 3 and
        // predictions 1, 2, 4 give SSres 1, mean 2, SStot 2, R² 0.5.
        SummaryStatistics residuals = new SummaryStatistics();
        SummaryStatistics total = new SummaryStatistics();
        for (WeightedObservedPoint point : fitter.getObservations()) {
            double predicted = f.value(point.getX());
            residuals.addValue(point.getY() - predicted);
            total.addValue(point.getY());
        }

        double ssRes = residuals.getSumsq();
        double yBar = total.getMean();
        // The residual accumulator is reused for deviations from the mean once its sum of squares
        // has been read.
        residuals.clear();
        for (WeightedObservedPoint point : fitter.getObservations()) {
            residuals.addValue(point.getY() - yBar);
        }
        double ssTot = residuals.getSumsq();

        if (ssTot == 0) {
            return 1.0;
        }

        return 1 - (ssRes / ssTot);
    }
}
