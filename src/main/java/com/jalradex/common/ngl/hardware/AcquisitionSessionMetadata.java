/*
 * Mutable holder for four argon and laser readings, set through public fields and printed by
 * toString under the same field names.
 */
package com.jalradex.common.ngl.hardware;

import com.google.common.base.MoreObjects;

public final class AcquisitionSessionMetadata
{
    public boolean mArgonEnabled;
    public float mArgonPSI;
    public float mMaxLaserTemp;
    public int mMaxLaserPumpTime;

    @Override public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("mArgonEnabled", mArgonEnabled)
            .add("mArgonPSI", mArgonPSI)
            .add("mMaxLaserTemp", mMaxLaserTemp)
            .add("mMaxLaserPumpTime", mMaxLaserPumpTime)
            .toString();
    }
}
