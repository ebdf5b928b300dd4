/*
 * Checks that ShotDataHelper writes spectra to disk and reads them back. The cases are CSV with
 * and without gzip, a gzipped spectrum file and a raw-data CSV of pixel buffers. Each test writes
 * into a JUnit temporary folder, loads the file through loadShotFile, loadCSV or readSpectrum, and
 * compares the arrays or intensities with the spectrum it started from. One test also hands
 * saveSpectrum a stream that fails on every write.
 */
package com.jalradex.common.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalradex.common.SyntheticSpectra;
import com.jalradex.common.data.SpectrometerCalibration;
import com.jalradex.common.spectrum.NGLPixelSpectrum;
import com.jalradex.common.spectrum.PixelSpectrum;
import com.jalradex.common.spectrum.RawDataSpectrum;
import com.jalradex.common.spectrum.Spectrum;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShotDataHelperTest {

    private static final UnivariateFunction LINE = SyntheticSpectra.lines(100, 0.5, 1000, 250.0);

    /**
     * JUnit gives each test a fresh folder, so the fixed file names cannot collide between tests.
     */
    @TempDir
    File mDir;

    @Test
    void shotCsvRoundTripsPlainAndGzipped() throws Exception {
        RawDataSpectrum spectrum = SyntheticSpectra.raw(LINE, 240, 260, 0.5);
        // The gzip flag follows the .gz suffix, and loadShotFile is handed only the file, so it
        // must read both forms and return a RawDataSpectrum whose two data rows match.
        for (String name : new String[]{"shot.csv", "shot.csv.gz"}) {
            File file = new File(mDir, name);
            ShotDataHelper.saveCSV(spectrum, file, 2, name.endsWith(".gz"), false);
            RawDataSpectrum loaded = (RawDataSpectrum) ShotDataHelper.loadShotFile(file);
            assertArrayEquals(spectrum.getRawData()[0], loaded.getRawData()[0], 1e-9);
            assertArrayEquals(spectrum.getRawData()[1], loaded.getRawData()[1], 1e-9);
        }
        // shot.txt was never written and has neither saved suffix; loadShotFile is expected to
        // return null for it rather than throw.
        assertNull(ShotDataHelper.loadShotFile(new File(mDir, "shot.txt")));
    }

    @Test
    void pixelSpectrumSavedAsCsvLoadsBackThoughSampledPastItsRange() throws Exception {
        PixelSpectrum spectrum = SyntheticSpectra.pixelSpectrum(LINE, SyntheticSpectra.calibration(200, 0.05));
        File file = new File(mDir, "pixels.csv");
        ShotDataHelper.saveCSV(spectrum, file, 10, false, false);
        // The pixel spectrum comes back as plain raw data, and its reading at 270 nm must still
        // match LINE within 1e-3.
        RawDataSpectrum loaded = ShotDataHelper.loadCSV(file, false);
        assertEquals(LINE.value(270), loaded.getIntensityFunction().value(270), 1e-3);
    }

    @Test
    void loadCsvSkipsTheHeaderAndRowsThatAreNotNumbers() throws Exception {
        File file = new File(mDir, "shot.csv");
        // A header, a non-numeric row, a row missing its value and a blank line surround the valid
        // rows; only 200,1 and 202,3 may survive.
        Files.writeString(file.toPath(), "wavelength,intensity\n200,1\nx,2\n201,\n\n202,3\n");
        RawDataSpectrum loaded = ShotDataHelper.loadCSV(file, false);
        assertArrayEquals(new double[]{200, 202}, loaded.getRawData()[0]);
        assertArrayEquals(new double[]{1, 3}, loaded.getRawData()[1]);
    }

    @Test
    void spectrumFileRoundTripsAndRawPixelsAreListedLastFirst() throws Exception {
        SpectrometerCalibration cal = SyntheticSpectra.calibration(200, 0.05);
        NGLPixelSpectrum spectrum = new NGLPixelSpectrum(new SpectrometerCalibration[]{cal}, new double[]{200, 300});
        spectrum.setData(new double[][]{SyntheticSpectra.pixels(LINE, cal)});

        File json = new File(mDir, "shot.json.gz");
        ShotDataHelper.saveSpectrumFile(spectrum, json, true);
        Spectrum loaded = ShotDataHelper.loadShotFile(json);
        // The pixel buffer itself must come back unchanged, not just the interpolated intensity.
        assertArrayEquals(spectrum.getPixelBuffers()[0], ((NGLPixelSpectrum) loaded).getPixelBuffers()[0]);
        assertEquals(LINE.value(250.0), loaded.getIntensityFunction().value(250.0), 1e-9);
        assertEquals(LINE.value(250.0), ShotDataHelper.readSpectrum(json).getIntensityFunction().value(250.0), 1e-9);
        // Every write throws, so saveSpectrum must pass the IOException up to the caller instead
        // of swallowing it.
        OutputStream full = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        };
        assertThrows(IOException.class, () -> ShotDataHelper.saveSpectrum(spectrum, full, false));

        File raw = new File(mDir, "raw.csv");
        ShotDataHelper.saveCSVRawDataFormat(spectrum, raw);
        List<String> lines = Files.readAllLines(raw.toPath());
        assertEquals(2067, lines.size());
        assertEquals("\"1\",\"" + cal.pixToNm.value(2065 - 18) + "\",\"" + spectrum.getPixelBuffers()[0][2065] + "\"", lines.get(1));
    }
}
