/*
 * Holds the per-element outcome of a calibration-curve calculation and a collection that keeps at
 * most one outcome per element. EmpiricalCurveResult packs a version, a result kind and a status
 * into the bit fields of type, stores the IR means, percent and error, and decides detection
 * against a threshold and an n-sigma limit. Nested comparators order results by symbol, by
 * percent, by atomic number or by a list of elements the caller supplies. CurveResultSet collects
 * results and rejects a second result for an element it already holds.
 */
package com.jalradex.common.calculation;

import com.jalradex.AtomicElement;
import com.jalradex.common.data.ThresholdTable;
import com.jalradex.ngdata.IRCurve;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;

public class EmpiricalCurveCalc {

    public static class EmpiricalCurveResult {

        /**
         * These masks split type into fields: bits 0-3 hold the status (SUCCESS, OCR_LOW,
         * OCR_HIGH, LESS_LOD or ERROR), bits 4-7 the kind of result, and bits 8-13 the version.
         */
        public static final int MASK_TYPE = 0xF0;
        public static final int MASK_SUCCESS = 0xF;
        public static final int MASK_VERSION = 0x3F00;

        public static final int SUCCESS = 0x0;

        public static final int OCR_LOW = 0x3;
        public static final int OCR_HIGH = 0x1;
        public static final int LESS_LOD = 0x5;

        public static final int ERROR = 0xF;

        public static final int TYPE_UNKNOWN = 0;
        public static final int TYPE_CURVE = 0x10;
        public static final int TYPE_FP = 0x20;

        public int type = TYPE_UNKNOWN;
        /**
         * Marked transient, so Java serialization skips the key; the copy constructor copies its
         * three fields into this instance's own new key instead of sharing the other result's key.
         */
        public transient ThresholdTable.Key curveKey = new ThresholdTable.Key();

        public IRCurve curve;

        public AtomicElement element;
        public double percent;
        public double error;
        public double num;
        public double dem;
        public double sigma;
        public double stddivmean;
        public double irMean;
        public double nSigma = ThresholdTable.DEFAULT_NSIGMA;
        public double percentCutoff= ThresholdTable.DEFAULT_THRESHOLD;
        
        public EmpiricalCurveResult() {
        }

        /**
         * Shallow copy: curve and element are shared with other, while the key is not.
         */
        public EmpiricalCurveResult(EmpiricalCurveResult other) {
            type = other.type;
            curve = other.curve;
            element = other.element;
            percent = other.percent;
            error = other.error;
            num = other.num;
            dem = other.dem;
            sigma = other.sigma;
            stddivmean = other.stddivmean;
            irMean = other.irMean;
            curveKey.model = other.curveKey.model;
            curveKey.element = other.curveKey.element;
            curveKey.curve = other.curveKey.curve;
            nSigma = other.nSigma;
            percentCutoff = other.percentCutoff;

        }

        @Override
        public String toString() {

            return "EmpiricalCurveResult{" +
                    "type=" + type +
                    ", curveKey=" + curveKey +
                    ", curve=" + curve +
                    ", element=" + element +
                    ", percent=" + percent +
                    ", error=" + error +
                    ", num=" + num +
                    ", dem=" + dem +
                    ", sigma=" + sigma +
                    ", stddivmean=" + stddivmean +
                    ", irMean=" + irMean +
                    ", nSigma=" + nSigma +
                    ", percentCutoff=" + percentCutoff +
            '}';
        }

        public double getRatio() {
            return num / dem;
        }

        /**
         * Evaluates the curve at num/dem, the ratio of the stored means, without IR correction, so
         * it can differ from percent, which was taken at the corrected IR mean; curve must be set.
         */
        public double getPercent() {
            PolynomialFunction function = new PolynomialFunction(curve.getCoefficients());
            return function.value(getRatio());
        }

        public boolean isDetected(double threshold, double nSigma) {

            return isDetected(percent, error, threshold, nSigma);
        }

        /**
         * Both limits must hold: a percent of 0.05 with an error of 0.01 and nSigma 3 passes 0.05
         * >= 0.03, so it is detected at a threshold of 0.02 but not at 0.1.
         */
        public static boolean isDetected(double percent, double error, double threshold, double nSigma) {

            return (percent >= nSigma * error) && percent >= threshold;
        }

        public static class ElementNameComparator implements Comparator<EmpiricalCurveResult> {
            @Override
            public int compare(EmpiricalCurveResult o1, EmpiricalCurveResult o2) {
                return o1.element.symbol.toUpperCase().compareTo(o2.element.symbol.toUpperCase());
            }
        }

        public static class ConcentrationElementComparator implements Comparator<EmpiricalCurveResult> {
            public int compare(EmpiricalCurveResult o1, EmpiricalCurveResult o2) {
                // NaN and infinite percents sort after all finite ones and tie with each other;
                // finite percents sort from highest to lowest.
                boolean o1Invalid = Double.isNaN(o1.percent) || Double.isInfinite(o1.percent);
                boolean o2Invalid = Double.isNaN(o2.percent) || Double.isInfinite(o2.percent);
                if (o1Invalid || o2Invalid)
                    return Boolean.compare(o1Invalid, o2Invalid);

                return Double.compare(o2.percent, o1.percent);
            }
        }

        public static class AtomicNumberElementComparator implements Comparator<EmpiricalCurveResult> {
            public int compare(EmpiricalCurveResult o1, EmpiricalCurveResult o2) {
                // Ascending atomic number.
                return o1.element.atomicNumber - o2.element.atomicNumber;
            }
        }

        public static class CustomOrderComparator implements Comparator<EmpiricalCurveResult> {

            private List<AtomicElement> mCustomAtomicOrder;

            public CustomOrderComparator(List<AtomicElement> customAtomicOrder) {

                mCustomAtomicOrder = customAtomicOrder;
            }

            @Override
            public int compare(EmpiricalCurveResult o1, EmpiricalCurveResult o2) {
                // A value of -1 marks an element absent from the custom list, so such results sort
                // before listed ones; listed results follow their positions in the list.
                int aVal = -1;
                int bVal = -1;

                for (int i = 0; i < mCustomAtomicOrder.size(); i++) {

                    String atomicElementSymbol = mCustomAtomicOrder.get(i).symbol;

                    if (o1.element.symbol.equals(atomicElementSymbol)) {

                        aVal = i;
                    }
                    else if (o2.element.symbol.equals(atomicElementSymbol)) {

                        bVal = i;
                    }

                    if (aVal > -1 && bVal > -1) {

                        break;
                    }
                }

                return aVal - bVal;
            }
        }
    }

    public static class CurveResultSet {

        private final ArrayList<EmpiricalCurveResult> mResults;

        public CurveResultSet() {
            mResults = new ArrayList<EmpiricalCurveResult>(30);
        }

        public void addResult(EmpiricalCurveResult result) {
            // Elements are compared by reference, so a result counts as a duplicate only when it
            // holds the same AtomicElement object.
            if (getResult(result.element) == null) {
                mResults.add(result);
            } else {
                throw new RuntimeException("contains result for: " + result.element);
            }
        }

        public EmpiricalCurveResult getResult(AtomicElement element) {
            for (EmpiricalCurveResult result : mResults) {
                if (result.element == element) {
                    return result;
                }
            }
            return null;
        }

        /**
         * Returns the backing list itself, in insertion order, not a copy.
         */
        public Collection<? extends EmpiricalCurveResult> getAll() {
            return mResults;
        }
    }

}
