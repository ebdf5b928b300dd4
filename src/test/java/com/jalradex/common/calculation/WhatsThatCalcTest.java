/*
 * Checks WhatsThatCalc, which matches peaks in a spectrum against a table of emission lines and
 * reports, for each candidate element, the share of its lines found. A second test checks that a
 * line is counted once even when two peaks match it. EmissionLine parsing accepts an underscore or
 * a space between element and id.
 */
package com.jalradex.common.calculation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalradex.AtomicElement;
import com.jalradex.common.SyntheticSpectra;
import com.jalradex.common.data.EmissionLine;
import com.jalradex.common.data.LIBSLine;

import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class WhatsThatCalcTest {

    /**
     * Iron has three lines and copper two. Chromium's line is never a candidate below, so its peak
     * in the spectrum must be ignored.
     */
    private static final LIBSLine[] LINES = {
            new LIBSLine(AtomicElement.Iron, 259.94, 1.0),
            new LIBSLine(AtomicElement.Iron, 302.06, 0.8),
            new LIBSLine(AtomicElement.Iron, 371.99, 0.6),
            new LIBSLine(AtomicElement.Copper, 324.75, 1.0),
            new LIBSLine(AtomicElement.Copper, 327.40, 0.7),
            new LIBSLine(AtomicElement.Chromium, 425.43, 1.0),
    };

    @Test
    void findsTheElementWhoseLinesAreInTheSpectrum() {
        WhatsThatCalc calc = new WhatsThatCalc();
        // Peaks sit on all three iron lines and on chromium's line, and none on copper's, so only
        // iron is reported.
        calc.analyzeSpectrum(SyntheticSpectra.rippled(590, 259.94, 302.06, 371.99, 425.43),
                LINES, EnumSet.of(AtomicElement.Iron, AtomicElement.Copper));

        List<WhatsThatCalc.Result> results = calc.getResult();
        assertEquals(1, results.size());
        WhatsThatCalc.Result iron = results.get(0);
        assertEquals(AtomicElement.Iron, iron.mElement);
        assertEquals(100.0, iron.getPercentPeaksFound());
        assertEquals(100.0, iron.getPercentLargePeaksFound());
        assertEquals(false, iron.isRejected());
        assertEquals(3, iron.getAllLines().size());
        // numLines counts table entries for the element whether or not they were found.
        assertEquals(2, calc.numLines(AtomicElement.Copper));
    }

    @Test
    void aLineMatchedByTwoPeaksCountsOnce() {
        WhatsThatCalc calc = new WhatsThatCalc(new WhatsThatCalc.Settings(200, 200, 15, 50));
        // The extra peak at 261.2 falls near iron's 259.94 line. Counting both matches would raise
        // the share above 100, so the line must be counted once.
        calc.analyzeSpectrum(SyntheticSpectra.rippled(590, 259.94, 261.2, 302.06, 371.99),
                LINES, EnumSet.of(AtomicElement.Iron));
        assertEquals(100.0, calc.getResult().get(0).getPercentPeaksFound());
    }

    @Test
    void emissionLinesParse() throws Exception {
        EmissionLine line = EmissionLine.parse("Fe_259.94");
        assertEquals(AtomicElement.Iron, line.element);
        assertEquals("259.94", line.id);
        assertEquals("Fe_259.94", line.name);
        assertEquals("238.20", EmissionLine.parse("Fe 238.20").id);
        // Without an element symbol before the id, parsing throws.
        assertThrows(Exception.class, () -> EmissionLine.parse("259.94"));
    }
}
