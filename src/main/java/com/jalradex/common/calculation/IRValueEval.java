/*
 * Computes intensity-ratio statistics over a run of shots. For each shot it sums the numerator
 * regions' intensities and the positive denominator intensities, divides the two, and accumulates
 * the mean and standard deviation of the finite ratios, optionally followed by a 3-sigma outlier
 * pass. Callers set numerators, denominators, numShots and mIrAnalysis before calling calculate,
 * then read mean, stdDiv, numMean, denoMean and numOutliers. Region intensities come from
 * IRAnalysis, which is handed an accumulating MathArrays.Function that adds each region's per-shot
 * values into a per-shot sum array.
 */
package com.jalradex.common.calculation;

import com.jalradex.common.DoubleArrayAllocator;
import com.jalradex.common.Global;
import com.jalradex.common.algorithms.IntensityValue;
import com.jalradex.common.algorithms.OneIntensityValue;
import com.jalradex.common.algorithms.SGolayBaseLine;
import com.jalradex.common.algorithms.SGolayIntensity;
import com.jalradex.common.algorithms.SimpleIntensityValue;
import com.jalradex.ngdata.Region;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.util.MathArrays;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IRValueEval {

    private static final Logger LOGGER = LoggerFactory.getLogger(IRValueEval.class.getSimpleName());

    public Iterable<Region> numerators;
    public Iterable<Region> denominators;
    public int numShots;
    public IRAnalysis mIrAnalysis;

    /**
     * Adds each evaluated value into mValues at the same position relative to startIndex, and
     * returns 0 because only its side effect is used. mValues must hold at least numElements
     * entries.
     */
    private static class EbESum implements MathArrays.Function {
        public double[] mValues;
        @Override
        public double evaluate(double[] array) {
            return evaluate(array, 0, array.length);
        }
        @Override
        public double evaluate(double[] array, int startIndex, int numElements) {
            for (int i = 0; i < numElements; i++) {
                mValues[i] += array[i + startIndex];
            }
            return 0;
        }
    }
    // like EbESum, but only positive values are added
    private static class EbESumNoNegative implements MathArrays.Function {
        public double[] mValues;
        @Override
        public double evaluate(double[] array) {
            return evaluate(array, 0, array.length);
        }
        @Override
        public double evaluate(double[] array, int startIndex, int numElements) {
            for (int i = 0; i < numElements; i++) {
                if(array[i + startIndex] > 0.0) {
                    mValues[i] += array[i + startIndex];
                }
            }
            return 0;
        }
    }

    /**
     * On by default, and getPoints relies on that default.
     */
    public boolean performOutlierRejection = true;
    public final Mean mean = new Mean();
    public final StandardDeviation stdDiv = new StandardDeviation();
    /**
     * Count from the latest rejection pass, covering non-finite ratios and those beyond 3 sigma; 0
     * when rejection is off.
     */
    public int numOutliers;
    public final Mean numMean = new Mean();
    public final Mean denoMean = new Mean();


    private final EbESum mSummer = new EbESum();
    private final EbESumNoNegative mDenomSum = new EbESumNoNegative();

    /**
     * Builds the configuration for an intensity method; coefficients are added only when present
     * and factor only when non-zero.
     */
    static private Map<String, String> getRegionParams(final Region region) {
        Map<String, String> params = new HashMap<>();
        params.put("wlShift", Double.toString(region.getWlShift()));
        params.put("carbonShiftDomain", Boolean.toString(region.getCarbonShiftDomain()));
        final double[] coefficients = region.getCoefficients();
        if(coefficients != null) {
            params.put("sgolay_easy", Arrays.toString(coefficients));
        }
        if(region.getFactor() != 0.0) {
            params.put("factor", Double.toString(region.getFactor()));
        }
        return params;
    }

    /**
     * Builds a new instance for every region. IRAnalysis matches cached regions with equals on
     * this object. A region class outside the four handled ones leaves it null, so configure
     * throws a NullPointerException.
     */
    static private IntensityValue getIntensityValue(final Region region) {
        IntensityValue intensityValue = null;
        final Region.RegionClass regionClass = region.getRegionClass();
        if(regionClass == Region.RegionClass.ONE_INTENSITY_VALUE) {
            intensityValue = new OneIntensityValue();
        } else if (regionClass == Region.RegionClass.SIMPLE_INTENSITY_VALUE) {
            intensityValue = new SimpleIntensityValue();
        } else if (regionClass == Region.RegionClass.SGOLAY_BASELINE) {
            intensityValue = new SGolayBaseLine();
        } else if (regionClass == Region.RegionClass.SGOLAY_INTENSITY) {
            intensityValue = new SGolayIntensity();
        }
        intensityValue.configure(getRegionParams(region));
        return intensityValue;
    }
    /**
     * Synchronized because the accumulating functions and statistics are instance state. Only the
     * first numShots entries of the allocated arrays are cleared and used.
     */
    public synchronized void calculate() {

        numOutliers = 0;

        mean.clear();
        stdDiv.clear();
        numMean.clear();
        denoMean.clear();

        DoubleArrayAllocator arrayAllocator = Global.ALLOCATOR;
        double[] numSum = arrayAllocator.alloc(numShots);
        double[] denSum = arrayAllocator.alloc(numShots);
        Arrays.fill(numSum, 0, numShots, 0.0);
        Arrays.fill(denSum, 0, numShots, 0.0);
        try {

            // The summer must point at numSum before the IRAnalysis calls, which hand each
            // region's cached per-shot values to it.
            mSummer.mValues = numSum;
            if (numerators != null) {
                for (Region r : numerators) {
                    mIrAnalysis.calculate(
                            numShots,
                            r.getWaveLengthRange().getMinimum(),
                            r.getWaveLengthRange().getMaximum(),
                            getIntensityValue(r),
                            mSummer
                    );
                }
            }

            mDenomSum.mValues = denSum;
            if (denominators != null) {
                for (Region r : denominators) {
                    mIrAnalysis.calculate(
                            numShots,
                            r.getWaveLengthRange().getMinimum(),
                            r.getWaveLengthRange().getMaximum(),
                            getIntensityValue(r),
                            mDenomSum
                    );
                }
            }

            for (int i = 0; i < numShots; ++i) {
                // Example: numerator 120 and denominator 40 give 3. A zero denominator makes the
                // ratio infinite or NaN, and that shot is skipped.
                double ir = numSum[i] / denSum[i];
                if (!Double.isNaN(ir) && !Double.isInfinite(ir)) {
                    mean.increment(ir);
                    stdDiv.increment(ir);
                    numMean.increment(numSum[i]);
                    denoMean.increment(denSum[i]);
                }
            }

            if (performOutlierRejection) {
                doOutlierRejection(numSum, denSum);
            }

        } catch(Exception e) {
            LOGGER.error("Error in IRValueEval.calculate(): ", e);
        } finally {
            // Both arrays go back to the shared allocator on every path.
            arrayAllocator.free(numSum);
            arrayAllocator.free(denSum);
        }
    }

    /**
     * Keeps ratios within 3 sigma of the first pass's mean and standard deviation. Example: mean
     * 3.0 and sigma 0.1 keep ratios in [2.7, 3.3]; all four statistics are rebuilt from the kept
     * shots only.
     */
    private void doOutlierRejection(double[] numSum, double[] denSum) {
        numOutliers = 0;

        final double m = this.mean.getResult();
        final double sigma = this.stdDiv.getResult();
        mean.clear();
        stdDiv.clear();
        numMean.clear();
        denoMean.clear();

        for (int i=0; i < numShots; ++i) {
            final double ir = numSum[i] / denSum[i];

            // values further than 3 sigma from the mean are outliers
            if(Double.isNaN(ir) || Double.isInfinite(ir) || Math.abs(ir - m) > (3.*sigma)) {
                numOutliers++;
            } else {
                mean.increment(ir);
                stdDiv.increment(ir);
                numMean.increment(numSum[i]);
                denoMean.increment(denSum[i]);
            }
        }
    }
}
