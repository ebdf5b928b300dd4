/*
 * Loads a four-grade Fe library from CSV through GradeLibFile and ranks chemistry results against
 * it. The rankers used are GradeMatchRanker and each ConfigurableGradeMatchRanker method. The
 * tests also check that EmpiricalResult caches its ranks and work through the penalties for a
 * missing element and an element no grade lists.
 */
package com.jalradex.common.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.devsmart.ArrayTable;
import com.jalradex.AtomicElement;
import com.jalradex.common.calculation.EmpiricalCurveCalc.EmpiricalCurveResult;
import com.jalradex.common.calculation.EmpiricalResult;
import com.jalradex.common.data.GradeLibFile;
import com.jalradex.common.data.ThresholdTable;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GradeRankingTest {

    @TempDir
    File mDir;

    static EmpiricalCurveResult result(AtomicElement element, double percent) {
        EmpiricalCurveResult result = new EmpiricalCurveResult();
        result.element = element;
        result.percent = percent;
        // Every result gets the same 0.1 error, so the penalties in the second test depend only on
        // the percentages.
        result.error = 0.1;
        return result;
    }

    private ArrayTable library() throws Exception {
        File csv = new File(mDir, "grades.csv");
        // Grade 317 is disabled. Grades 304 and 410 leave the Mo columns blank, meaning they set
        // no Mo limits.
        Files.writeString(csv.toPath(), "base,name,enabled,Cr_min,Cr_max,Ni_min,Ni_max,Mo_min,Mo_max\n"
                + "Fe,304,true,18,20,8,10.5,,\n"
                + "Fe,316,true,16,18,10,14,2,3\n"
                + "Fe,317,false,17,18,11,13,2,3\n"
                + "Fe,410,true,11.5,13.5,0,0.75,,\n");
        return new GradeLibFile(csv.getPath()).load();
    }

    @Test
    void everyRankerPutsTheGradeHoldingTheResultsFirst() throws Exception {
        ArrayTable library = library();
        List<EmpiricalCurveResult> results = List.of(result(AtomicElement.Chromium, 17), result(AtomicElement.Nickel, 12),
                result(AtomicElement.Molybdenum, 2.5));

        // Only three ranks come back because the disabled 317 is left out. Names are the base and
        // grade joined by "_".
        List<GradeMatchRanker.GradeRank> ranks = new GradeMatchRanker(library, new ThresholdTable()).rankGrades("Fe", results);
        assertEquals(3, ranks.size());
        assertEquals("Fe_316", ranks.get(0).getGrade().getName());
        // Cr 17, Ni 12 and Mo 2.5 all fall inside 316's ranges, giving a perfect 100.
        assertEquals(100.0, ranks.get(0).getMatchNumber(), 1e-9);
        assertEquals(true, ranks.get(1).getMatchNumber() < 100);

        for (String method : new String[]{"GM1", "GM2", "GM3", "GM4"}) {
            ConfigurableGradeMatchRanker ranker = new ConfigurableGradeMatchRanker(library, new ThresholdTable(), method, 3);
            assertEquals("Fe_316", ranker.rankGrades("Fe", results).get(0).getGrade().getName(), method);
        }
        // Only GM1 to GM4 are known, and an unknown method fails at construction.
        assertThrows(IllegalArgumentException.class, () -> new ConfigurableGradeMatchRanker(library, new ThresholdTable(), "GM5", 3));

        EmpiricalResult empirical = new EmpiricalResult();
        empirical.base = "Fe";
        empirical.chemResults = results;
        List<GradeMatchRanker.GradeRank> cached = empirical.getGradeRanks(new GradeMatchRanker(library, new ThresholdTable()));
        assertEquals("Fe_316", cached.get(0).getGrade().getName());
        // The second call passes no ranker yet returns the same list instance, so the first result
        // was cached.
        assertSame(cached, empirical.getGradeRanks(null));
        assertEquals(17.0, empirical.getResultFor(AtomicElement.Chromium).percent);
    }

    @Test
    void missingAndUnlistedElementsCostTheirSigmas() throws Exception {
        ArrayTable library = library();
        // Mo missing from the results costs 316 its 2 % minimum over the 0.1 sigma floor.
        List<GradeMatchRanker.GradeRank> ranks = new GradeMatchRanker(library, new ThresholdTable())
                .rankGrades("Fe", List.of(result(AtomicElement.Chromium, 17), result(AtomicElement.Nickel, 12)));
        GradeMatchRanker.GradeRank g316 = ranks.stream().filter(r -> r.getGrade().getName().equals("Fe_316")).findFirst().get();
        // The expected 80 equals 100 − 2 / 0.1.
        assertEquals(80.0, g316.getMatchNumber(), 1e-9);

        // Cu is listed by no grade, so its whole amount counts against each.
        ranks = new GradeMatchRanker(library, new ThresholdTable()).rankGrades("Fe", List.of(result(AtomicElement.Chromium, 17),
                result(AtomicElement.Nickel, 12), result(AtomicElement.Molybdenum, 2.5), result(AtomicElement.Copper, 0.6)));
        // With Cu added, the best grade drops from 100 to 98.
        assertEquals(98.0, ranks.get(0).getMatchNumber(), 1e-9);
    }
}
