/*
 * Checks how empirical calibration curves are fitted and evaluated. EmpiricalCurveCreator fits
 * percent against intensity ratio and reports R squared and the IR range it covers.
 * CalibrationCurveCalc then turns the mean ratio of three synthetic shots into a percent and moves
 * to the next curve when the ratio is outside a curve's range. A threshold table is saved as CSV,
 * read back and used to correct the IR.
 */
package com.jalradex.common.calculation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.devsmart.ObjectPool;
import com.jalradex.AtomicElement;
import com.jalradex.common.SyntheticSpectra;
import com.jalradex.common.data.ThresholdTable;
import com.jalradex.common.serialize.ThresholdTableSerializer;
import com.jalradex.ngdata.Assay;
import com.jalradex.ngdata.IRCurve;
import com.jalradex.ngdata.IRRatio;
import com.jalradex.ngdata.Region.RegionClass;
import com.jalradex.ngdata.Standard;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Range;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CalibrationCurveTest {

    @TempDir
    File mDir;

    @Test
    void curveCreatorFitsALineThroughTheStandards() {
        // The points (1,3), (2,5), (3,7) lie on y = 1 + 2x. Coefficients are listed constant
        // first.
        EmpiricalCurveCreator creator = new EmpiricalCurveCreator(1, false);
        assertArrayEquals(new double[]{1, 2}, creator.createCurve(new double[]{1, 2, 3}, new double[]{3, 5, 7}).getCoefficients(), 1e-6);
        assertEquals(1.0, creator.getRSquared(), 1e-9);
        // The x span 1..3 is 2, and the expected range widens it by 0.2 on each side, giving
        // 0.8..3.2.
        assertEquals(Range.between(0.8, 3.2), creator.getIRRange());

        EmpiricalCurveCreator throughZero = new EmpiricalCurveCreator(1, true);
        // A fit forced through zero has no constant: 6/2 = 3 and 12/4 = 3 give slope 3.
        assertArrayEquals(new double[]{0, 3}, throughZero.createCurve(new double[]{2, 4}, new double[]{6, 12}).getCoefficients(), 1e-6);
        // Here the expected range reaches from 0 instead of 2: span 0..4 widened by 0.4 on each
        // side gives -0.4..4.4.
        assertEquals(Range.between(-0.4, 4.4), throughZero.getIRRange());
        assertEquals(1.0, throughZero.getRSquared(), 1e-9);

        // A degree-2 fit needs more than two points, so this throws. The next call throws because
        // the arrays have different lengths.
        assertThrows(IllegalArgumentException.class, () -> new EmpiricalCurveCreator(2, false).createCurve(new double[]{1, 2}, new double[]{1, 2}));
        assertThrows(IllegalArgumentException.class, () -> creator.createCurve(new double[]{1, 2}, new double[]{1}));
    }

    @Test
    void curveCreatorFitsTheStandardsShots() {
        int cr = AtomicElement.Chromium.atomicNumber;
        List<EmpiricalCurveCreator.Sample> samples = new ArrayList<>();
        for (double percent : new double[]{2, 5, 10, 18}) {
            Assay assay = new Assay();
            assay.setAtomicNumber(cr);
            assay.setPercent(percent);
            EmpiricalCurveCreator.Sample sample = new EmpiricalCurveCreator.Sample();
            sample.standard = new Standard();
            sample.standard.setName("Cr" + percent);
            sample.standard.setAssay(List.of(assay));
            // The ratio is 0.1p + 0.02, so the inverse curve is p = 10r - 0.2, which gives the
            // expected coefficients {-0.2, 10}.
            double ratio = 0.1 * percent + 0.02;
            sample.shots = List.of(IRAnalysisTest.shot(ratio), IRAnalysisTest.shot(ratio), IRAnalysisTest.shot(ratio));
            samples.add(sample);
        }
        IRRatio ratio = new IRRatio();
        ratio.setAtomicNumber(cr);
        ratio.setNumerator(List.of(SyntheticSpectra.region("Cr", 250, RegionClass.SIMPLE_INTENSITY_VALUE, 0)));
        ratio.setDenominator(List.of(SyntheticSpectra.region("Fe", 260, RegionClass.SIMPLE_INTENSITY_VALUE, 0)));

        assertArrayEquals(new double[]{-0.2, 10}, new EmpiricalCurveCreator(1, false).createCurve(ratio, samples).getCoefficients(), 0.01);
    }

    /**
     * Builds a linear curve through the origin (percent = slope * ratio) that is valid for ratios
     * from minIr up to 1.0, measured Fe at 250 against ref at 260.
     */
    static IRCurve curve(int element, double slope, double minIr) {
        IRCurve curve = new IRCurve();
        curve.setAtomicElement(element);
        curve.setNumerator(List.of(SyntheticSpectra.region("Fe", 250, RegionClass.SIMPLE_INTENSITY_VALUE, 0)));
        curve.setDenominator(List.of(SyntheticSpectra.region("ref", 260, RegionClass.SIMPLE_INTENSITY_VALUE, 0)));
        curve.setDegree(1);
        curve.setCoefficients(new double[]{0, slope});
        curve.setIrRange(Range.between(minIr, 1.0));
        return curve;
    }

    /**
     * Shot ratios 0.4, 0.5 and 0.6 give a mean of 0.5 and a sample standard deviation of 0.1, and
     * the assertions below rely on both. The pool holds two evaluators.
     */
    static CalibrationCurveCalc calc() {
        CalibrationCurveCalc calc = new CalibrationCurveCalc();
        calc.mIREvalPool = new ObjectPool<>(2, IRValueEval::new);
        calc.mIrAnalysis = new IRAnalysis();
        calc.mIrAnalysis.addShots(List.of(IRAnalysisTest.shot(0.4), IRAnalysisTest.shot(0.5), IRAnalysisTest.shot(0.6)));
        return calc;
    }

    @Test
    void curveCalcTurnsTheRatioIntoPercentAndFallsToTheNextCurve() {
        CalibrationCurveCalc calc = calc();
        int fe = AtomicElement.Iron.atomicNumber;

        List<EmpiricalCurveCalc.EmpiricalCurveResult> results = calc.calculate("Alloy", List.of(List.of(curve(fe, 10, 0.3))), 3);
        EmpiricalCurveCalc.EmpiricalCurveResult result = results.get(0);
        assertEquals(AtomicElement.Iron, result.element);
        // 10 * 0.5 = 5 percent. The error is the slope times the standard error of the mean: 10 *
        // 0.1 / sqrt(3).
        assertEquals(5.0, result.percent, 0.05);
        assertEquals(10 * 0.1 / Math.sqrt(3), result.error, 0.02);
        assertEquals(0.5, result.getRatio(), 0.005);
        assertEquals(0.5, result.irMean, 0.005);
        assertEquals(result.percent, result.getPercent(), 0.05);
        // type packs more than one flag, so it is masked before the success state is compared.
        assertEquals(EmpiricalCurveCalc.EmpiricalCurveResult.SUCCESS, result.type & EmpiricalCurveCalc.EmpiricalCurveResult.MASK_SUCCESS);

        // The first curve starts at ratio 0.8, which is above 0.5, so the second curve (index 1)
        // is used: 20 * 0.5 = 10.
        EmpiricalCurveCalc.EmpiricalCurveResult second = calc.calculate(null, "Alloy", List.of(curve(fe, 10, 0.8), curve(fe, 20, 0.3)), 3);
        assertEquals(1, second.curveKey.curve);
        assertEquals(10.0, second.percent, 0.1);

        // When no curve covers the ratio, the result is still returned and marked OCR_LOW instead
        // of SUCCESS.
        EmpiricalCurveCalc.EmpiricalCurveResult low = calc.calculate(null, "Alloy", List.of(curve(fe, 10, 0.8)), 3);
        assertEquals(EmpiricalCurveCalc.EmpiricalCurveResult.OCR_LOW, low.type & EmpiricalCurveCalc.EmpiricalCurveResult.MASK_SUCCESS);

        IRCurve noCoefficients = curve(fe, 10, 0.3);
        noCoefficients.setCoefficients(null);
        // A curve without coefficients gives null. So does a list that mixes curves for different
        // elements, as the next call shows.
        assertNull(calc.calculate(null, "Alloy", List.of(noCoefficients), 3));
        assertNull(calc.calculate(null, "Alloy", List.of(curve(fe, 10, 0.3), curve(AtomicElement.Copper.atomicNumber, 10, 0.3)), 3));
    }

    @Test
    void thresholdTableRoundTripsAndCorrectsTheIr() throws Exception {
        ThresholdTable table = new ThresholdTable();
        ThresholdTable.Entry entry = table.getEntry(new ThresholdTable.Key("Alloy", AtomicElement.Iron, 0));
        entry.IRSlope = 2;
        entry.IROffset = 0.1;
        entry.threshold = 0.05;
        entry.slope = 1.1;
        entry.offset = 0.2;
        table.getEntry(new ThresholdTable.Key("Alloy", AtomicElement.Chromium, 1)).nSigma = 2;

        File file = new File(mDir, "thresholds.csv");
        ThresholdTableSerializer.save(table, file);
        // The appended row has only two cells, and the loaded table still has exactly the two
        // saved entries, so the loader skips it.
        Files.writeString(file.toPath(), "Alloy-only,1\n", java.nio.file.StandardOpenOption.APPEND);
        ThresholdTable loaded = ThresholdTableSerializer.load(file);
        File folder = new File(mDir, "folder.csv");
        new File(folder, "inside").mkdirs();
        // Saving to a path that is a directory fails with an IOException.
        assertThrows(java.io.IOException.class, () -> ThresholdTableSerializer.save(table, folder));

        assertEquals(2, loaded.getTable().size());
        ThresholdTable.Key fe = new ThresholdTable.Key("Alloy", AtomicElement.Iron, 0);
        assertEquals(0.05, loaded.getThreshold(fe));
        assertEquals(2.0, loaded.getNSigma(new ThresholdTable.Key("Alloy", AtomicElement.Chromium, 1)));
        // 1.1 * 10 + 0.2 = 11.2, using the entry's slope and offset.
        assertEquals(11.2, loaded.applyCorrection(fe, 10), 1e-9);
        // A key with no entry falls back to DEFAULT_NSIGMA.
        assertEquals(ThresholdTable.DEFAULT_NSIGMA, loaded.getNSigma(new ThresholdTable.Key("Other", AtomicElement.Iron, 0)));

        CalibrationCurveCalc calc = calc();
        calc.mThresholdTable = loaded;
        EmpiricalCurveCalc.EmpiricalCurveResult corrected = calc.calculate(null, "Alloy", List.of(curve(AtomicElement.Iron.atomicNumber, 10, 0.3)), 3);
        // 11.0 matches the IR 0.5 mapped through IRSlope and IROffset (2 * 0.5 + 0.1 = 1.1), times
        // the curve slope of 10.
        assertEquals(11.0, corrected.percent, 0.1);
    }
}
