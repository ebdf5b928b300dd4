/*
 * Holds one spectrum's empirical analysis result: the base metal, per-element curve results and a
 * grade ranking that is computed on first request and then kept.
 */
package com.jalradex.common.calculation;

import com.jalradex.AtomicElement;
import com.jalradex.common.algorithms.GradeMatchRanker;
import com.jalradex.common.algorithms.GradeRanker;
import com.jalradex.common.spectrum.Spectrum;

import java.util.List;

public class EmpiricalResult {


    public Spectrum spectrum;

    /**
     * the base metal
     */
    public String base;

    public String gradeLibraryName;

    public List<EmpiricalCurveCalc.EmpiricalCurveResult> chemResults;
    public List<GradeMatchRanker.GradeRank> gradeRanks;

    public transient Object debugObj;

    /**
     * Linear search that returns the first result whose element equals e, or null if none does;
     * chemResults must not be null.
     */
    public EmpiricalCurveCalc.EmpiricalCurveResult getResultFor(AtomicElement e) {
        EmpiricalCurveCalc.EmpiricalCurveResult retval = null;

        for(EmpiricalCurveCalc.EmpiricalCurveResult r : chemResults) {
            if(r.element.equals(e)) {
                retval = r;
                break;
            }
        }

        return retval;
    }

    /**
     * The ranking is computed once and cached, so later calls return it and ignore their ranker
     * argument, even a different one.
     */
    public List<GradeMatchRanker.GradeRank> getGradeRanks(GradeRanker ranker) {
        if (gradeRanks == null) {
            gradeRanks = ranker.rankGrades(base, chemResults);
        }
        return gradeRanks;
    }

    /**
     * Returns a new, empty instance that shares nothing with this one.
     */
    public EmpiricalResult create() {
        return new EmpiricalResult();
    }

}
