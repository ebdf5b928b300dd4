/*
 * Stage positions and scan and calibration settings, held as public mutable fields with defaults.
 * Each position is an int array indexed by AXIS, with X=0, Y=1 and Z=2. validate requires every
 * location array to have 2 or 3 entries and the home Y to be non-negative. A negative home X or Z
 * is treated as an absent axis: validate writes -1 into that axis of every other location array,
 * and skips arrays too short to have it.
 */
package com.jalradex.common.ngl.hardware;

import com.google.common.base.Preconditions;

public class XYZStageParams {
    /**
     * getValue is the index of the axis inside every position array.
     */
    public enum AXIS{
        X(0),
        Y(1),
        Z(2);
        private final int mValue;

        AXIS(int value) {
            mValue = value;
        }
        public int getValue() {
            return mValue;
        }
    }

    public int[] homeLocation = new int[] {0,0,0};
    public int[] spotlightFocusLocation = new int[]{170,130,100};
    public int[] startLocation = new int[]{170,130,100};
    public int[] endLocation = new int[] {210,150,100};
    public int[] wlCalibrationSpotlightFocusLocation = new int[]{130,360,100};

    public int[] wlCalibrationLocation = new int[]{130,360,100};
    public int[] wlCalibrationEnd = new int[]{230,380,100};
    public int wlNumLocations = 15;

    public int wlNumShots = 2;

    public Integer wlArgonPreflush = 0;
    public Integer wlIntergrationDelay = 0;
    public Integer wlIntergrationPeriod;
    public Boolean wlUseGating = true;
    public Integer wlDataPulsePeriod;
    public Integer wlNumShotAvgFPGA;
    public int[] maxTravel = new int[] {450, 450, 300};
    public int rasterStepSize = 20;
    public int wlRasterStepSize = 5;
    public float brightness = .05f;
    public Integer cleaningPulsePeriod;

    /**
     * checkState throws IllegalStateException for any length other than 2 or 3; a null array fails
     * earlier with NullPointerException.
     */
    private static void validateLength(final int [] array){
        Preconditions.checkState((array.length == 2 || array.length == 3));
    }
    /**
     * Ignores indices past the end, so a 2-entry array simply has no Z to overwrite.
     */
    private static void setIfPresent(final int[] array, final int idx, final int value){

        if (idx < array.length){
            array[idx] = value;
        }
    }
    public void validate(){
        validateLength(homeLocation);
        validateLength(spotlightFocusLocation);
        validateLength(startLocation);
        validateLength(endLocation);
        validateLength(wlCalibrationSpotlightFocusLocation);
        validateLength(wlCalibrationLocation);
        validateLength(wlCalibrationEnd);
            
        //check if Y isn't present, its an error
        final int yIdx = AXIS.Y.getValue();
        // Index 1 always exists here, because every array already passed the length check above.
        if (homeLocation[yIdx] < 0){
            throw new RuntimeException("Home Location must specify Y axis");
        }

        final int xIdx = AXIS.X.getValue();
        // Example: home {-1,0,0} turns startLocation {170,130,100} into {-1,130,100}, and the same
        // happens to each other location.
        if (homeLocation[xIdx] < 0){
            setIfPresent(spotlightFocusLocation, xIdx, -1);
            setIfPresent(startLocation, xIdx, -1);
            setIfPresent(endLocation, xIdx, -1);
            setIfPresent(wlCalibrationSpotlightFocusLocation, xIdx, -1);
            setIfPresent(wlCalibrationLocation, xIdx, -1);
            setIfPresent(wlCalibrationEnd, xIdx, -1);
        }

        final int zIdx = AXIS.Z.getValue();
        // The length test comes first because home may have only X and Y; Z is propagated only
        // when home has a third, negative entry.
        if (zIdx < homeLocation.length && homeLocation[zIdx] < 0){
            setIfPresent(spotlightFocusLocation, zIdx, -1);
            setIfPresent(startLocation, zIdx, -1);
            setIfPresent(endLocation, zIdx, -1);
            setIfPresent(wlCalibrationSpotlightFocusLocation, zIdx, -1);
            setIfPresent(wlCalibrationLocation, zIdx, -1);
            setIfPresent(wlCalibrationEnd, zIdx, -1);
        }
    }
}
