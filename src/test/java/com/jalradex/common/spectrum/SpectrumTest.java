/*
 * Exercises the Spectrum implementations against one synthetic line function, LINE. The spectra
 * under test are a raw-data spectrum sampled on a grid, a pixel spectrum built from a calibration,
 * an NGL pixel spectrum whose data is replaced through setData, and a piecewise spectrum stitched
 * from two raw pieces. Each test reads intensities through getIntensityFunction, through
 * getIntensity over a window or through the spline function. It compares them with LINE or with
 * the stored pixels, then checks the valid range and the count of pixel locations.
 */
package com.jalradex.common.spectrum;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalradex.common.SyntheticSpectra;
import com.jalradex.common.data.SpectrometerCalibration;

import java.util.Arrays;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.junit.jupiter.api.Test;

class SpectrumTest {

    /**
     * Shared by all tests as the reference curve that each spectrum is built from and compared to.
     */
    private static final UnivariateFunction LINE = SyntheticSpectra.lines(100, 0.5, 1000, 250.0);

    @Test
    void rawDataSpectrumInterpolatesItsPointsInsideItsRange() {
        // The 1001 locations expected below fit 240 to 260 in 0.02 steps: 20 / 0.02 = 1000
        // intervals plus the closing end.
        RawDataSpectrum spectrum = SyntheticSpectra.raw(LINE, 240, 260, 0.02);
        assertEquals(LINE.value(250.0), spectrum.getIntensityFunction().value(250.0), 1e-9);
        // 245.01 falls between the samples at 245.00 and 245.02, so this reading is interpolated
        // and gets a looser 0.01 tolerance.
        assertEquals(LINE.value(245.01), spectrum.getIntensity(245, 246).value(245.01), 0.01);
        // 261 lies past the 260 end of the samples, and the function is expected to return exactly
        // 0 there rather than extrapolate.
        assertEquals(0.0, spectrum.getIntensityFunction().value(261));
        assertEquals(240.0, spectrum.getValidRange().getMinimum());
        assertEquals(1001, spectrum.getPixelLocations().length);
    }

    @Test
    void pixelSpectrumSkipsTheBlindPixels() {
        SpectrometerCalibration cal = SyntheticSpectra.calibration(200, 0.05);
        PixelSpectrum spectrum = SyntheticSpectra.pixelSpectrum(LINE, cal);
        double at1000 = cal.pixToNm.value(1000);
        // Buffer index 1018 holds calibration pixel 1000, so the pixel buffer starts with 18
        // entries ahead of the calibrated pixels.
        assertEquals(spectrum.pixels[1018], spectrum.getIntensityFunction().value(at1000), 1e-9);
        assertEquals(LINE.value(250.0), spectrum.getIntensity(249.5, 250.5).value(250.0), 1e-9);
        assertEquals(LINE.value(250.0), spectrum.getSplineIntensityFunction().value(250.0), 1e-9);
        // The range ends at calibration pixel 2047, which matches the 2048 calibrated locations
        // counted next; the 18 leading buffer entries add no locations.
        assertEquals(cal.pixToNm.value(2047), spectrum.getValidRange().getMaximum());
        assertEquals(2048, spectrum.getPixelLocations().length);

        // the blind pixels are dark, and the low end of the range reads the light alone
        Arrays.fill(spectrum.pixels, 0, 18, 0);
        // The 1e-6 tolerance at 200.025 only holds if the zeroed entries 0 to 17 stay out of the
        // low-end window 200.0 to 200.2.
        assertEquals(LINE.value(200.025), spectrum.getIntensity(200.0, 200.2).value(200.025), 1e-6);
    }

    @Test
    void nglPixelSpectrumFollowsNewPixelData() {
        SpectrometerCalibration cal = SyntheticSpectra.calibration(200, 0.05);
        // One calibration and the range 200 to 300 nm; setData supplies the pixels before the
        // first reading.
        NGLPixelSpectrum spectrum = new NGLPixelSpectrum(new SpectrometerCalibration[]{cal}, new double[]{200, 300});
        spectrum.setData(new double[][]{SyntheticSpectra.pixels(LINE, cal)});
        assertEquals(LINE.value(250.0), spectrum.getIntensityFunction().value(250.0), 1e-9);
        assertEquals(0.0, spectrum.getIntensityFunction().value(350.0));

        UnivariateFunction doubled = x -> 2 * LINE.value(x);
        spectrum.setData(new double[][]{SyntheticSpectra.pixels(doubled, cal)});
        // The second setData, with twice the signal, must double the reading at 250 nm, so no
        // intensity from the first data may linger.
        assertEquals(2 * LINE.value(250.0), spectrum.getIntensityFunction().value(250.0), 1e-9);
        // Every location must lie inside the 200 to 300 nm range given to the constructor.
        for (double x : spectrum.getPixelLocations()) {
            assertEquals(true, x >= 200 && x <= 300);
        }
    }

    @Test
    void piecewiseSpectrumListsEachPixelOnceAndReadsTheRightPiece() {
        RawDataSpectrum low = SyntheticSpectra.raw(x -> 1, 0, 10, 1);
        RawDataSpectrum high = SyntheticSpectra.raw(x -> 2, 5, 15, 1);
        PiecewiseSpectrum spectrum = new PiecewiseSpectrum(new Spectrum[]{low, high}, null);

        // The knots put the switch at 10, where the low piece ends, so low serves 0 to 10 and high
        // only 10 to 15, although the pieces overlap from 5.
        assertArrayEquals(new double[]{0, 10, 15}, spectrum.getKnots());
        double[] expected = new double[16];
        Arrays.setAll(expected, i -> i);
        // Sixteen locations 0 to 15: the 22 raw points of the two pieces minus the 6 they share, 5
        // to 10, so each location appears once.
        assertArrayEquals(expected, spectrum.getPixelLocations());
        assertEquals(1.0, spectrum.getIntensityFunction().value(7), 1e-9);
        assertEquals(2.0, spectrum.getIntensityFunction().value(12), 1e-9);
        // 14 lies past knot 10, so the high piece is the one returned.
        assertEquals(high, spectrum.getSpectrumForWavelengh(14));
    }

    @Test
    void piecewiseSpectrumLeavesGapsEmpty() {
        RawDataSpectrum low = SyntheticSpectra.raw(x -> 1, 0, 10, 1);
        RawDataSpectrum high = SyntheticSpectra.raw(x -> 2, 20, 30, 1);
        PiecewiseSpectrum spectrum = new PiecewiseSpectrum(new Spectrum[]{low, high}, null);

        // With a gap from 10 to 20, both inner ends become knots and no piece covers 10 to 20, so
        // the reading at 15 is exactly 0.
        assertArrayEquals(new double[]{0, 10, 20, 30}, spectrum.getKnots());
        assertEquals(0.0, spectrum.getIntensityFunction().value(15));
        // A window that starts in the gap still reaches the high piece: 22 lies in it and reads 2.
        assertEquals(2.0, spectrum.getIntensity(15, 25).value(22), 1e-9);
        assertEquals(21, spectrum.getPixelLocations().length);
    }
}
