/*
 * Checks validation of hardware settings. XYZStageParams uses -1 to mark an absent axis and fills
 * start locations, while AcquisitionSessionConfig checks pulse periods, averaging and raster
 * locations. Its copy constructor must produce a copy that can be changed without touching the
 * source.
 */
package com.jalradex.common.ngl.hardware;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class HardwareConfigTest {

    @Test
    void stageValidationMarksAbsentAxesAndAcceptsTwoAxes() {
        XYZStageParams params = new XYZStageParams();
        params.homeLocation = new int[]{0, 0, -1};
        params.validate();
        // The absent third axis stays -1. The other two axes get the start location 170, 130.
        assertArrayEquals(new int[]{170, 130, -1}, params.startLocation);

        XYZStageParams twoAxes = new XYZStageParams();
        twoAxes.homeLocation = new int[]{-1, 0};
        twoAxes.startLocation = new int[]{170, 130};
        twoAxes.validate();
        // An axis missing in the home location is also marked -1 in the start location.
        assertArrayEquals(new int[]{-1, 130}, twoAxes.startLocation);

        XYZStageParams noY = new XYZStageParams();
        noY.homeLocation = new int[]{0, -1, 0};
        // A stage without a Y axis is rejected, and so is a home location with a single axis.
        assertThrows(RuntimeException.class, noY::validate);
        noY.homeLocation = new int[]{0};
        assertThrows(IllegalStateException.class, noY::validate);
    }

    @Test
    void sessionConfigChecksPeriodsAndLocations() {
        AcquisitionSessionConfig config = new AcquisitionSessionConfig(new FPGAVersion(20 << 6), new XYZStageParams(), null);
        config.mDataPulsePeriod = AcquisitionSessionConfig.PERIOD_50HZ;
        config.mNumDataPerLocation = 1;
        config.mNumCleaningPerLocation = 1;
        config.mNumLocations = 2;
        config.mRasterStepSize = 5;
        config.mNumShotAvgFPGA = 4;
        config.mSampleDetectionLocation = new int[]{0, 0};
        config.mRasterStartLocation = new int[]{10, 0, 0};
        config.mRasterEndLocation = new int[]{20, 0, 0};
        config.mParkLocation = new int[]{0, 0};
        assertEquals(true, config.isValid());

        AcquisitionSessionConfig copy = new AcquisitionSessionConfig(config);
        copy.mNumShotAvgFPGA = 3;
        // The averaging count of 4 is accepted here, and 3 is not.
        assertEquals(false, copy.isValid());
        copy = new AcquisitionSessionConfig(config);
        // The copy's raster start is changed in place, and the source stays valid afterwards, so
        // the copy must own its location arrays.
        copy.mRasterStartLocation[0] = 30;
        assertEquals(false, copy.isValid());
        copy = new AcquisitionSessionConfig(config);
        copy.mNumDataPerLocation = 2;
        // With two data shots per location, a cleaning period just below PERIOD_50HZ makes the
        // config invalid.
        copy.mCleaningPulsePeriod = AcquisitionSessionConfig.PERIOD_50HZ - 1;
        assertEquals(false, copy.isValid());
        assertEquals(true, config.isValid());

        // With this other FPGAVersion value the cleaning period starts at PERIOD_50HZ, and a 50 Hz
        // data period is rejected.
        AcquisitionSessionConfig slow = new AcquisitionSessionConfig(new FPGAVersion(15 << 6), new XYZStageParams(), null);
        assertEquals(AcquisitionSessionConfig.PERIOD_50HZ, slow.mCleaningPulsePeriod);
        slow.mDataPulsePeriod = AcquisitionSessionConfig.PERIOD_50HZ;
        assertEquals(false, slow.isValid());
    }
}
