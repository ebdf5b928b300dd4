/*
 * Scores each enabled grade against measured element results and returns the grades sorted. Sigma
 * is a result's raw error, with a fixed fallback only when that error is exactly zero, and carbon
 * gets no special case. For each grade it scores the union of the listed and measured elements,
 * sums the weighted per-element penalties and subtracts that sum from 100. The set, accumulator
 * and key are reused across grades. An optional debug listener sees each penalty and then the
 * sorted list.
 */
package com.jalradex.common.algorithms;

import com.devsmart.ArrayTable;
import com.google.common.base.Stopwatch;
import com.jalradex.AtomicElement;
import com.jalradex.common.calculation.EmpiricalCurveCalc;
import com.jalradex.common.data.ThresholdTable;
import com.jalradex.ngdata.IGrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Range;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WeightedGradeMatchRanker3 {
    private static final Logger logger = LoggerFactory.getLogger(WeightedGradeMatchRanker3.class);
    /**
     * Sigma used when the error is exactly zero or when no result exists.
     */
    private final static double FUDGE_SIGMA = 0.01;


    public List<GradeMatchRanker.GradeRank> rankGrades(String modelName, List<EmpiricalCurveCalc.EmpiricalCurveResult> results, ArrayTable gradeLibrary, ThresholdTable thresholdTable, GradeMatchDebug debug) {
        Stopwatch sw = Stopwatch.createStarted();
        Set<AtomicElement> elements = new HashSet<>();
        SummaryStatistics stats = new SummaryStatistics();
        ThresholdTable.Key thresholdKey = new ThresholdTable.Key();

        ArrayList<GradeMatchRanker.GradeRank> ret = new ArrayList<>(gradeLibrary.rows());

        Iterable<IGrade> enabledGrades = GradeMatchRanker.getEnabledGradeIterator(gradeLibrary);
        for (IGrade grade : enabledGrades) {
            stats.clear();
            elements.clear();

            ArrayTable gradeSpec = grade.getGradeTable();
            for (int i = 0; i < gradeSpec.rows(); i++) {
                AtomicElement element = AtomicElement.getElementByAtomicNum(gradeSpec.getInt(i, IGrade.COLUMN_ATOMIC_NUMBER));
                elements.add(element);
            }
            for (EmpiricalCurveCalc.EmpiricalCurveResult r : results) {
                elements.add(r.element);
            }

            for (AtomicElement element : elements) {

                double D = 0;
                double value = 0;
                double error = 0;
                double sigma = 0;
                EmpiricalCurveCalc.EmpiricalCurveResult chemResult = getCalcValueForElement(element, results);

                thresholdKey.model = modelName;
                thresholdKey.element = element;
                // nSigma is used only for the detection test and is not raised to 1.
                double nSigma = thresholdTable.getNSigma(thresholdKey);
                double threshold = thresholdTable.getThreshold(thresholdKey);

                double fudge = FUDGE_SIGMA;


                boolean isDetected = chemResult != null && chemResult.isDetected(threshold, nSigma);
                if (chemResult != null) {
                    value = chemResult.percent;
                    error = chemResult.error;
                    // Sigma is the unscaled error; small nonzero errors are not floored, so an
                    // error of 0.005 with a value 0.05 above the maximum gives D 10.
                    sigma = error;
                }
                // Only an exact zero is replaced, so sigma is 0.01 for an element without a
                // result.
                if (sigma == 0.0) { // sigma should NEVER be zero
                    logger.debug("sigma is 0 for {}", element);
                    sigma = fudge;
                }

                Range<Double> specRange = null;
                double weight = 1.0;
                int i = gradeSpec.binarySearch(IGrade.COLUMN_ATOMIC_NUMBER, element.atomicNumber);
                if (i >= 0) {
                    specRange = Range.between(gradeSpec.getDouble(i, IGrade.COLUMN_MIN_PERCENT), gradeSpec.getDouble(i, IGrade.COLUMN_MAX_PERCENT));
                    weight = gradeSpec.getDouble(i, IGrade.COLUMN_WEIGHT);
                }

                // a value inside the spec range gets no penalty
                if (isDetected && specRange != null && !specRange.contains(value)) {

                    // The penalty is the distance beyond the unwidened limit over sigma; for
                    // example, minimum 1.0, value 0.8 and error 0.05 give D 4.
                    if (value > (specRange.getMaximum())) {

                        D = (value - specRange.getMaximum()) / sigma;
                    } else if (value < (specRange.getMinimum())) {

                        D = (specRange.getMinimum() - value) / sigma;
                    }

                }

                // A detected element that the grade does not list is penalized by its whole value
                // over sigma.
                if (isDetected && specRange == null) {

                    D = value / sigma;
                }

                // element required by the grade but not detected
                if (!isDetected && chemResult != null && specRange != null && specRange.getMinimum() > 0) {

                    // For an undetected result of a listed element with a positive minimum, the
                    // full minimum over the result's error counts as the shortfall; a listed
                    // element with no result adds nothing.
                    D = specRange.getMinimum() / sigma;
                }

                // Weight scales only the penalties of listed elements.
                if (specRange != null) {
                    D *= weight;
                }

                if (debug != null) {
                    debug.onCalc(grade, element, specRange, chemResult, D);
                }
                stats.addValue(D);
            }

            // Example: penalties 10 and 4 give 86; there is no lower bound.
            double matchNumber = 100.0 - stats.getSum();
            if(Double.isNaN(matchNumber) || Double.isInfinite(matchNumber)) {
                // A NaN or infinite result becomes a large negative finite score.
                matchNumber = -1000000.0;
            }
            GradeMatchRanker.GradeRank rank = new GradeMatchRanker.GradeRank(grade, matchNumber);
            ret.add(rank);
        }

        Collections.sort(ret);
        logger.debug("grade ranking took: {}", sw);

        if (debug != null) {
            logger.info("GM3 used");
            debug.onDone(ret);
        }

        return ret;
    }

    /**
     * Linear scan for the first result whose element is the same instance (==); returns null if
     * none matches.
     */
    private static EmpiricalCurveCalc.EmpiricalCurveResult getCalcValueForElement(AtomicElement element, List<EmpiricalCurveCalc.EmpiricalCurveResult> results) {
        EmpiricalCurveCalc.EmpiricalCurveResult ret = null;
        for (EmpiricalCurveCalc.EmpiricalCurveResult r : results) {
            if (r.element == element) {
                ret = r;
                break;
            }
        }
        return ret;
    }

}
