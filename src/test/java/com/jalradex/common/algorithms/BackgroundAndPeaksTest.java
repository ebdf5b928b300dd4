/*
 * Runs the background model, background removal, normalization and peak finder on synthetic
 * spectra. These have five lines of height 1000 at LINES on a baseline of 200 + 0.5x from 185 to
 * 590 nm. A final test feeds the peak finder a hand-built tail to check that its search stays
 * within its samples.
 */
package com.jalradex.common.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalradex.common.SyntheticSpectra;
import com.jalradex.common.model.Peak;
import com.jalradex.common.spectrum.RawDataSpectrum;
import com.jalradex.common.spectrum.Spectrum;

import java.util.List;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.junit.jupiter.api.Test;

class BackgroundAndPeaksTest {

    private static final double[] LINES = {238.20, 259.94, 302.06, 371.99, 404.58};

    @Test
    void backgroundRemovalTakesAwayTheSlopeAndNormalizationScalesToOne() {
        RawDataSpectrum spectrum = SyntheticSpectra.rippled(590, LINES);
        PolynomialSplineFunction baseline = new QuantialBackgroundModel(5.0, 1.0, 30.0, 30.0).getModelBaseline(spectrum);
        // At 330 nm the true baseline is 200 + 165 = 365, and the model must come within 2.
        assertEquals(200 + 0.5 * 330, baseline.value(330), 2);

        RawDataSpectrum removed = new SpectrumBackgroundRemoval().doBackgroundRemoval(spectrum, baseline);
        // After the baseline is subtracted, the line keeps its height of 1000. The line-free
        // points at 330 nm and at the first sample, 185 nm, fall to about 0.
        assertEquals(1000, removed.getIntensityFunction().value(302.06), 3);
        assertEquals(0, removed.getIntensityFunction().value(330), 2);
        assertEquals(0, removed.getIntensityFunction().value(185), 2);

        RawDataSpectrum normalized = new SpectrumNormalization().normalize(removed);
        assertEquals(1.0, normalized.getIntensityFunction().value(302.06), 0.01);
        // Normalization rescales intensities but keeps the same number of x values.
        assertEquals(removed.getPixelLocations().length, normalized.getPixelLocations().length);
    }

    @Test
    void findPeaksFindsTheLines() {
        List<Peak> peaks = new SpectrumPeakFinding3().findPeaks(SyntheticSpectra.rippled(590, LINES));
        // One peak per line is expected, in ascending wavelength, each within 0.02 nm of its
        // centre.
        assertEquals(LINES.length, peaks.size());
        for (int i = 0; i < LINES.length; i++) {
            assertEquals(LINES[i], peaks.get(i).getWavelength(), 0.02);
        }
    }

    @Test
    void findPeaksStaysInsideItsSamplesAtTheWindowEnd() {
        // The 365-615 nm window's last samples zigzag, so the search for the derivative's minimum
        // runs into the window's last sample.
        final double[] tail = {0, 0, 1, 2, 1, 2, 3};
        // Only the intensity function is overridden; the two data points just set the range from
        // 185 to 650 nm.
        Spectrum spectrum = new RawDataSpectrum(new double[][]{{185, 650}, {0, 0}}) {
            @Override
            public UnivariateFunction getIntensityFunction() {
                return x -> {
                    // Maps x onto a 1/30 nm grid from 365 nm. The seven tail values land just
                    // below 615 nm (7493 / 30 ≈ 249.77), and everything else reads 0.
                    int i = (int) Math.round((x - 365) * 30) - 7493;
                    return i >= 0 && i < tail.length && x < 615 ? tail[i] : 0;
                };
            }
        };
        // No peak should be reported, and the search must not read past the tail.
        assertEquals(0, new SpectrumPeakFinding3().findPeaks(spectrum).size());
    }
}
