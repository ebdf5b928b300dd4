/*
 * Checks Savitzky-Golay filtering on polynomials sampled every 0.1: smoothing keeps a cubic
 * exactly, and the first and second derivative filters give the slope of a line and the curvature
 * of a parabola. It also checks which window, degree and derivative arguments are rejected when
 * coefficients are built.
 */
package com.jalradex.common.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SGolayFilterTest {

    @Test
    void smoothingKeepsAPolynomialAndTheDerivativeOfALineIsItsSlope() {
        double[] cubic = new double[40];
        double[] line = new double[40];
        double[] parabola = new double[40];
        for (int i = 0; i < cubic.length; i++) {
            double x = i * 0.1;
            cubic[i] = 1 - 2 * x + 0.5 * x * x * x;
            line[i] = 2 * x + 1;
            parabola[i] = 1.5 * x * x;
        }
        // filter works in place, so the unfiltered values are kept for comparison.
        double[] expected = cubic.clone();

        SGolayFilter.createFilter(7, 3, 0, 0.1).filter(cubic);
        // The last argument is the sample spacing. Derivatives come out per unit x: d(2x+1)/dx = 2
        // and d2(1.5x^2)/dx2 = 3.
        SGolayFilter.createFilter(5, 2, 1, 0.1).filter(line);
        SGolayFilter.createFilter(5, 2, 2, 0.1).filter(parabola);

        // Only indices 3 to 36 have a full window of 7 around them, and this range also covers the
        // 5-wide filters.
        for (int i = 3; i < 37; i++) {
            assertEquals(expected[i], cubic[i], 1e-9);
            assertEquals(2.0, line[i], 1e-9);
            assertEquals(3.0, parabola[i], 1e-9);
        }
        // Edge samples without a full window are set to 0 rather than left as they were.
        assertEquals(0.0, cubic[0]);
        assertEquals(0.0, line[39]);
    }

    @Test
    void coefficientArgumentsAreChecked() {
        IllegalArgumentException windowNotAboveDegree =
                assertThrows(IllegalArgumentException.class, () -> SGolayFilter.getSGCoefficents(3, 3, 0));
        assertEquals("windowSize must be > degree", windowNotAboveDegree.getMessage());
        // An even window (4) is rejected, and so is the case of window 5 with degree 1.
        assertThrows(IllegalArgumentException.class, () -> SGolayFilter.getSGCoefficents(4, 2, 0));
        assertThrows(IllegalArgumentException.class, () -> SGolayFilter.getSGCoefficents(5, 1, 0));
        // One coefficient per window sample.
        assertEquals(3, SGolayFilter.getSGCoefficents(3, 2, 1).length);
    }
}
