/*
 * Keeps a running element-wise mean of fixed-length vectors, updated in place by each addValue;
 * getMean returns the internal array itself, so the result changes with later adds and with clear.
 */
package com.jalradex.common.math;

import java.util.Arrays;

public final class VectorMean
{
    private final double[] mVector;
    private int mN;

    public VectorMean(int vectorSize) {
        mVector = new double[vectorSize];
        mN = 0;
    }

    public void addValue(double[] vector, int offset) {
        mN++;
        final int size = mVector.length;
        for (int i = 0; i < size; i++) {
            // Running mean with no stored sum: after 2 and then 4, an element goes to 2, then to
            // (1*2 + 4)/2 = 3.
            mVector[i] = ((mN - 1) * mVector[i] + vector[offset + i]) / mN;
        }
    }

    public void addValue(double[] vector) {
        if(vector.length != mVector.length) {
            throw new IllegalArgumentException("vector sizes must match");
        }
        addValue(vector, 0);
    }

    public double[] getMean() {
        return mVector;
    }

    public void clear() {
        Arrays.fill(mVector, 0);
        mN = 0;
    }
}
