/*
 * A plain mutable record of an instrument's identity, versions, argon level and capability flags;
 * mTriggerLocked starts at -1.
 */
package com.jalradex.common.data;

public class Instrument {
    public String mId;
    public String mVersion;
    public int mVersionCode;
    public int mWlCalibrationNeededCode;
    public float mArgonPSILevel;
    public boolean mSupports50HzData = false;
    public boolean mSupports50HzCleaning = false;
    public boolean mLaserCoolingOn = false;
    public int mTriggerLocked = -1;
}
