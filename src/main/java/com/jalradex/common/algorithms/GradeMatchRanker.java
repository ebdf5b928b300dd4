/*
 * Ranks the enabled grades of a library table against measured element concentrations. For each
 * grade it takes the union of the grade's spec elements and the measured elements. For each
 * element it computes a deviation D in sigma units from the ThresholdTable's per-model threshold
 * and n-sigma. The match number is 100 minus the sum of D, so results sort from best to worst. An
 * optional debug listener sees every deviation and then the final list.
 */
package com.jalradex.common.algorithms;

import com.devsmart.ArrayTable;
import com.google.common.base.Stopwatch;
import com.jalradex.AtomicElement;
import com.jalradex.common.calculation.EmpiricalCurveCalc;
import com.jalradex.common.data.GradeLibFile;
import com.jalradex.common.data.ThresholdTable;
import com.jalradex.ngdata.IGrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Range;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GradeMatchRanker implements GradeRanker {

    private static final Logger logger = LoggerFactory.getLogger(GradeMatchRanker.class);

    /**
     * A floor on the deviation band, so a zero or very small error cannot inflate D.
     */
    private static final double FUDGE_SIGMA = 0.1;

    private ArrayTable mGradeLibrary;
    private ThresholdTable mThresholdTable;
    private GradeMatchDebug mDebug;

    /**
     * compareTo compares in reverse, so sorting a list of ranks puts the highest match number
     * first.
     */
    public static class GradeRank implements Comparable<GradeRank> {
        private double mMatchNumber;
        private IGrade mGrade;

        public GradeRank(IGrade grade, double matchNumber) {
            mGrade = grade;
            mMatchNumber = matchNumber;
        }

        public IGrade getGrade() {
            return mGrade;
        }

        public double getMatchNumber() {
            return mMatchNumber;
        }

        @Override
        public String toString() {
            return String.format("[%s %.1f]", mGrade.getName(), mMatchNumber);
        }

        @Override
        public int compareTo(GradeRank o) {
            return (Double.compare(o.mMatchNumber, mMatchNumber));
        }
    }

    /**
     * hasNext advances mRow past disabled rows and next reads mRow and then increments it, so next
     * must follow a hasNext call or it may return a disabled row. A row counts as enabled when its
     * enabled string starts with "t" in any case, such as "true" or "T".
     */
    private static class GradeIterator implements Iterator<IGrade> {
        private ArrayTable mTable;
        private int mRow;

        // consume rows until the next enabled row is found
        @Override
        public boolean hasNext() {
            for (; mRow < mTable.rows(); mRow++) {
                String enabled = (String) mTable.getObject(mRow, GradeLibFile.COLUMN_ENABLED);
                if (enabled != null && enabled.toLowerCase().startsWith("t")) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public IGrade next() {
            return (IGrade) mTable.getObject(mRow++, GradeLibFile.COLUMN_GRADE);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Each iterator() call starts a new cursor at row 0, so the returned Iterable can be looped
     * over more than once.
     */
    static Iterable<IGrade> getEnabledGradeIterator(final ArrayTable gradeTable) {
        return new Iterable<IGrade>() {

            @Override
            public Iterator<IGrade> iterator() {
                GradeIterator retval = new GradeIterator();
                retval.mTable = gradeTable;
                retval.mRow = 0;
                return retval;
            }
        };
    }

    public GradeMatchRanker(ArrayTable gradeLibrary, ThresholdTable thresholdTable) {
        mGradeLibrary = gradeLibrary;
        mThresholdTable = thresholdTable;
    }

    @Override
    public void setDebugListener(GradeMatchDebug listener) {
        mDebug = listener;
    }

    @Override
    public List<GradeRank> rankGrades(String modelName, List<EmpiricalCurveCalc.EmpiricalCurveResult> results) {
        Stopwatch sw = Stopwatch.createStarted();

        final Set<AtomicElement> elements = new HashSet<AtomicElement>();
        final SummaryStatistics stats = new SummaryStatistics();
        // One key object is reused for every lookup; its model and element fields are overwritten
        // before each use.
        final ThresholdTable.Key thresholdKey = new ThresholdTable.Key();

        final ArrayList<GradeRank> retval = new ArrayList<GradeRank>(mGradeLibrary.rows());

        final Iterable<IGrade> enabledGrades = getEnabledGradeIterator(mGradeLibrary);
        for (IGrade grade : enabledGrades) {
            // Cleared for each grade so that sums and element sets do not carry over between
            // grades.
            stats.clear();
            elements.clear();
            final ArrayTable gradeSpec = grade.getGradeTable();
            for (int i = 0; i < gradeSpec.rows(); i++) {
                AtomicElement element = AtomicElement.getElementByAtomicNum(gradeSpec.getInt(i, IGrade.COLUMN_ATOMIC_NUMBER));
                elements.add(element);
            }
            // Adding the measured elements means an element that is detected but absent from the
            // spec is also scored, through the specRange == null case.
            for (EmpiricalCurveCalc.EmpiricalCurveResult r : results) {
                elements.add(r.element);
            }

            for (AtomicElement element : elements) {
                double D = 0;
                double value = 0;

                // The first result for this element, or null if it was not measured.
                final EmpiricalCurveCalc.EmpiricalCurveResult chemResult = getCalcValueForElement(element, results);
                thresholdKey.model = modelName;
                thresholdKey.element = element;

                double nSigma = mThresholdTable.getNSigma(thresholdKey);
                double threshold = mThresholdTable.getThreshold(thresholdKey);

                // An element counts only if its result passes the threshold and n-sigma test;
                // otherwise value stays 0.
                boolean isDetected = chemResult != null && chemResult.isDetected(threshold, nSigma);
                if (isDetected) {
                    value = chemResult.percent;
                }


                Range<Double> specRange = null;
                // binarySearch relies on the grade table being sorted by atomic number; it returns
                // a negative index when the element is not in the spec.
                int i = gradeSpec.binarySearch(IGrade.COLUMN_ATOMIC_NUMBER, element.atomicNumber);
                if (i >= 0) {
                    specRange = Range.between(gradeSpec.getDouble(i, IGrade.COLUMN_MIN_PERCENT), gradeSpec.getDouble(i, IGrade.COLUMN_MAX_PERCENT));
                }


                if (isDetected && specRange != null && !specRange.contains(value)) {

                    // The band is error times nSigma, floored at FUDGE_SIGMA so a zero or tiny
                    // error cannot blow up D. For example, value 1.3, spec max 1.0 and sigma 0.1
                    // give D = 3.
                    double sigma = chemResult.error * nSigma;
                    if (sigma == 0) {
                        logger.debug("sigma is 0 for {}", element);
                        sigma = FUDGE_SIGMA;
                    }
                    if (sigma < FUDGE_SIGMA) {
                        sigma = FUDGE_SIGMA;
                    }

                    if (value > specRange.getMaximum()) {
                        D = (value - specRange.getMaximum()) / sigma;
                    } else if (value < specRange.getMinimum()) {
                        D = (specRange.getMinimum() - value) / sigma;
                    }
                }
                
                // A detected element with no spec entry is penalized by its whole concentration;
                // for example 0.4 with sigma 0.2 gives D = 2.
                if(isDetected && specRange == null) {
                    double sigma = chemResult.error * nSigma;
                    if (sigma == 0) {
                        logger.debug("sigma is 0 for {}", element);
                        sigma = FUDGE_SIGMA;
                    }
                    if (sigma < FUDGE_SIGMA) {
                        sigma = FUDGE_SIGMA;
                    }

                    D = value / sigma;
                }

                // A required element (spec min above 0) that was not detected is penalized by its
                // minimum. With no result, sigma falls to FUDGE_SIGMA, so a min of 0.5 gives D =
                // 5. Undetected elements whose spec min is 0 keep D = 0.
                if (!isDetected && specRange != null && specRange.getMinimum() > 0) {
                    double sigma = 0;
                    if (chemResult != null) {
                        sigma = chemResult.error * nSigma;
                    }
                    if (sigma == 0) {
                        sigma = FUDGE_SIGMA;

                    }

                    if (sigma < FUDGE_SIGMA) {
                        sigma = FUDGE_SIGMA;
                    }

                    D = specRange.getMinimum() / sigma;
                }

                // Called for every element, including those with D = 0.
                if (mDebug != null) {
                    mDebug.onCalc(grade, element, specRange, chemResult, D);
                }

                stats.addValue(D);
            }

            // Deviations 3, 0 and 2 give 100 - 5 = 95; many large deviations can push the number
            // below zero.
            double matchNumber = 100 - stats.getSum();
            if (Double.isNaN(matchNumber) || Double.isInfinite(matchNumber)) {
                // A NaN or infinite sum is replaced by -1,000,000 so that grade sorts last.
                matchNumber = -100 * 10000;
            }
            GradeRank rank = new GradeRank(grade, matchNumber);
            retval.add(rank);
        }

        Collections.sort(retval);
        logger.debug("grade ranking took: {}", sw);
        if (mDebug != null) {
            mDebug.onDone(retval);
        }

        return retval;
    }



	/**
	 * Linear scan comparing elements by identity; the first matching result wins.
	 */
	private static EmpiricalCurveCalc.EmpiricalCurveResult getCalcValueForElement(AtomicElement element, List<EmpiricalCurveCalc.EmpiricalCurveResult> results) {
		EmpiricalCurveCalc.EmpiricalCurveResult retval = null;
		for (EmpiricalCurveCalc.EmpiricalCurveResult r : results) {
			if (r.element == element) {
				retval = r;
				break;
			}
		}

		return retval;
	}

}
