/*
 * Turns lists of calibration curves, each list covering one element, into concentration results.
 * For each list the curves are checked first. An IRValueEval borrowed from mIREvalPool then
 * computes numerator, denominator and IR means from the curve's terms, and the IR mean goes
 * through the threshold table's IR correction. The chosen curve's polynomial maps the corrected
 * mean to a percent and a propagated error. Curves are tried in list order, moving to the next one
 * while the corrected IR stays below the current curve's range. The public field mIREvalPool must
 * be set before calculating; mThresholdTable may stay null, which skips correction.
 */
package com.jalradex.common.calculation;

import com.devsmart.ObjectPool;
import com.jalradex.AtomicElement;
import com.jalradex.common.data.ThresholdTable;
import com.jalradex.ngdata.CalibrationModel;
import com.jalradex.ngdata.IRCurve;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalibrationCurveCalc {

    private static Logger logger = LoggerFactory.getLogger(CalibrationCurveCalc.class);

    public ThresholdTable mThresholdTable;
    /**
     * Source of reusable IRValueEval objects; each calculation borrows one and hands it back
     * afterwards, so an eval's fields are overwritten on every use.
     */
    public ObjectPool<IRValueEval> mIREvalPool;
    public IRAnalysis mIrAnalysis;
    boolean mDebug;

    
    /**
     * Results come back in the order of the input lists, and lists that fail validation are left
     * out; two lists for the same element make addResult throw a RuntimeException.
     */
    public ArrayList<EmpiricalCurveCalc.EmpiricalCurveResult> calculate(String modelName, Collection<List<IRCurve>> curves, int numShots) {
        ArrayList<EmpiricalCurveCalc.EmpiricalCurveResult> retval = new ArrayList<EmpiricalCurveCalc.EmpiricalCurveResult>(curves.size());

        EmpiricalCurveCalc.CurveResultSet results = new EmpiricalCurveCalc.CurveResultSet();
        calculate(results, modelName, curves, numShots);

        retval.addAll(results.getAll());

        return retval;
    }

    /**
     * Loads the curve's numerator and denominator terms and the shot count into the pooled eval
     * before running it, because its calculation reads them from these fields.
     */
    private void calcIR(IRValueEval eval, IRCurve curve, int numShots) {
        eval.mIrAnalysis = mIrAnalysis;
        eval.numerators = curve.getNumerator();
        eval.denominators = curve.getDenominator();

        eval.numShots = numShots;
        eval.calculate();
    }

    /**
     * Rejects a null curve, missing coefficients, missing or empty terms, and a degree 0 curve
     * that is forced through zero.
     */
    private boolean isValid(IRCurve curve) {
        return !(curve == null
                || curve.getCoefficients() == null
                || curve.getNumerator() == null || curve.getNumerator().isEmpty()
                || curve.getDenominator() == null || curve.getDenominator().isEmpty()
                || (curve.getDegree() == 0 && curve.getForceZero()));
    }

    /**
     * The -1 sentinel records the first curve's element; every later curve must share it, so one
     * result covers exactly one element.
     */
    private boolean isCurveSetValid(List<IRCurve> curves) {
        if (curves == null || curves.isEmpty()) {
            return false;
        }

        int atomicElement = -1;
        for (IRCurve curve : curves) {
            if (!isValid(curve)) {
                return false;
            }

            if (atomicElement == -1) {
                atomicElement = curve.getAtomicElement();
            } else if (atomicElement != curve.getAtomicElement()) {
                return false;
            }
        }
        return true;
    }

    private void calcIR(EmpiricalCurveCalc.EmpiricalCurveResult result, IRValueEval eval, List<IRCurve> curves, int numShots, int curveIndex) {
        // Set before the correction, so the threshold table looks up the IR correction for the
        // curve now being tried.
        result.curveKey.curve = curveIndex;
        IRCurve curve = curves.get(curveIndex);
        calcIR(eval, curve, numShots);
        final double mean = eval.mean.getResult();
        result.num = eval.numMean.getResult();
        result.dem = eval.denoMean.getResult();
        final double stddiv = eval.stdDiv.getResult();
        // Standard error of the mean: a standard deviation of 0.02 over 4 values gives 0.01.
        final double stddivmean = stddiv / Math.sqrt(eval.stdDiv.getN());
        double meanCorrected = applyIRCorrection(result.curveKey, mean);
        result.irMean = meanCorrected;
        result.stddivmean = stddivmean;

        if (logger.isDebugEnabled()) {
            double percent = -5.0;
            double stderror = -5.0;
            if (curve.getCoefficients() != null && curve.getCoefficients().length > 0) {
                PolynomialFunction curveFunction = new PolynomialFunction(curve.getCoefficients());
                percent = curveFunction.value(meanCorrected);
                double div = curveFunction.polynomialDerivative().value(meanCorrected);
                stderror = Math.sqrt(div * div * stddivmean * stddivmean);
            }

            logger.info(String.format("CurveChem %s %d [IR: %.3g|%.3g] #o: %d ==> %.3g|%.3g%%", result.element.symbol, curveIndex + 1, meanCorrected, stddivmean, eval.numOutliers, percent, stderror));
        }

        // Moves to the next curve only when the corrected IR is below this curve's range; an
        // above-range value or the last curve stops here and is flagged below. Each attempt
        // overwrites num, dem and irMean.
        boolean hasAnotherCurve = curveIndex < curves.size() - 1;
        boolean isBelowRange = curve.getIrRange() != null && meanCorrected < curve.getIrRange().getMinimum();
        if (isBelowRange && hasAnotherCurve) {
            calcIR(result, eval, curves, numShots, curveIndex + 1);
        } else {
            result.curve = curve;
            if (curve.getCoefficients() != null && curve.getCoefficients().length > 0) {
                PolynomialFunction curveFunction = new PolynomialFunction(curve.getCoefficients());
                result.percent = curveFunction.value(meanCorrected);
                double div = curveFunction.polynomialDerivative().value(meanCorrected);
                // First-order error propagation, the absolute slope times the standard error: for
                // coefficients {0, 2} the slope is 2, so an IR error of 0.01 gives a percent error
                // of 0.02.
                result.error = Math.sqrt(div * div * stddivmean * stddivmean);

                if (curve.getIrRange() != null) {
                    if (meanCorrected < curve.getIrRange().getMinimum()) {
                        // Flags are ORed into the low bits of a type that already holds the
                        // version and TYPE_CURVE, so 0x110 becomes 0x113.
                        result.type |= EmpiricalCurveCalc.EmpiricalCurveResult.OCR_LOW;
                    } else if (meanCorrected > curve.getIrRange().getMaximum()) {
                        result.type |= EmpiricalCurveCalc.EmpiricalCurveResult.OCR_HIGH;
                    }
                    logger.info(String.format("CurveChem %s %d IR_uncorr: %.3g ==> [IR: %.3g+/-%.3g] ==> Chem: %.3g+/-%.3g%%", result.element.symbol, curveIndex + 1, mean, meanCorrected, stddivmean, result.percent, result.error));
                    if (mDebug) {
                        double uncorrectedPercent = curveFunction.value(mean);
                        double uncorrectedDiv = curveFunction.polynomialDerivative().value(mean);
                        double uncorrectedError = Math.sqrt(uncorrectedDiv * uncorrectedDiv * stddivmean * stddivmean);
                        logger.info(String.format("Uncorrected chem %s %d [%.3g+/-%.3g] ==> Corrected [%.3g+/-%.3g]", result.element.symbol, curveIndex + 1, uncorrectedPercent, uncorrectedError, result.percent, result.error));
                    }
                } else {
                    logger.warn("no IR range for {}", result.element.symbol);
                    result.type |= EmpiricalCurveCalc.EmpiricalCurveResult.ERROR;
                }
            } else {
                logger.warn("no curve coefficients for {}", result.element.symbol);
                result.type |= EmpiricalCurveCalc.EmpiricalCurveResult.ERROR;
            }
        }
    }

    public EmpiricalCurveCalc.EmpiricalCurveResult calculate(CalibrationModel carbonModel, String modelName, List<IRCurve> curves, int numShots) {

        // An invalid set yields null instead of a result, and the list-based calculate skips it.
        if (!isCurveSetValid(curves)) {
            return null;
        }

        EmpiricalCurveCalc.EmpiricalCurveResult result = new EmpiricalCurveCalc.EmpiricalCurveResult();
        result.curveKey.model = modelName;
        result.curveKey.element = AtomicElement.getElementByAtomicNum(curves.get(0).getAtomicElement());
        result.element = result.curveKey.element;
        // version field 1, curve type
        result.type = 0x100 | EmpiricalCurveCalc.EmpiricalCurveResult.TYPE_CURVE;

        // elements of the carbon model look up their thresholds under that model
        if (carbonModel != null && carbonModel.containsElement(result.element.atomicNumber)) {
            result.curveKey.model = carbonModel.getName();
            logger.info("CARBON forcing thresholds lookup to use model: {} for element: {}", carbonModel.getName(), result.element.symbol);
        }

        // The eval goes back to the pool only after calcIR, including any fallback to later
        // curves, has copied the values it needs into result.
        IRValueEval eval = mIREvalPool.borrow();
        calcIR(result, eval, curves, numShots, 0);
        mIREvalPool.release(eval);
        return result;
    }

    private void calculate(EmpiricalCurveCalc.CurveResultSet results, String modelName, Collection<List<IRCurve>> curves, int numShots) {
        for (List<IRCurve> curve : curves) {
            // Passes no carbon model, so every key keeps modelName.
            EmpiricalCurveCalc.EmpiricalCurveResult result = calculate((CalibrationModel) null, modelName, curve, numShots);
            if (result != null) {
                results.addResult(result);
            }
        }
    }

    /**
     * Without a threshold table the IR mean passes through unchanged; the debug line is logged
     * only when the correction changed the value.
     */
    private double applyIRCorrection(ThresholdTable.Key key, double irMean) {
        if (mThresholdTable == null) {
            return irMean;
        }

        double retval = mThresholdTable.applyIRCorrection(key, irMean);
        if (irMean != retval) {
            logger.debug("IR correct {} {} ==> {}", key.element, irMean, retval);
        }
        return retval;
    }
}
