/*
 * A grade ranker takes an optional debug listener and ranks grades for a model against measured
 * element results.
 */
package com.jalradex.common.algorithms;

import com.jalradex.common.calculation.EmpiricalCurveCalc;

import java.util.List;

public interface GradeRanker {

    public abstract void setDebugListener(GradeMatchDebug listener);
    public abstract List<GradeMatchRanker.GradeRank> rankGrades(String modelName, List<EmpiricalCurveCalc.EmpiricalCurveResult> results);

}
