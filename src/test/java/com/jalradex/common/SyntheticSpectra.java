package com.jalradex.common;

import com.jalradex.common.data.SpectrometerCalibration;
import com.jalradex.common.spectrum.PixelSpectrum;
import com.jalradex.common.spectrum.RawDataSpectrum;
import com.jalradex.ngdata.Region;

import org.apache.commons.lang3.Range;
import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;

/**
 * Test data: Gaussian lines on a sloping baseline, sampled as raw data or as detector pixels.
 */
public final class SyntheticSpectra {

    public static final double SIGMA = 0.08;

    /** Intensity a + b * x plus a Gaussian of the given height at each centre. */
    public static UnivariateFunction lines(double a, double b, double height, double... centres) {
        return x -> {
            double y = a + b * x;
            for (double c : centres) {
                y += height * Math.exp(-0.5 * (x - c) * (x - c) / (SIGMA * SIGMA));
            }
            return y;
        };
    }

    /** Area of one Gaussian line of the given height. */
    public static double lineArea(double height) {
        return height * SIGMA * Math.sqrt(2 * Math.PI);
    }

    public static RawDataSpectrum raw(UnivariateFunction f, double min, double max, double step) {
        int n = (int) Math.round((max - min) / step) + 1;
        double[][] data = new double[2][n];
        for (int i = 0; i < n; i++) {
            data[0][i] = min + i * step;
            data[1][i] = f.value(data[0][i]);
        }
        return new RawDataSpectrum(data);
    }

    /**
     * Lines of height 1000 on the baseline 200 + 0.5 x from 185 nm to max, with a faint ripple as a
     * detector gives it, so the peak finder has small crossings to rank the lines against.
     */
    public static RawDataSpectrum rippled(double max, double... centres) {
        UnivariateFunction lines = lines(200, 0.5, 1000, centres);
        return raw(x -> lines.value(x) + 0.5 * Math.sin(x * 37.0) * Math.sin(x * 11.0), 185, max, 0.01);
    }

    /** A window of the given class around centre, 1 nm wide, smoothing only for the SGolay classes. */
    public static Region region(String name, double centre, Region.RegionClass regionClass, double factor) {
        Region region = new Region();
        region.setName(name);
        region.setWaveLengthRange(Range.between(centre - 0.5, centre + 0.5));
        region.setRegionClass(regionClass);
        region.setFactor(factor);
        if (regionClass == Region.RegionClass.SGOLAY_BASELINE || regionClass == Region.RegionClass.SGOLAY_INTENSITY) {
            region.setCoefficients(new double[]{5, 2, 0});
        }
        return region;
    }

    public static SpectrometerCalibration calibration(double... pixToNm) {
        SpectrometerCalibration calibration = new SpectrometerCalibration();
        calibration.pixToNm = new PolynomialFunction(pixToNm);
        return calibration;
    }

    /** 2066 pixels, 18 blind ones first: pixel i lies at pixToNm(i - 18). */
    public static double[] pixels(UnivariateFunction f, SpectrometerCalibration calibration) {
        double[] pixels = new double[2066];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = f.value(calibration.pixToNm.value(i - 18));
        }
        return pixels;
    }

    public static PixelSpectrum pixelSpectrum(UnivariateFunction f, SpectrometerCalibration calibration) {
        PixelSpectrum spectrum = new PixelSpectrum();
        spectrum.calibration = calibration;
        spectrum.pixels = pixels(f, calibration);
        return spectrum;
    }

    private SyntheticSpectra() {
    }
}
