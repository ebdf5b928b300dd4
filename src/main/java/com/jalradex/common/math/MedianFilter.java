/*
 * Keeps the last windowSize ints in a ring buffer and counts how many held values exceed a
 * threshold; add writes at mHead, and once the buffer is full it also advances mTail past the
 * oldest value.
 */
package com.jalradex.common.math;

public final class MedianFilter
{
    private final int[] mInput;
    private int mHead;
    private int mTail;
    private int mSize;
    public MedianFilter(int windowSize) {
        mInput = new int[windowSize];
        clear();
    }

    public boolean isFull() {
        return mSize >= mInput.length;
    }

    public void add(int value) {
        // With window 3, adding 1, 2, 3, 4 leaves 2, 3, 4, read in order from mTail.
        if(mSize == mInput.length) {
            mTail = (mTail + 1) % mInput.length;
        } else {
            mSize++;
        }
        mInput[mHead] = value;
        mHead = (mHead + 1) % mInput.length;
    }

    public int countNumValuesGreater(int value) {
        int retval = 0;
        for (int i = 0; i < mSize; i++) {
            int index = (mTail + i) % mInput.length;
            retval += (mInput[index] > value ? 1 : 0);
        }
        return retval;
    }

    public void clear() {
        mTail = 0;
        mHead = 0;
        mSize = 0;
    }
}
