/*
 * Checks that each intensity-value algorithm, once configured from a string map, measures the line
 * at 250 with width 1.0 on synthetic spectra sampled every 0.01 from 240 to 260. It also checks
 * that the simple baseline averages the window on both a raw and a piecewise pixel spectrum.
 */
package com.jalradex.common.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalradex.common.SyntheticSpectra;
import com.jalradex.common.data.SpectrometerCalibration;
import com.jalradex.common.spectrum.PiecewiseSpectrum;
import com.jalradex.common.spectrum.RawDataSpectrum;
import com.jalradex.common.spectrum.Spectrum;

import java.util.Map;

import org.junit.jupiter.api.Test;

class IntensityValueTest {

    /**
     * Every area assertion allows 1% of this area, so small changes in edge handling or
     * integration rules still pass.
     */
    private static final double AREA = SyntheticSpectra.lineArea(1000);
    private static final RawDataSpectrum ON_SLOPE = SyntheticSpectra.raw(SyntheticSpectra.lines(100, 0.5, 1000, 250.0), 240, 260, 0.01);
    private static final RawDataSpectrum ON_ZERO = SyntheticSpectra.raw(SyntheticSpectra.lines(0, 0, 1000, 250.0), 240, 260, 0.01);

    /**
     * Configuration must come first: the algorithms read their settings in configure, and
     * measuring before that would use whatever state they were built with.
     */
    private static double measure(IntensityValue value, Spectrum spectrum, Map<String, String> config) {
        value.configure(config);
        return value.getIntensityOfLine(spectrum, 250.0, 1.0);
    }

    @Test
    void eachIntensityValueGivesTheAreaItDescribes() {
        assertEquals(AREA, measure(new SimpleIntensityValue(), ON_SLOPE, Map.of()), 0.01 * AREA);
        assertEquals(AREA, measure(new SGolayBaseLine(), ON_SLOPE, Map.of("sgolay_easy", "[5,2,0]")), 0.01 * AREA);
        assertEquals(AREA, measure(new SGolayIntensity(), ON_ZERO, Map.of("sgolay_easy", "[5,2,0]")), 0.01 * AREA);
        // the default filter is a first derivative, whose absolute area is twice the line's height
        assertEquals(2000.0, measure(new SGolayIntensity(), ON_ZERO, Map.of("sampleRate", "60")), 100.0);
        // The trapezoid rule is exact for a straight line, so four steps give the integral x^2 + x
        // from 0 to 2, which is 4 + 2 = 6, to 1e-12.
        assertEquals(6.0, new TrapezoideIntegrator(4).integrate(x -> 2 * x + 1, 0, 2), 1e-12);
    }

    @Test
    void simpleBaseLineAveragesTheWindow() {
        // The mean of 100 + 0.5x over any window centered on 250 is 100 + 125 = 225, so the window
        // width does not change the result.
        assertEquals(225.0, measure(new SimpleBaseLine(), SyntheticSpectra.raw(x -> 100 + 0.5 * x, 240, 260, 0.01), null), 0.01);

        SpectrometerCalibration cal = SyntheticSpectra.calibration(200, 0.05);
        Spectrum pixels = SyntheticSpectra.pixelSpectrum(x -> 100 + 2 * x, cal);
        PiecewiseSpectrum piecewise = new PiecewiseSpectrum(new Spectrum[]{pixels}, null);
        // The same rule on pixel data: 100 + 2 * 250 = 600 at the window center, whether the
        // samples are raw or wrapped in a piecewise spectrum with no second argument.
        assertEquals(600.0, measure(new SimpleBaseLine(), piecewise, null), 1e-6);
    }
}
