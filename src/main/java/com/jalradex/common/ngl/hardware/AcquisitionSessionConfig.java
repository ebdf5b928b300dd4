/*
 * Holds the settings for one acquisition run as public mutable fields, fills in FPGA-dependent
 * defaults at construction, and checks the whole set in isValid. A config is built from an FPGA
 * version, stage defaults and sample-detection data, or copied from another config; callers then
 * assign fields directly before validating. isValid walks a fixed, ordered list of named
 * predicates and stops at the first failure, logging its name and message. The FPGA version sets
 * the minimum data and cleaning pulse periods, both when the cleaning period is defaulted and when
 * the periods are checked.
 */
package com.jalradex.common.ngl.hardware;

import com.google.common.collect.ImmutableList;
import com.jalradex.common.constants.AnalysisMode;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AcquisitionSessionConfig
{
    public enum PreBurnType {
        PRE_BURN_TYPE_OFF,
        PRE_BURN_TYPE_SHORT,
        PRE_BURN_TYPE_LONG
    }

    /**
     * Logger named by the simple class name; only isValid writes to it, at error level.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AcquisitionSessionConfig.class.getSimpleName());

    /**
     * Minimum pulse periods used by the constructor default and by the period checks: 20 when the
     * FPGA supports 50 Hz for that pulse type, 100 otherwise. The total pulse period check needs
     * at least 2 * 20 = 40.
     */
    public static final int PERIOD_50HZ = 20;
    public static final int PERIOD_10HZ = 100;

    /**
     * Must be non-null when the first constructor runs, since that constructor calls
     * has50HzCleaning on it; the copy constructor shares the same instance.
     */
    public final FPGAVersion mFPGAVersion;

    /**
     * Shared, not copied, by the copy constructor; toString reads three values from it, so it must
     * be non-null when toString is called.
     */
    public final SampleDetectionData mSampleDetectionData;

    public boolean mSampleDetectionOnly;
    /**
     * Set true by the first constructor; every other boolean flag starts false.
     */
    public boolean mAutoHomeStage;

    public boolean mUseArgon;
    public boolean mUseGating;
    public boolean mIsAutoRepeat;
    public boolean mIsTestSeries;
    public boolean mIsFirstTestInSeries;
    public boolean mIsLastTestInSeries;


    /**
     * Timing and count fields start at 0. isValid requires the preflush and both integration
     * values to be >= 0 and the pulse periods to reach the FPGA minimums; the two per-location
     * counts are bounded only through the total pulse period check.
     */
    public int mArgonPreflush;
    public int mIntegrationDelay;
    public int mIntegrationPeriod;
    public int mDataPulsePeriod;
    public int mNumDataPerLocation;
    public int mCleaningPulsePeriod;
    public int mNumCleaningPerLocation;
    public int mNumShotAvgFPGA = 0;         // 0 means no average

    /*
        0 = No auto abort
        Between [1-10]: low (most sensitive) - high (least sensitive), This value is elements in the array space,
        very spiky spectrum may increase abort count
        Count of running average above 145
     */
    public int mAbortNoiseThreshold;

    /*
        0 = No autoabort
        Between [1-30]: lowest(most sensitive) - highest (least sensitive)
     */
    public int mAbortPeakCountThreshold;

    /*
        0 = Turn off pump autoturn off
        Between [1,20] fastest/shortest() (most sensitive) - slowest/longest (least sensitive)
     */
    public int mPumpTimeCountThreshold;

    /*
        0 = Turn off pump autoturn off
        Between [1 - 65]
        Laser head temperature, in Celsius
        default value 65 degree, do not recomment to set below 20
     */
    public float mPumpTimeTempThreshold;

    /*
        Number of times the temperature threshold is reached before the pump turns off,
        Only effective when mPumpTimeTempThreshold > 0
     */
    public int mPumpTimeExceedCount;

    /*
       number of shots to wait after temp exceed threshold to start counting
       Only effective when mPumpTimeTempThreshold > 0
     */
    public int mPumpTimeWindow;

    /**
     * Each array must be non-null with 2 or 3 entries to pass isValid, and the copy constructor
     * needs all four to be non-null. Only index 0 of the raster start and end arrays is compared,
     * and start must be <= end.
     */
    public int[] mSampleDetectionLocation;
    public int[] mRasterStartLocation;
    public int[] mRasterEndLocation;
    public int[] mParkLocation;

    /**
     * isValid needs mNumLocations >= 1, and a step size > 0 only when there is more than one
     * location; with a single location the total pulse period check is skipped as well.
     */
    public int mRasterStepSize;
    public int mNumLocations;

    /**
     * Neither is checked by isValid or printed by toString, and both stay null unless assigned.
     */
    public AnalysisMode mAnalysisMode;
    public PreBurnType mPreBurnType;

    // Keep track of warmup cycles
    public int mWarmUpPumpTime;
    /**
     * Warm-up values are copied by the copy constructor but are neither validated by isValid nor
     * printed by toString.
     */
    public int mWarmUpPulsesPerCycle;
    public int mWarmUpPulsePeriod;
    public float mWarmUpTempThreshold;
    public int mWarmUpCycleTime;
    public int mWarmUpTotalTime;

    /**
     * Fields not set here keep Java defaults, so a fresh config fails isValid (its data pulse
     * period of 0 is below either minimum) until callers assign periods, counts and locations.
     */
    public AcquisitionSessionConfig(FPGAVersion fpgaVersion, XYZStageParams xyzDefaults,SampleDetectionData sampleDetectionData) {
        mFPGAVersion = fpgaVersion;
        mSampleDetectionData = sampleDetectionData;
        mAutoHomeStage = true;

        // Defaults the cleaning period to the FPGA minimum: 20 with 50 Hz cleaning and 100
        // without.
        if (mFPGAVersion.has50HzCleaning())
            mCleaningPulsePeriod = PERIOD_50HZ;
        else
            mCleaningPulsePeriod = PERIOD_10HZ;

        // A non-null stage default replaces the FPGA-derived value, and isValid still applies the
        // FPGA minimum to the result.
        if (xyzDefaults.cleaningPulsePeriod != null)
            mCleaningPulsePeriod = xyzDefaults.cleaningPulsePeriod;
    }

    /**
     * Copies every field; the FPGA version and sample-detection data are shared references, while
     * the four location arrays are copied, so editing one config's locations does not affect the
     * other.
     */
    public AcquisitionSessionConfig(AcquisitionSessionConfig asc) {
        this.mFPGAVersion = asc.mFPGAVersion;
        this.mSampleDetectionData = asc.mSampleDetectionData;
        this.mSampleDetectionOnly = asc.mSampleDetectionOnly;
        this.mAutoHomeStage = asc.mAutoHomeStage;
        this.mUseArgon = asc.mUseArgon;
        this.mUseGating = asc.mUseGating;
        this.mIsAutoRepeat = asc.mIsAutoRepeat;
        this.mIsTestSeries = asc.mIsTestSeries;
        this.mIsFirstTestInSeries = asc.mIsFirstTestInSeries;
        this.mIsLastTestInSeries = asc.mIsLastTestInSeries;
        this.mArgonPreflush = asc.mArgonPreflush;
        this.mIntegrationDelay = asc.mIntegrationDelay;
        this.mIntegrationPeriod = asc.mIntegrationPeriod;
        this.mDataPulsePeriod = asc.mDataPulsePeriod;
        this.mNumDataPerLocation = asc.mNumDataPerLocation;
        this.mCleaningPulsePeriod = asc.mCleaningPulsePeriod;
        this.mNumCleaningPerLocation = asc.mNumCleaningPerLocation;
        this.mNumShotAvgFPGA = asc.mNumShotAvgFPGA;
        this.mAbortNoiseThreshold = asc.mAbortNoiseThreshold;
        this.mAbortPeakCountThreshold = asc.mAbortPeakCountThreshold;
        this.mPumpTimeCountThreshold = asc.mPumpTimeCountThreshold;
        this.mPumpTimeExceedCount = asc.mPumpTimeExceedCount;
        this.mPumpTimeWindow = asc.mPumpTimeWindow;
        this.mPumpTimeTempThreshold = asc.mPumpTimeTempThreshold;
        // Arrays.copyOf reads the source length, so a null location array in asc throws
        // NullPointerException here.
        this.mSampleDetectionLocation = Arrays.copyOf(asc.mSampleDetectionLocation, asc.mSampleDetectionLocation.length);
        this.mRasterStartLocation = Arrays.copyOf(asc.mRasterStartLocation, asc.mRasterStartLocation.length);
        this.mRasterEndLocation = Arrays.copyOf(asc.mRasterEndLocation, asc.mRasterEndLocation.length);
        this.mParkLocation = Arrays.copyOf(asc.mParkLocation, asc.mParkLocation.length);
        this.mRasterStepSize = asc.mRasterStepSize;
        this.mNumLocations = asc.mNumLocations;
        this.mAnalysisMode = asc.mAnalysisMode;
        this.mPreBurnType = asc.mPreBurnType;
        this.mWarmUpPumpTime = asc.mWarmUpPumpTime;
        this.mWarmUpPulsesPerCycle = asc.mWarmUpPulsesPerCycle;
        this.mWarmUpPulsePeriod = asc.mWarmUpPulsePeriod;
        this.mWarmUpTempThreshold = asc.mWarmUpTempThreshold;
        this.mWarmUpCycleTime = asc.mWarmUpCycleTime;
        this.mWarmUpTotalTime = asc.mWarmUpTotalTime;
    }

    public void setSampleDetectionOnly(boolean sampleDetectionOnly) {
        mSampleDetectionOnly = sampleDetectionOnly;
    }

    public void setAutoHomeStage(boolean autoHomeStage) {
        mAutoHomeStage = autoHomeStage;
    }

    /**
     * Single-method interfaces that let each check and its message be written as a lambda over the
     * config.
     */
    private interface ConfigCheck {
        boolean test(AcquisitionSessionConfig asc);
    }

    private interface ConfigCheckMessage {
        String getMessage(AcquisitionSessionConfig asc);
    }

    /**
     * Pairs a check name for the log with its predicate and an optional message builder; a null
     * message means only the name is logged.
     */
    private static class Validator {
        String mName;
        ConfigCheck mPredicate;
        ConfigCheckMessage mMessage;

        Validator(String name, ConfigCheck predicate, ConfigCheckMessage message) {
            mName = name;
            mPredicate = predicate;
            mMessage = message;
        }

        Validator(String name, ConfigCheck predicate) {
            this(name, predicate, null);
        }
    }

    /**
     * Order matters because isValid stops at the first failure. The FPGA null check comes before
     * every check that calls methods on mFPGAVersion, and the raster start and end validity checks
     * come before the one that reads index 0 of both arrays.
     */
    private static List<Validator> CHECKS = ImmutableList.of(
            new Validator(
                    "FPGA Version",
                    asc -> asc.mFPGAVersion != null,
                    asc -> "mFPGAVersion is null"),
            new Validator(
                "Data pulse period",
                asc -> asc.mDataPulsePeriod >= (asc.mFPGAVersion.has50HzData() ? PERIOD_50HZ : PERIOD_10HZ),
                asc -> String.format("mDataPulsePeriod (%d) must be >= %d", asc.mDataPulsePeriod, asc.mFPGAVersion.has50HzData() ? PERIOD_50HZ : PERIOD_10HZ)),
            new Validator(
                "Cleaning pulse period",
                asc -> asc.mCleaningPulsePeriod >= (asc.mFPGAVersion.has50HzCleaning() ? PERIOD_50HZ : PERIOD_10HZ),
                asc -> String.format("mCleaningPulsePeriod (%d) must be >= %d", asc.mCleaningPulsePeriod, asc.mFPGAVersion.has50HzCleaning() ? PERIOD_50HZ : PERIOD_10HZ)
            ),
            new Validator(
                "Total laser pulse period",
                asc -> asc.mNumLocations == 1 || asc.getTotalPulsePeriod() >= 2.0f*PERIOD_50HZ,
                asc -> String.format("mNumLocations (%d) must = 1 or Total Pulse Period (%s) must be >= 40)", asc.mNumLocations, asc.getTotalPulsePeriod())
            ),
            new Validator(
                "FPGA Averages",
                asc -> asc.isFPGAAvgValid(),
                asc -> "Invalid FPGA average"
            ),
            new Validator(
                "Argon Preflush",
                asc -> asc.mArgonPreflush >=0,
                asc -> String.format("mArgonPreflush (%d) must be >= 0", asc.mArgonPreflush)
            ),
            new Validator(
                "Integration Delay",
                asc -> asc.mIntegrationDelay >= 0,
                asc -> String.format("mIntegrationDelay (%d) must be >= 0", asc.mIntegrationDelay)
            ),
            new Validator(
                "Integration Period",
                asc -> asc.mIntegrationPeriod >= 0,
                asc -> String.format("mIntegrationPeriod (%d) must be >= 0", asc.mIntegrationPeriod)
            ),
            new Validator(
                "Abort Noise Threshold",
                asc -> asc.mAbortNoiseThreshold >= 0,
                asc -> String.format("mAbortNoiseThreshold (%d) must be >= 0", asc.mAbortNoiseThreshold)
            ),
            new Validator(
                "Abort Peak Count Threshold",
                asc -> asc.mAbortPeakCountThreshold >= 0,
                asc -> String.format("mAbortPeakCountThreshold (%d) must be >= 0", asc.mAbortPeakCountThreshold)
            ),
            new Validator(
                "Pump Time Count Threshold",
                asc -> asc.mPumpTimeCountThreshold >= 0,
                asc -> String.format("mPumpTimeCountThreshold (%d) must be >= 0", asc.mPumpTimeCountThreshold)
            ),
            new Validator(
                "Pump Time Temp Threshold",
                asc -> asc.mPumpTimeTempThreshold >= 0,
                asc -> String.format("mPumpTimeTempThreshold (%s) must be >= 0", asc.mPumpTimeTempThreshold)
            ),
            new Validator(
                "Pump Time Exceed Count",
                asc -> asc.mPumpTimeExceedCount >= 0,
                asc -> String.format("mPumpTimeExceedCount (%d) must be >= 0", asc.mPumpTimeExceedCount)
            ),
            new Validator(
                "Pump Time Window",
                asc -> asc.mPumpTimeWindow >= 0,
                asc -> String.format("mPumpTimeWindow (%d) must be >= 0", asc.mPumpTimeWindow)
            ),
            new Validator(
                "Sample Detection Location",
                asc -> isLocationValid(asc.mSampleDetectionLocation),
                asc -> String.format("mSampleDetectionLocation (%s) is invalid", Arrays.toString(asc.mSampleDetectionLocation))
            ),
            new Validator(
                "Raster Start Location",
                asc -> isLocationValid(asc.mRasterStartLocation),
                asc -> String.format("mRasterStartLocation (%s) is invalid", Arrays.toString(asc.mRasterStartLocation))
            ),
            new Validator(
                "Raster End Location",
                asc -> isLocationValid(asc.mRasterEndLocation),
                asc -> String.format("mRasterEndLocation (%s) is invalid", Arrays.toString(asc.mRasterEndLocation))
            ),
            new Validator(
                "Raster Location",
                asc -> asc.mRasterStartLocation[0] <= asc.mRasterEndLocation[0],
                asc -> String.format("mRasterStartLocation (%d) must be <= mRasterEndLocation (%d)",
                    asc.mRasterStartLocation[0], asc.mRasterEndLocation[0]
                )
            ),
            new Validator(
                "Park Location",
                asc -> isLocationValid(asc.mParkLocation),
                asc -> String.format("mParkLocation (%s) is invalid", Arrays.toString(asc.mParkLocation))
            ),
            new Validator(
                "Num Raster Locations",
                asc -> asc.mNumLocations >= 1,
                asc -> String.format("mNumLocations (%d) must be >= 1", asc.mNumLocations)
            ),
            new Validator(
                "Raster Step Size",
                asc -> asc.mNumLocations <= 1 || asc.mRasterStepSize > 0,
                asc -> String.format("mNumLocations (%d) must be <= 1 or mRasterStepSize must be > 0",
                    asc.mNumLocations, asc.mRasterStepSize
                )
            )
    );

    /**
     * Returns true only when every check passes. On the first failing check it logs the name, then
     * the message if one is present, and returns false without running the remaining checks.
     */
    public boolean isValid() {
        for (Validator validator : CHECKS) {
            if (!validator.mPredicate.test(this)) {
                LOGGER.error("{} check FAILED", validator.mName);
                if (validator.mMessage != null) {
                    LOGGER.error("{}", validator.mMessage.getMessage(this));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Sums the data and cleaning time per location in int arithmetic, then widens the result to
     * float. For example, 2 data shots at 20 plus 1 cleaning shot at 20 gives 60, which passes the
     * >= 40 rule applied when there is more than one location.
     */
    private float getTotalPulsePeriod() {
        return mDataPulsePeriod * mNumDataPerLocation + mCleaningPulsePeriod * mNumCleaningPerLocation;
    }

    /**
     * With a data period of 20 or less, the accepted values are 0 and the powers of two from 1 to
     * 128, so 16 passes while 3 or 256 fails. Above 20, any value passes, including negatives.
     */
    private boolean isFPGAAvgValid() {
        if (mDataPulsePeriod <= PERIOD_50HZ) {
            return  mNumShotAvgFPGA == 0 ||
                    mNumShotAvgFPGA == 1 ||
                    mNumShotAvgFPGA == 2 ||
                    mNumShotAvgFPGA == 4 ||
                    mNumShotAvgFPGA == 8 ||
                    mNumShotAvgFPGA == 16 ||
                    mNumShotAvgFPGA == 32 ||
                    mNumShotAvgFPGA == 64 ||
                    mNumShotAvgFPGA == 128;
        } else {
            // FPGA averaging is only checked for 50Hz data shots
            return true;
        }
    }

    /**
     * Checks only that the array is non-null and has 2 or 3 entries; the coordinate values
     * themselves are not range-checked.
     */
    private static boolean isLocationValid(int[] location) {
        return (location != null && (location.length == 2 || location.length == 3));
    }

    /**
     * Prints only some fields: the argon flag, test-series flags, analysis mode, pre-burn type and
     * warm-up values are left out, and mSampleDetectionData must be non-null.
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("AcquisitionSessionConfig{");
        sb.append("mFPGAVersion=").append(mFPGAVersion);
        sb.append(", mUseGating=").append(mUseGating);
        sb.append(", mAbortNoiseThreshold=").append(mAbortNoiseThreshold);
        sb.append(", mAbortPeakCountThreshold=").append(mAbortPeakCountThreshold);
        sb.append(", mPumpTimeCountThreshold=").append(mPumpTimeCountThreshold);
        sb.append(", mPumpTimeTempThreshold=").append(mPumpTimeTempThreshold);
        sb.append(", mPumpTimeExceedCount=").append(mPumpTimeExceedCount);
        sb.append(", mPumpTimeWindow=").append(mPumpTimeWindow);
        sb.append(", mArgonPreflush=").append(mArgonPreflush);
        sb.append(", mIntegrationDelay=").append(mIntegrationDelay);
        sb.append(", mIntegrationPeriod=").append(mIntegrationPeriod);
        sb.append(", mDataPulsePeriod=").append(mDataPulsePeriod);
        sb.append(", mNumDataPerLocation=").append(mNumDataPerLocation);
        sb.append(", mCleaningPulsePeriod=").append(mCleaningPulsePeriod);
        sb.append(", mNumCleaningPerLocation=").append(mNumCleaningPerLocation);
        sb.append(", mNumShotAvgFPGA=").append(mNumShotAvgFPGA);
        sb.append(", mSampleDetectionLocation=").append(Arrays.toString(mSampleDetectionLocation));
        sb.append(", mRasterStartLocation=").append(Arrays.toString(mRasterStartLocation));
        sb.append(", mRasterEndLocation=").append(Arrays.toString(mRasterEndLocation));
        sb.append(", mParkLocation=").append(Arrays.toString(mParkLocation));
        sb.append(", mRasterStepSize=").append(mRasterStepSize);
        sb.append(", mNumLocations=").append(mNumLocations);
        sb.append(", SampleDetection: IntensityThreshold=").append(mSampleDetectionData.getIntensityThreshold());
        sb.append(", SampleDetection: SpotlightBrightness=").append(mSampleDetectionData.getSpotlightBrightness());
        sb.append(", SampleDetection: FloodlightBrightness=").append(mSampleDetectionData.getFloodlightBrightness());
        sb.append('}');
        return sb.toString();
    }
}
