/*
 * Holds the settings and the per-run state of a sample-detection retry loop. The non-transient
 * fields are settings: attempt limit, intensity threshold, light brightness and the save-images
 * flag. The transient fields track one run. setIntensity and incrementNumAttempts advance a run,
 * and isSampleDetected and moreAttemptsRemain test it. reset clears the run state but leaves the
 * settings and the stopwatch as they are.
 */
package com.jalradex.common.ngl.hardware;

import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.List;

public class SampleDetectionData {
    private int mMaxAttempts;
    private int mIntensityThreshold;
    private int mSpotlightBrightness;
    private int mFloodlightBrightness;
    private boolean mSaveImages;

    /**
     * transient keeps these run-state fields out of Java serialization and out of Gson's default
     * field mapping, so only the settings above are persisted.
     */
    private transient int mNumAttempts;
    private transient List<String> mSavedImagePaths = new ArrayList<>();
    private transient int mIntensity;
    private transient Stopwatch mStopwatch;

    public int getNumAttempts() {
        return mNumAttempts;
    }

    public int getMaxAttempts() {
        return mMaxAttempts;
    }

    public void setMaxAttempts(int maxAttempts) {
        mMaxAttempts = maxAttempts;
    }

    public int getIntensityThreshold() {
        return mIntensityThreshold;
    }

    public void setIntensityThreshold(int threshold) {
        mIntensityThreshold = threshold;
    }

    /**
     * Detection counts as enabled only for a positive threshold, so zero or any negative value
     * turns it off.
     */
    public boolean isEnabled() {
        return mIntensityThreshold > 0;
    }

    public void incrementNumAttempts() {
        ++mNumAttempts;
    }

    /**
     * With mMaxAttempts 3 this is true after 0, 1 and 2 increments and false after the third,
     * because 3 < 3 fails; a limit of 0 allows no attempts.
     */
    public boolean moreAttemptsRemain() {
        return mNumAttempts < mMaxAttempts;
    }

    public boolean isSaveImagesEnabled() {
        return mSaveImages;
    }

    public void setSaveImagesEnabled(boolean enabled) {
        mSaveImages = enabled;
    }

    /**
     * Returns the live list, not a copy, so reset empties the list that earlier callers still
     * hold.
     */
    public List<String> getSavedImagePathList() {
        return mSavedImagePaths;
    }

    public void addSavedImagePath(String imagePath) {
        mSavedImagePaths.add(imagePath);
    }

    public int getIntensity() {
        return mIntensity;
    }

    public void setIntensity(int intensity) {
        mIntensity = intensity;
    }

    /**
     * The comparison is inclusive: threshold 100 and intensity 100 count as detected. With
     * threshold 0, the intensity of 0 left by reset already passes.
     */
    public boolean isSampleDetected() {
        return mIntensity >= mIntensityThreshold;
    }

    /**
     * Settings and the stopwatch are not touched, so elapsed time survives a reset.
     */
    public void reset() {
        mNumAttempts = 0;
        mSavedImagePaths.clear();
        mIntensity = 0;
    }

    public int getSpotlightBrightness() {
        return mSpotlightBrightness;
    }

    public void setSpotlightBrightness(int percentBrightness) {
        mSpotlightBrightness = percentBrightness;
    }

    public int getFloodlightBrightness() {
        return mFloodlightBrightness;
    }

    public void setFloodlightBrightness(int percentBrightness) {
        mFloodlightBrightness = percentBrightness;
    }

    /**
     * Each call replaces any earlier stopwatch with a newly started one.
     */
    public void startStopwatch() {
        mStopwatch = Stopwatch.createStarted();
    }

    public void stopStopwatch() {
        if (mStopwatch != null) {
            mStopwatch.stop();
        }
    }

    /**
     * Returns "--" until startStopwatch has run; before stopStopwatch it reports the time elapsed
     * so far.
     */
    public String getElapseTime() {
        return mStopwatch != null ? mStopwatch.toString() : "--";
    }
}
