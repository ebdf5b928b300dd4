/*
 * Outcomes an acquisition can report: one success code followed by ten non-success codes.
 */
package com.jalradex.common.ngl.data;

public enum AcquisitionErrorCode {
    CODE_SUCCESS,
    CODE_LASER_NOT_READY,
    CODE_LASER_OVERHEATING,
    CODE_LASER_NEEDS_WARM_UP,
    CODE_NO_SAMPLE_DETECTED,
    CODE_LOW_ARGON,
    CODE_TIMEOUT,
    CODE_ABORT,
    CODE_INVALID_CONFIG,
    CODE_AIRSHOT_AUTO_ABORT,
    CODE_WRONG_STAGE,
}
