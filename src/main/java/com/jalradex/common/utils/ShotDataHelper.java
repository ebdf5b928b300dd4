package com.jalradex.common.utils;

import com.google.gson.Gson;
import com.jalradex.common.constants.SpectraConstants;
import com.jalradex.common.data.SpectrometerCalibration;
import com.jalradex.common.spectrum.NGLPixelSpectrum;
import com.jalradex.common.spectrum.RawDataSpectrum;
import com.jalradex.common.spectrum.Spectrum;
import com.jalradex.serializer.CsvReader;
import com.jalradex.serializer.CsvRow;
import com.jalradex.serializer.CsvWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Range;
import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.util.ResizableDoubleArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * shot Data Functions: used to load/save spectrum data as CSV and JSON files
 */
public final class ShotDataHelper {

    private static final Logger logger = LoggerFactory.getLogger(ShotDataHelper.class);

    /**
     * The stream, including any gzip wrapper, is closed even when parsing throws.
     */
    public static RawDataSpectrum loadCSV(File csvFile, boolean isGzipped) throws IOException {
        InputStream in = new FileInputStream(csvFile);
        try {
            if (isGzipped) {
                in = new GZIPInputStream(in);
            }
            return loadCSV(in);
        } finally {
            in.close();
        }
    }

    /**
     * 14100 is only the starting capacity; the arrays grow for longer files.
     */
    public static RawDataSpectrum loadCSV(InputStream inputStream) throws IOException {
        int sizeGuess = 14100;
        ResizableDoubleArray x = new ResizableDoubleArray(sizeGuess);
        ResizableDoubleArray y = new ResizableDoubleArray(sizeGuess);

        RawDataSpectrum spectrum = loadCSV(inputStream, x, y);
        x.clear();
        y.clear();
        return spectrum;
    }

    /**
     * Values are appended to x and y without clearing them first, so both must be empty on entry
     * or their earlier contents end up in the spectrum. The stream is not closed here; the caller
     * owns it.
     */
    public static RawDataSpectrum loadCSV(InputStream inputStream, ResizableDoubleArray x, ResizableDoubleArray y) throws IOException {

        CsvReader reader = new CsvReader(new InputStreamReader(inputStream));

        //Skip first line, expected to be the header line
        CsvRow row;
        // The first row is dropped unparsed, so a file without a header loses its first point.
        reader.nextRow();
        while ((row = reader.nextRow()) != null) {
            // Both columns are parsed before either is added, so a bad row is skipped whole and x
            // and y always stay the same length.
            try {
                double xVal = Double.parseDouble(row.getColumn(0));
                double yVal = Double.parseDouble(row.getColumn(1));
                x.addElement(xVal);
                y.addElement(yVal);
            } catch (NumberFormatException | NullPointerException e) {
                logger.warn("CSV Line was not numbers, skipping to next line...", e);
            }
        }
        double[][] data = new double[2][];
        data[0] = x.getElements();
        data[1] = y.getElements();

        return new RawDataSpectrum(data);
    }

    /**
     * wlCals needs at least one entry per pixel buffer. Pixels are written from last to first,
     * numbered from 1 and continuing across buffers. With 2066 pixels per buffer, buffer 0 gives
     * 1..2066 and buffer 1 gives 2067..4132, and index 1 holds pixel 2065. Pixel j lies at
     * pixToNm(j - 18), past the 18 blind pixels.
     */
    public static void saveCSVRawDataFormat(NGLPixelSpectrum spectrum, File csvFile) throws IOException {

        OutputStream out = new FileOutputStream(csvFile);
        CsvWriter writer = new CsvWriter(new OutputStreamWriter(out), ',');

        String[] line = new String[3];

        line[0] = "Pixel Index";
        line[1] = "wavelength";
        line[2] = "intensity";
        writer.writeNext(line);

        double[][] pixels = spectrum.getPixelBuffers();
        SpectrometerCalibration[] wlCals = spectrum.getWlCalibrations();

        for (int i = 0; i < pixels.length; i++) {
            SpectrometerCalibration wlCalibration = wlCals[i];
            double[] spectrometerPixel = pixels[i];
            for (int j = spectrometerPixel.length - 1; j >= 0; j--) {

                line[0] = String.valueOf(spectrometerPixel.length - j + (spectrometerPixel.length * i));
                line[1] = String.valueOf(wlCalibration.pixToNm.value(j - SpectraConstants.NUM_DARK_PIXELS));
                line[2] = String.valueOf(spectrometerPixel[j]);
                writer.writeNext(line);
            }
        }
        writer.close();
        out.close();
    }

