/*
 * Collects spectrum shots and measures a line intensity per shot for wavelength regions, caching
 * the values by region (bounds plus intensity method). Repeated calls therefore evaluate only
 * shots added since the last call, then apply a MathArrays.Function to all cached values of that
 * region. mShots is the lock for both the shot list and the sorted result cache, and each spectrum
 * is locked while it is measured. clearShots empties both, because cached values are indexed by
 * shot position.
 */
package com.jalradex.common.calculation;

import com.devsmart.ObjectPool;
import com.google.common.collect.ComparisonChain;
import com.jalradex.common.algorithms.IntensityValue;
import com.jalradex.common.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.math3.util.MathArrays;
import org.apache.commons.math3.util.ResizableDoubleArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IRAnalysis {

    private static Logger logger = LoggerFactory.getLogger(IRAnalysis.class);

    /**
     * Static, so one value is shared by every instance; this class only stores and returns it.
     */
    private static double sWLOffset = 0;

    public static double getWLOffset() {
        return sWLOffset;
    }

    public static void setWLOffset(double wlOffset) {
        sWLOffset = wlOffset;
    }

    /**
     * Lookup key for a region. Equality needs exactly equal bounds (Double.compare) and equal
     * methods. Ordering sorts by the method's hashCode, then min, then max, and mResults is kept
     * in this order for binary search.
     */
    private static class RegionKey implements Comparable<RegionKey> {
        double mMin;
        double mMax;
        IntensityValue mCalcMethod;

        @Override
        public boolean equals(final Object obj) {
            boolean retval = false;

            if (obj instanceof RegionKey) {
                RegionKey o = (RegionKey) obj;
                retval = Double.compare(mMin, o.mMin) == 0 &&
                        Double.compare(mMax, o.mMax) == 0 &&
                        mCalcMethod.equals(o.mCalcMethod);
            }

            return retval;
        }

        @Override
        public int hashCode() {
            return (int) (Double.doubleToLongBits(mMin) ^ Double.doubleToLongBits(mMax) ^ mCalcMethod.hashCode());
        }

        @Override
        public int compareTo(final RegionKey o) {
            return ComparisonChain.start()
                    .compare(mCalcMethod.hashCode(), o.mCalcMethod.hashCode())
                    .compare(mMin, o.mMin)
                    .compare(mMax, o.mMax)
                    .result();
        }

        @Override
        public String toString() {
            return String.format("[%g - %g] %s", mMin, mMax, mCalcMethod);
        }
    }

    /**
     * A region key plus the per-shot intensities, where element i belongs to shot i. It copies the
     * key's fields because the key it was built from goes back to the pool.
     */
    private class RegionResult extends RegionKey {
        ResizableDoubleArray mResults = new ResizableDoubleArray(100);

        public RegionResult(RegionKey key) {
            mMin = key.mMin;
            mMax = key.mMax;
            mCalcMethod = key.mCalcMethod;
        }
    }

    /**
     * Keys are borrowed for each lookup and released in calculate's finally block, so each
     * calculate call reuses a pooled key instead of allocating one.
     */
    private ObjectPool<RegionKey> mRegionKeyPool = new ObjectPool<>(10, new ObjectPool.PooledCreator<RegionKey>() {
        @Override
        public RegionKey create() {
            return new RegionKey();
        }
    });
    private final ArrayList<Spectrum> mShots = new ArrayList<>(100);
    private ArrayList<RegionResult> mResults = new ArrayList<>(50);

    public void addShot(Spectrum shot) {
        synchronized (mShots) {
            mShots.add(shot);
        }
    }

    public int getNumShots() {
        synchronized (mShots) {
            return mShots.size();
        }
    }

    public void clearShots() {
        synchronized (mShots) {
            mShots.clear();
            mResults.clear();
        }
    }

    public void addShots(Collection<? extends Spectrum> shots) {
        synchronized (mShots) {
            mShots.addAll(shots);
        }
    }


    /**
     * Evaluates every shot added so far.
     */
    public double calculate(double min, double max, IntensityValue peakValueFunction, MathArrays.Function function) {
        int numShots;
        synchronized (mShots) {
            numShots = mShots.size();
        }
        return calculate(numShots, min, max, peakValueFunction, function);
    }


    /**
     * numShots must not exceed the number of added shots. Returns 0.0 when function is null,
     * though the cache is still filled.
     */
    public double calculate(int numShots, double min, double max, IntensityValue peakValueFunction, MathArrays.Function function) {
        double retval = 0.0;


        RegionKey key = mRegionKeyPool.borrow();
        key.mMin = min;
        key.mMax = max;
        key.mCalcMethod = peakValueFunction;

        try {
            RegionResult resultSet;
            // mResults is searched and grown under the same lock that clearShots holds.
            synchronized (mShots) {
                // When the key is absent, binarySearch returns −(insertion point) − 1, so −index −
                // 1 recovers the slot that keeps the list sorted; for example, −3 inserts at 2.
                int index = Collections.binarySearch(mResults, key);

                if (index >= 0) {
                    resultSet = mResults.get(index);
                } else {
                    resultSet = new RegionResult(key);
                    mResults.add(- index - 1, resultSet);
                }
            }

            // only shots not yet evaluated for this region are computed
            for (int i = resultSet.mResults.getNumElements(); i < numShots; ++i) {

                Spectrum spectrum;
                synchronized (mShots) {
                    spectrum = mShots.get(i);
                }

                // Holding the spectrum's monitor keeps other code that locks the same spectrum
                // from running during the measurement.
                synchronized (spectrum) {
                    double peakValue = 0;
                    try {
                        // The region is given as bounds but measured by centre and width: min 400
                        // and max 410 give mid 405 and width 10.
                        double width = max - min;
                        double mid = min + (width / 2);
                        peakValue = resultSet.mCalcMethod.getIntensityOfLine(spectrum, mid, width);
                        // NaN results and runtime exceptions are stored as 0.0, so the shot still
                        // fills its slot and is not evaluated again.
                        if (Double.isNaN(peakValue)) {
                            logger.warn("intensity value is NaN for {}-{}", min, max);
                            peakValue = 0.0;
                        }
                    } catch (RuntimeException e) {
                        logger.warn("runtime exception", e);
                        peakValue = 0.0;
                    }

                    // i begins at the current element count, so each value is appended in shot
                    // order.
                    resultSet.mResults.setElement(i, peakValue);
                }
            }

            if (function != null) {
                retval = resultSet.mResults.compute(function);
            }
        } finally {
            mRegionKeyPool.release(key);
        }


        return retval;
    }

}
