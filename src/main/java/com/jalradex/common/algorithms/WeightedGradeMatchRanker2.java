/*
 * Scores each enabled grade against measured element results and returns the grades sorted. A
 * caller-supplied gmNSigma scales sigma, while the table's nSigma only decides detection. For each
 * grade it scores the union of the listed and measured elements, sums the weighted per-element
 * penalties and subtracts that sum from 100. The set, accumulator and key are reused across
 * grades. An optional debug listener sees each penalty and then the sorted list.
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

public final class WeightedGradeMatchRanker2 {
    private static final Logger logger = LoggerFactory.getLogger(WeightedGradeMatchRanker2.class);
    private final static double FUDGE_SIGMA = 0.1;
    /**
     * Carbon floor, used when carbon's value is below 1.0; value here is the result percent
     * whenever a result exists, detected or not, and 0 otherwise.
     */
    private final static double CARBON_FUDGE_SIGMA = 0.005;


    public List<GradeMatchRanker.GradeRank> rankGrades(String modelName, List<EmpiricalCurveCalc.EmpiricalCurveResult> results, ArrayTable gradeLibrary, ThresholdTable thresholdTable, double gmNSigma, GradeMatchDebug debug) {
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
                EmpiricalCurveCalc.EmpiricalCurveResult chemResult = getCalcValueForElement(element, results);

                thresholdKey.model = modelName;
                thresholdKey.element = element;
                // nSigma is not raised to 1 here and feeds only the detection test.
                double nSigma = thresholdTable.getNSigma(thresholdKey);
                double threshold = thresholdTable.getThreshold(thresholdKey);
                boolean isDetected = chemResult != null && chemResult.isDetected(threshold, nSigma);
                // Value and error come from any existing result, so an undetected element still
                // carries its measured percent and error into the later branches.
                if (chemResult != null) {
                    value = chemResult.percent;
                    error = chemResult.error;
                }

                double fudge = FUDGE_SIGMA;
                if (element.equals(AtomicElement.Carbon) && value < 1.0) {
                    fudge = CARBON_FUDGE_SIGMA;
                }

                Range<Double> specRange = null;
                double weight = 1.0;
                // A negative search index means the grade does not list the element; the search
                // assumes rows ordered by atomic number.
                int i = gradeSpec.binarySearch(IGrade.COLUMN_ATOMIC_NUMBER, element.atomicNumber);
                if (i >= 0) {
                    specRange = Range.between(gradeSpec.getDouble(i, IGrade.COLUMN_MIN_PERCENT), gradeSpec.getDouble(i, IGrade.COLUMN_MAX_PERCENT));
                    weight = gradeSpec.getDouble(i, IGrade.COLUMN_WEIGHT);
                }

                // a value inside the spec range gets no penalty
                if (isDetected && specRange != null && !specRange.contains(value)) {

                    // Example: error 0.2 and gmNSigma 2 give sigma 0.4, which is above the 0.1
                    // floor.
                    double sigma = error * gmNSigma; // sigma for the denominator
                    if (sigma == 0.0) { // sigma should NEVER be zero
                        logger.debug("sigma is 0 for {}", element);
                        sigma = fudge;
                    }
                    if (sigma < fudge) {
                        sigma = fudge;
                    }
                    // the spec limits are widened by the error before a penalty applies
                    if (value > (specRange.getMaximum() + error)) {
                        // The distance is measured from the unwidened limit. With maximum 5.0 and
                        // error 0.2, a value of 5.1 gives D 0, because it lies between the limit
                        // and 5.2. A value of 5.5 gives 0.5 / 0.4 = 1.25.
                        D = (value - specRange.getMaximum()) / sigma;
                    } else if (value < (specRange.getMinimum() - error)) {
                        D = (specRange.getMinimum() - value) / sigma;
                    } // closing of else if (value < (specRange.getMinimum() - error))

                } // closing of if (isDetected && specRange != null && !specRange.contains(value))

                // A detected element that the grade does not list is penalized by its whole value
                // over the floored sigma.
                if (isDetected && specRange == null) {
                    double sigma = error * gmNSigma;
                    if (sigma == 0.0) { // sigma should NEVER be zero
                        logger.debug("sigma is 0 for {}", element);
                        sigma = fudge;
                    }
                    if (sigma < fudge) {
                        sigma = fudge;
                    }
                    D = value / sigma;
                }

                // element required by the grade but not detected
                if (!isDetected && chemResult != null && specRange != null && specRange.getMinimum() > 0) {
                    // Uses the error of the undetected result; a listed element with no result
                    // adds nothing.
                    double sigma = error * gmNSigma;
                    if (sigma == 0.0) { // sigma should NEVER be zero
                        sigma = fudge;
                    }
                    if (sigma < fudge) {
                        sigma = fudge;
                    }
                    D = specRange.getMinimum() / sigma;
                }

                // Weight applies only to listed elements.
                if (specRange != null) {
                    D *= weight;
                }

                if (debug != null) {
                    debug.onCalc(grade, element, specRange, chemResult, D);
                }
                stats.addValue(D);
            }

            // Example: penalties 1.25 and 2 give 96.75.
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
            logger.info("GM2 used");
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
