/*
 * Checks wavelength calibration pieces. A CalibrationPoint compares a shifted live spectrum with a
 * golden line near 300 and reports the shift, the offset and the match quality. The peak-center
 * finder needs a fit window inside its slice, and NmToPixConverter builds a nm-to-pixel polynomial
 * from a pixel-to-nm one.
 */
package com.jalradex.common.calculation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalradex.common.SyntheticSpectra;
import com.jalradex.common.algorithms.CalculationException;
import com.jalradex.common.algorithms.MaxPeakCenterFinder;
import com.jalradex.common.utils.DoubleArraySlice;

import org.apache.commons.lang3.Range;
import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.junit.jupiter.api.Test;

class WLCalibrationTest {

    @Test
    void calibrationPointFindsTheShiftOfTheLiveSpectrum() throws Exception {
        UnivariateFunction golden = SyntheticSpectra.lines(10, 0, 1000, 300.0);
        UnivariateFunction live = SyntheticSpectra.lines(10, 0, 1000, 300.1);
        WLCalibration2.CalibrationPoint point = new WLCalibration2.CalibrationPoint(Range.between(299.4, 300.6), 0.5, golden, 0.9);
        point.setSGFilter(true, true);

        // The live line sits 0.1 above the golden one, so calculate returns +0.1, the offset is
        // its negation, and the match quality at that offset is 1.
        assertEquals(0.1, point.calculate(live), 0.005);
        assertEquals(-0.1, point.getOffset(), 0.005);
        assertEquals(1.0, point.getHQIAtOffset(), 0.001);
        assertEquals(300.0, point.getCalibrationPoint(), 1e-9);
    }

    @Test
    void theScanReachesMaxSearchOnBothSides() throws Exception {
        UnivariateFunction golden = SyntheticSpectra.lines(10, 0, 1000, 300.0);
        WLCalibration2.CalibrationPoint point = new WLCalibration2.CalibrationPoint(Range.between(299.4, 300.6), 0.5, golden, 0.9);
        // Shifts of -0.45 and +0.45 lie just inside the 0.5 passed to the constructor, so the scan
        // must reach close to both ends.
        for (double shift : new double[]{-0.45, 0.45}) {
            assertEquals(shift, point.calculate(SyntheticSpectra.lines(10, 0, 1000, 300.0 + shift)), 0.005);
        }
    }

    @Test
    void peakCenterNeedsTheFitWindowInsideTheData() throws Exception {
        double[] data = {0, 1, 3, 4, 3, 1, 0};
        // In the slice the peak value 4 has equal neighbours (3 and 3), so the fitted center falls
        // exactly on index 2.
        assertEquals(2.0, MaxPeakCenterFinder.findCenterOfBiggestPeak(new DoubleArraySlice(data, 1, 5)), 1e-6);
        // A slice this short leaves no room for the fit window, so a CalculationException is
        // thrown.
        assertThrows(CalculationException.class,
                () -> MaxPeakCenterFinder.findCenterOfBiggestPeak(new DoubleArraySlice(data, 3, 4)));
    }

    @Test
    void nmToPixInvertsPixToNm() {
        PolynomialFunction pixToNm = new PolynomialFunction(new double[]{200, 0.1, 1e-6});
        PolynomialFunction nmToPix = NmToPixConverter.convertToNmToPix(pixToNm, 18);
        // Converting pixel 1000 to nm and back lands on 1018, so the second argument, 18, shifts
        // the returned pixel by that amount.
        assertEquals(1018.0, nmToPix.value(pixToNm.value(1000)), 0.01);
    }
}