    /**
     * Samples the intensity function on an even grid from floor(min) to ceil(max) with step
     * 1/sampleRate, so it is evaluated up to one unit past each end of the valid range. For
     * example, range 200.4 to 800.6 at sampleRate 10 gives 200.0, 200.1 and so on, about 6011
     * rows. sampleRate must be positive; with a negative rate the loop never ends.
     */
    public static void saveCSV(Spectrum spectrum, OutputStream out, double sampleRate, boolean gzip, boolean isTabDelimited) throws IOException {
        if (gzip) {
            out = new GZIPOutputStream(out);
        }

        CsvWriter writer = new CsvWriter(new OutputStreamWriter(out), isTabDelimited ? '\t' : ',');

        String[] line = new String[2];

        line[0] = "wavelength";
        line[1] = "intensity";
        writer.writeNext(line);

        Range<Double> range = spectrum.getValidRange();

        double min = Math.floor(range.getMinimum());
        double max = Math.ceil(range.getMaximum());

        UnivariateFunction ivf = spectrum.getIntensityFunction();

        for (double x = min; x <= max; x += 1.0/sampleRate) {
            line[0] = String.valueOf(x);
            line[1] = String.valueOf(ivf.value(x));
            writer.writeNext(line);
        }
        writer.close();
    }

    public static void saveCSV(Spectrum spectrum, File csvFile, double sampleRate, boolean gzip, boolean isTabDelimited) throws IOException {
        OutputStream out = new FileOutputStream(csvFile);
        try {
            saveCSV(spectrum, out, sampleRate, gzip, isTabDelimited);
        } finally {
            out.close();
        }
    }

    /**
     * attempts to load a raw data or spectrum file based off the file name
     * @param file - raw data file or spectrum file
     * @return spectrum
     *
     */
    public static Spectrum loadShotFile(File file) throws IOException {
        // Matching is by exact, case-sensitive suffix, and any other name returns null. JSON read
        // failures also return null rather than throw.
        Spectrum retval = null;
        String filename = file.getName();
        if (filename.endsWith(".csv")) {
            retval = ShotDataHelper.loadCSV(file, false);
        } else if (filename.endsWith(".csv.gz")) {
            retval = ShotDataHelper.loadCSV(file, true);
        } else if (filename.endsWith("json.gz")) {
            retval = ShotDataHelper.readSpectrum(new FileInputStream(file), true);
        } else if (filename.endsWith(".json")) {
            retval = ShotDataHelper.readSpectrum(new FileInputStream(file), false);
        }
        return retval;

    }

    /**
     * load spectrum for uncompressed or gzipped .json file
     *
     * @param file .json or .json.gz pixel data spectrum file
     * @return pixel spectrum
     * @throws IOException
     */
    public static NGLPixelSpectrum readSpectrum(File file)
            throws IOException {

        NGLPixelSpectrum retval = null;

        String filename = file.getName();
        if (filename.endsWith("json.gz")) {
            retval = ShotDataHelper.readSpectrum(new FileInputStream(file), true);
        } else if (filename.endsWith(".json")) {
            retval = ShotDataHelper.readSpectrum(new FileInputStream(file), false);
        }
        return retval;
    }

    /**
     * Read and parse errors are logged and give null instead of an exception, and the stream is
     * always closed. A null encoding makes IOUtils decode with the platform default charset, the
     * same one getBytes() uses in saveSpectrum.
     */
    private static NGLPixelSpectrum readSpectrum(InputStream in, boolean compressed) throws IOException {
        NGLPixelSpectrum spectrum = null;
        try {
            if (compressed) {
                in = new GZIPInputStream(in);
            }
            final StringWriter writer = new StringWriter();
            IOUtils.copy(in, writer, (String) null);

            Gson gson = new Gson();
            spectrum = gson.fromJson(writer.toString(), NGLPixelSpectrum.class);

        } catch (Exception e) {
            logger.error("error loading spectrum: ", e);
        } finally {
            in.close();
        }
        return spectrum;
    }

    /**
     *
     * @param data spectrum object
     * @param file spectrum file
     * @param compress true if the file should be compressed (.json.gz)
     * @throws IOException
     */
    public static void saveSpectrumFile(NGLPixelSpectrum data, File file, boolean compress) throws IOException {
        // Null arguments are logged and ignored, not thrown.
        if ((data == null) || (file == null)) {
            logger.error("invalid arguments. No data or file to write");
            return;
        }

        logger.info("saving spectrum to: {}", file.getAbsolutePath());
        // saveSpectrum closes the file stream it is given.
        ShotDataHelper.saveSpectrum(data, new FileOutputStream(file), compress);

    }

    /**
     * serializes spectrum to json format. Saves data to output stream.
     *
     * @param data spectrum data
     * @param out output stream
     * @param compress true if data should be compressed (gzipped)
     * @throws IOException
     */
    public static void saveSpectrum(NGLPixelSpectrum data, OutputStream out, boolean compress) throws IOException {

        // Serialization and write errors are logged and thrown, and out is closed either way.
        if (out == null) {
            logger.error("not saving spectrum. Null output stream");
            return;
        }

        // Closing this wrapper in the finally block completes the gzip data and also closes the
        // caller's stream.
        if (compress) {
            out = new GZIPOutputStream(out);
        }

        try {
            Gson gson = new Gson();
            String dataToWrite = gson.toJson(data);
            out.write(dataToWrite.getBytes());
        } catch (Exception ex) {
            logger.error("error saving spectrum: ", ex);
            throw ex;
        } finally {
            out.close();
        }
    }
}
