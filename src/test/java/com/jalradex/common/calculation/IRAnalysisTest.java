/*
 * Checks IRAnalysis and IRValueEval, which together compute numerator-over-denominator intensity
 * ratios for every shot and gather their mean and spread. Shots are synthetic spectra with a line
 * at 250 scaled by the wanted ratio and a fixed line at 260. The evaluator is wired by hand to an
 * analysis and then calculated. The tests cover each region class, three-sigma outlier rejection,
 * per-region factors and reuse of cached regions.
 */
package com.jalradex.common.calculation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalradex.common.SyntheticSpectra;
import com.jalradex.common.algorithms.SimpleIntensityValue;
import com.jalradex.common.spectrum.Spectrum;
import com.jalradex.ngdata.Region;
import com.jalradex.ngdata.Region.RegionClass;

import java.util.List;
import java.util.Map;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.stat.descriptive.summary.Sum;
import org.junit.jupiter.api.Test;

class IRAnalysisTest {

    /** A shot whose line at 250 nm is ratio times as high as its line at 260 nm. */
    static Spectrum shot(double ratio) {
        UnivariateFunction high = SyntheticSpectra.lines(0, 0, 500 * ratio, 250.0);
        UnivariateFunction low = SyntheticSpectra.lines(0, 0, 500, 260.0);
        // Both lines share one grid from 240 to 270, so every region used below lies inside the
        // sampled data.
        return SyntheticSpectra.raw(x -> high.value(x) + low.value(x), 240, 270, 0.01);
    }

    /**
     * Sets the fields calculate reads first, then calls it. numShots is copied from the analysis,
     * so shots added afterwards are not counted until it is set again.
     */
    static IRValueEval eval(IRAnalysis analysis, Region numerator, Region denominator) {
        IRValueEval eval = new IRValueEval();
        eval.mIrAnalysis = analysis;
        eval.numShots = analysis.getNumShots();
        eval.numerators = List.of(numerator);
        eval.denominators = List.of(denominator);
        eval.calculate();
        return eval;
    }

    @Test
    void ratiosOverShotsForEachRegionClass() {
        IRAnalysis analysis = new IRAnalysis();
        analysis.addShots(List.of(shot(0.4), shot(0.5), shot(0.6)));

        for (RegionClass regionClass : new RegionClass[]{RegionClass.SIMPLE_INTENSITY_VALUE, RegionClass.SGOLAY_BASELINE, RegionClass.SGOLAY_INTENSITY}) {
            IRValueEval eval = eval(analysis, SyntheticSpectra.region("Fe", 250, regionClass, 0),
                    SyntheticSpectra.region("ref", 260, regionClass, 0));
            // Ratios 0.4, 0.5, 0.6 give a mean of 0.5 and a sample standard deviation of 0.1 for
            // every region class.
            assertEquals(0.5, eval.mean.getResult(), 0.005, regionClass.name());
            assertEquals(0.1, eval.stdDiv.getResult(), 0.002, regionClass.name());
        }

        IRValueEval perOne = eval(analysis, SyntheticSpectra.region("Fe", 260, RegionClass.SIMPLE_INTENSITY_VALUE, 0),
                SyntheticSpectra.region("one", 260, RegionClass.ONE_INTENSITY_VALUE, 0));
        // With a ONE_INTENSITY_VALUE denominator, the ratio is the numerator area alone: the 260
        // line of height 500.
        assertEquals(SyntheticSpectra.lineArea(500), perOne.mean.getResult(), 0.5);
    }

    @Test
    void outlierShotBeyondThreeSigmaIsDropped() {
        IRAnalysis analysis = new IRAnalysis();
        for (int i = 0; i < 20; i++) {
            analysis.addShot(shot(0.5));
        }
        analysis.addShot(shot(5));
        Region fe = SyntheticSpectra.region("Fe", 250, RegionClass.SIMPLE_INTENSITY_VALUE, 0);
        Region ref = SyntheticSpectra.region("ref", 260, RegionClass.SIMPLE_INTENSITY_VALUE, 0);

        IRValueEval eval = eval(analysis, fe, ref);
        // Twenty shots at 0.5 plus one at 5: only the one far shot is rejected, which leaves N =
        // 20 and a mean of 0.5.
        assertEquals(1, eval.numOutliers);
        assertEquals(0.5, eval.mean.getResult(), 0.005);
        assertEquals(20, eval.mean.getN());

        // calculate can be run again on the same evaluator after the flag changes, and then it
        // keeps all 21 shots.
        eval.performOutlierRejection = false;
        eval.calculate();
        assertEquals(21, eval.mean.getN());
    }

    @Test
    void regionsOnOneWindowKeepTheirOwnFactor() {
        IRAnalysis analysis = new IRAnalysis();
        analysis.addShot(shot(1));
        IRValueEval eval = eval(analysis, SyntheticSpectra.region("Fe", 250, RegionClass.SIMPLE_INTENSITY_VALUE, 2),
                SyntheticSpectra.region("ref", 250, RegionClass.SIMPLE_INTENSITY_VALUE, 1));
        // Both regions read the same line, so the ratio is just the factors given to the regions,
        // 2 over 1.
        assertEquals(2.0, eval.mean.getResult(), 1e-9);
    }

    @Test
    void cachedRegionIsReusedWithoutAFunction() {
        IRAnalysis analysis = new IRAnalysis();
        analysis.addShots(List.of(shot(1), shot(2)));
        SimpleIntensityValue value = new SimpleIntensityValue();
        value.configure(Map.of());

        // The two calls with no function only fill the region cache. The third reuses it and sums
        // the per-shot values: the areas at heights 500 and 1000 add up to 3 * lineArea(500).
        analysis.calculate(249.5, 250.5, value, null);
        analysis.calculate(249.5, 250.5, value, null);
        double sum = analysis.calculate(249.5, 250.5, value, new Sum());
        assertEquals(3 * SyntheticSpectra.lineArea(500), sum, 1);

        analysis.clearShots();
        assertEquals(0, analysis.getNumShots());
    }
}
