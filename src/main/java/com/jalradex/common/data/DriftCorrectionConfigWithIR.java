/*
 * Holds a public, mutable list of drift correction values that starts empty, so callers can add
 * entries directly.
 */
package com.jalradex.common.data;

import java.util.ArrayList;
import java.util.List;

public class DriftCorrectionConfigWithIR
{
    public List<DriftCorrectionValue> driftCorrectionValues;

    public DriftCorrectionConfigWithIR()
    {
        driftCorrectionValues = new ArrayList<DriftCorrectionValue>();
    }
}
