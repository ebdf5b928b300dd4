/*
 * Checks three small helpers: dark-pixel subtraction, an element-wise mean of arrays, and a median
 * filter that counts values above a level within its last window.
 */
package com.jalradex.common.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalradex.common.algorithms.DarkPixSubtract;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SmallHelpersTest {

    @Test
    void darkPixSubtractRemovesTheMeanOfPixelsFiveToFourteen() {
        double[] pixels = new double[20];
        // Pixels 5 to 14 are 10, so their mean, 10, is what gets subtracted.
        Arrays.fill(pixels, 5, 15, 10);
        pixels[19] = 50;
        DarkPixSubtract.doDarkPixSubtract(pixels, 19);
        assertEquals(-10.0, pixels[0]);
        assertEquals(0.0, pixels[14]);
        // Pixel 19, the index passed as the second argument, keeps its 50.
        assertEquals(50.0, pixels[19]);
    }

    @Test
    void vectorMeanAveragesElementWise() {
        VectorMean mean = new VectorMean(2);
        mean.addValue(new double[]{1, 10});
        // The offset 1 skips the first element, so {3, 20} is added, and the means are (1+3)/2 = 2
        // and (10+20)/2 = 15.
        mean.addValue(new double[]{0, 3, 20}, 1);
        assertArrayEquals(new double[]{2, 15}, mean.getMean());
        // An array of the wrong length is rejected.
        assertThrows(IllegalArgumentException.class, () -> mean.addValue(new double[3]));
        mean.clear();
        mean.addValue(new double[]{4, 4});
        assertArrayEquals(new double[]{4, 4}, mean.getMean());
    }

    @Test
    void medianFilterCountsOnlyTheLastWindow() {
        MedianFilter filter = new MedianFilter(3);
        filter.add(5);
        filter.add(1);
        assertEquals(false, filter.isFull());
        filter.add(7);
        filter.add(2);
        assertEquals(true, filter.isFull());
        // After 5, 1, 7, 2 only the last three, 1, 7 and 2, count: one is above 4 and three are
        // above 0.
        assertEquals(1, filter.countNumValuesGreater(4));
        assertEquals(3, filter.countNumValuesGreater(0));
        filter.clear();
        assertEquals(0, filter.countNumValuesGreater(0));
    }
}
