package com.jalradex.common.ngl.hardware;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class HardwareConfigTest {

    @Test
    void stageValidationMarksAbsentAxesAndAcceptsTwoAxes() {
        XYZStageParams params = new XYZStageParams();
        params.homeLocation = new int[]{0, 0, -1};
        params.validate();
        assertArrayEquals(new int[]{170, 130, -1}, params.startLocation);

        XYZStageParams twoAxes = new XYZStageParams();
        twoAxes.homeLocation = new int[]{-1, 0};
        twoAxes.startLocation = new int[]{170, 130};
        twoAxes.validate();
        assertArrayEquals(new int[]{-1, 130}, twoAxes.startLocation);

        XYZStageParams noY = new XYZStageParams();
        noY.homeLocation = new int[]{0, -1, 0};
        assertThrows(RuntimeException.class, noY::validate);
        noY.homeLocation = new int[]{0};
        assertThrows(IllegalStateException.class, noY::validate);
    }
}
