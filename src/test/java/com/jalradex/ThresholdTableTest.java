/*
 * Tests ThresholdTable rows keyed by base name and element, and a CSV round trip through
 * CSVTableSerializer. The first test writes values under "Alloy" and "Alloy_1" and reads them
 * back. Its assertions show that a "_1" suffix puts a row under beam 1 of base "Alloy", and that
 * unset values fall back to the class defaults. It also checks that trim removes a row holding
 * only a zero threshold.
 */
package com.jalradex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.devsmart.ArrayTable;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThresholdTableTest {

    @TempDir
    File mDir;

    @Test
    void rowsAreSetAndReadByBaseElementAndBeam() {
        ThresholdTable table = new ThresholdTable();
        table.setDetectThreshold("Alloy", AtomicElement.Iron, 0.05);
        table.setCriticalValue("Alloy_1", AtomicElement.Chromium, 2.0);
        table.setChemAdjust("Alloy_1", AtomicElement.Nickel, 0.1, 1.2);
        table.setChemAdjustUserFactorAndOffset("Alloy", AtomicElement.Iron, 1.5, 0.3, 1);

        // Three rows: both Alloy/Iron setters share one row, and each Alloy_1 element has its own
        // row.
        assertEquals(3, table.getTable().rows());
        assertEquals(0.05, table.getDetectThreshold("Alloy", AtomicElement.Iron));
        assertEquals(2.0, table.getDetectNSigma("Alloy_1", AtomicElement.Chromium));
        // Chromium was set only under "Alloy_1", so reading it under "Alloy" returns the default
        // n-sigma.
        assertEquals(ThresholdTable.DEFAULT_NSIGMA, table.getDetectNSigma("Alloy", AtomicElement.Chromium));
        assertEquals(1.2, table.getChemSlope("Alloy_1", AtomicElement.Nickel));
        assertEquals(0.1, table.getChemOffset("Alloy", AtomicElement.Nickel, 2));
        assertEquals(1.5, table.getUserFactor("Alloy", AtomicElement.Iron));
        assertEquals(0.3, table.getUserOffset("Alloy", AtomicElement.Iron));
        assertEquals(ThresholdTable.DEFAULT_ROHS_NSIGMA, table.getDetectNSigma(true, "Alloy", AtomicElement.Lead));
        assertEquals(true, table.search("Alloy_1", AtomicElement.Nickel) >= 0);
        assertEquals(-1, table.search("Alloy", AtomicElement.Aluminum));

        assertEquals(List.of("Alloy"), table.getCalibrationBases(1));
        assertEquals(Set.of(AtomicElement.Chromium, AtomicElement.Nickel), new HashSet<>(table.getElementsForBase("Alloy", 1)));
        // "Alloy" and "Alloy_1" give beams 0 and 1.
        assertEquals(Set.of(0, 1), new HashSet<>(table.getBeamsForBase("Alloy")));
        assertEquals(true, table.haveDefaultChemSlopeValues("Alloy", 1));
        assertEquals(false, table.haveDefaultChemSlopeValues("Alloy", 2));

        // A zero threshold still adds a row, making four, and trim is expected to drop it.
        table.setDetectThreshold("Other", AtomicElement.Copper, 0);
        assertEquals(4, table.getTable().rows());
        table.trim();
        assertEquals(3, table.getTable().rows());
    }

    @Test
    void defaultSlopesAreJudgedOnTheBasesOwnRowsOnly() {
        ThresholdTable table = new ThresholdTable();
        table.setChemAdjust("Cu", AtomicElement.Zinc, 0, 1);
        table.setChemAdjust("NiCu", AtomicElement.Zinc, 0, 1.3);
        assertEquals(true, table.haveDefaultChemSlopeValues("Cu"));
    }

    @Test
    void csvTableSerializerWritesATableAndReadsItBack() throws Exception {
        // Column types are fixed up front, so the reader can parse each cell back to String, int
        // or double.
        ArrayTable table = ArrayTable.createWithColumnTypes(String.class, int.class, double.class);
        table.setColumnName(0, "base");
        table.setColumnName(1, "element");
        table.setColumnName(2, "threshold");
        table.addRow("Alloy", 26, 0.05);
        table.addRow("Copper", 29, 1.5);
        File file = new File(mDir, "table.csv");
        // The true flag is used both when writing and when reading, so the column names are
        // expected to survive the round trip.
        new CSVTableSerializer(table, true).writeToFile(file);

        ArrayTable read = ArrayTable.createWithColumnTypes(String.class, int.class, double.class);
        new CSVTableSerializer(read, true).readFromFile(file);
        assertEquals(2, read.rows());
        assertEquals("threshold", read.getColumnName(2));
        assertEquals("Copper", read.getObject(1, 0));
        assertEquals(29, read.getInt(1, 1));
        assertEquals(1.5, read.getDouble(1, 2));
    }
}
