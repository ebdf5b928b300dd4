/*
 * Stand-in for the devsmart-core utility class com.devsmart.DoubleArrayAllocator, which no registry
 * serves in a fitting version. Written from this tree's callers only.
 */
package com.devsmart;

import java.util.ArrayList;

public class DoubleArrayAllocator {

    private final long mMaxPooledDoubles;
    private final ArrayList<double[]> mFree = new ArrayList<>();
    private long mPooledDoubles;

    public DoubleArrayAllocator(long maxPooledDoubles) {
        mMaxPooledDoubles = maxPooledDoubles;
    }

    /**
     * An array of length n, reused from the freed ones when one of that length is pooled. Its
     * contents may be stale: callers clear what they need cleared.
     */
    public synchronized double[] alloc(int n) {
        for (int i = mFree.size() - 1; i >= 0; i--) {
            if (mFree.get(i).length == n) {
                mPooledDoubles -= n;
                return mFree.remove(i);
            }
        }
        return new double[n];
    }

    /**
     * Pools the array while the pool holds fewer than maxPooledDoubles values.
     */
    public synchronized void free(double[] array) {
        if (array != null && mPooledDoubles < mMaxPooledDoubles) {
            mFree.add(array);
            mPooledDoubles += array.length;
        }
    }
}
