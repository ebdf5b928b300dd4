/*
 * Scores each enabled grade in a library against measured element results and returns the grades
 * sorted. For each grade it takes the union of the grade's listed elements and the measured
 * elements. For each of those elements it computes a penalty D in units of a floored sigma and
 * weights the penalties of listed elements. It then subtracts the sum of the penalties from 100.
 * The element set, statistics accumulator and threshold key are created once and reused across
 * grades. An optional debug listener sees every per-element penalty and then the sorted list.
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

public final class WeightedGradeMatchRanker {
    private static final Logger logger = LoggerFactory.getLogger(WeightedGradeMatchRanker.class);
    /**
     * Lowest sigma allowed in a penalty denominator, so a tiny or zero error cannot make D grow
     * without bound.
     */
    private final static double FUDGE_SIGMA = 0.1;
    /**
     * Smaller floor for carbon when its value is below 1.0, which includes undetected carbon
     * because value then stays 0.
     */
    private final static double CARBON_FUDGE_SIGMA = 0.001;


    public List<GradeMatchRanker.GradeRank> rankGrades(String modelName, List<EmpiricalCurveCalc.EmpiricalCurveResult> results, ArrayTable gradeLibrary, ThresholdTable thresholdTable, GradeMatchDebug debug) {
        Stopwatch sw = Stopwatch.createStarted();
        Set<AtomicElement> elements = new HashSet<>();
        SummaryStatistics stats = new SummaryStatistics();
        ThresholdTable.Key thresholdKey = new ThresholdTable.Key();

        ArrayList<GradeMatchRanker.GradeRank> ret = new ArrayList<>(gradeLibrary.rows());

        Iterable<IGrade> enabledGrades = GradeMatchRanker.getEnabledGradeIterator(gradeLibrary);
        for (IGrade grade : enabledGrades) {
            // Cleared for each grade because these objects are shared by the whole grade loop.
            stats.clear();
            elements.clear();

            ArrayTable gradeSpec = grade.getGradeTable();
            for (int i = 0; i < gradeSpec.rows(); i++) {
                AtomicElement element = AtomicElement.getElementByAtomicNum(gradeSpec.getInt(i, IGrade.COLUMN_ATOMIC_NUMBER));
                elements.add(element);
            }
            // Measured elements join the listed ones; the set keeps each element once, so an
            // element both listed and measured is scored a single time.
            for (EmpiricalCurveCalc.EmpiricalCurveResult r : results) {
                elements.add(r.element);
            }

            for (AtomicElement element : elements) {

                double D = 0;
                double value = 0;
                // Null when no result exists for this element.
                EmpiricalCurveCalc.EmpiricalCurveResult chemResult = getCalcValueForElement(element, results);

                thresholdKey.model = modelName;
                thresholdKey.element = element;
                double nSigma = thresholdTable.getNSigma(thresholdKey);
                // The table's nSigma is raised to at least 1 before it is used both for detection
                // and for scaling sigma.
                if (nSigma < 1) {
                    nSigma = 1;
                }
                double threshold = thresholdTable.getThreshold(thresholdKey);
                // An element that is not detected keeps value 0 even when a result exists.
                boolean isDetected = chemResult != null && chemResult.isDetected(threshold, nSigma);
                if (isDetected) {
                    value = chemResult.percent;
                }

                double fudge = FUDGE_SIGMA;
                if (element.equals(AtomicElement.Carbon) && value < 1.0) {
                    fudge = CARBON_FUDGE_SIGMA;
                }

                Range<Double> specRange = null;
                double weight = 1.0;
                // The binary search assumes the grade table is ordered by atomic number; a
                // negative index means the grade does not list the element, leaving specRange null
                // and weight 1.
                int i = gradeSpec.binarySearch(IGrade.COLUMN_ATOMIC_NUMBER, element.atomicNumber);
                if (i >= 0) {
                    specRange = Range.between(gradeSpec.getDouble(i, IGrade.COLUMN_MIN_PERCENT), gradeSpec.getDouble(i, IGrade.COLUMN_MAX_PERCENT));
                    weight = gradeSpec.getDouble(i, IGrade.COLUMN_WEIGHT);
                }

                // a value inside the spec range gets no penalty
                if (isDetected && specRange != null && !specRange.contains(value)) {
                    // Example: error 0.02 and nSigma 3 give 0.06, which is raised to the 0.1
                    // floor; a value of 5.3 against a maximum of 5.0 then gives D 3.
                    double sigma = chemResult.error * nSigma;
                    if (sigma == 0.0) { // sigma should NEVER be zero
                        logger.debug("sigma is 0 for {}", element);
                        sigma = fudge;
                    }
                    if (sigma < fudge) {
                        sigma = fudge;
                    }
                    if (value > specRange.getMaximum()) {
                        D = (value - specRange.getMaximum()) / sigma;
                    } else if (value < specRange.getMinimum()) {
                        D = (specRange.getMinimum() - value) / sigma;
                    }
                }

                // A detected element that the grade does not list is penalized by its whole value;
                // for example, 0.5 with sigma 0.1 gives D 5.
                if (isDetected && specRange == null) {
                    double sigma = chemResult.error * nSigma;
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
                    // Sigma still comes from the result's error, but the penalty is the full spec
                    // minimum, as if the value were 0; a listed element with no result at all adds
                    // nothing.
                    double sigma = chemResult.error * nSigma;
                    if (sigma == 0.0) { // sigma should NEVER be zero
                        sigma = fudge;
                    }
                    if (sigma < fudge) {
                        sigma = fudge;
                    }
                    D = specRange.getMinimum() / sigma;
                }

                // Weight scales only the penalties of listed elements; unlisted elements stay
                // unweighted.
                if (specRange != null) {
                    D *= weight;
                }

                if (debug != null) {
                    debug.onCalc(grade, element, specRange, chemResult, D);
                }
                stats.addValue(D);
            }

            // Example: penalties 3 and 5 give 92; the number has no lower bound and drops below
            // zero once the penalties exceed 100.
            double matchNumber = 100.0 - stats.getSum();
            if(Double.isNaN(matchNumber) || Double.isInfinite(matchNumber)) {
                // A NaN or infinite result is replaced by a large negative finite score.
                matchNumber = -1000000.0;
            }
            GradeMatchRanker.GradeRank rank = new GradeMatchRanker.GradeRank(grade, matchNumber);
            ret.add(rank);
        }

        Collections.sort(ret);
        logger.debug("grade ranking took: {}", sw);

        if (debug != null) {
            logger.info("GM1 used");
            debug.onDone(ret);
        }

        return ret;
    }

    /**
     * Linear scan that returns the first result whose element is the same instance, compared with
     * ==, or null when none matches.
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
