/*
 * Holds a fixed pair of left and right thresholds of any type, taken from min and max, without
 * checking their order or whether either is null.
 */
package com.jalradex.export.actionlevel;

import java.io.Serializable;

public class ExportRange<T> implements Serializable
{
    private final T mLeftThreshold;
    private final T mRightThreshold;

    public ExportRange(final T min, final T max)
    {
        mLeftThreshold = min;
        mRightThreshold = max;
    }

    public T getRightThreshold()
    {
        return mRightThreshold;
    }

    public T getLeftThreshold()
    {
        return mLeftThreshold;
    }
}
