/*
 * Holds fixed sizes for spectrometer data: spectrometer count, pixel buffer length and dark pixel
 * count.
 */
package com.jalradex.common.constants;

public class SpectraConstants {

    public static final int NUM_SPECTROMETERS = 4;
    public static final int PIXEL_BUFFER_SIZE = 2066;
    public static final int NUM_DARK_PIXELS = 18;
}
