/*
 * Receives progress from grade ranking: onCalc gets each grade-element deviation as it is
 * computed, and onDone gets the final sorted ranks.
 */
package com.jalradex.common.algorithms;

import com.jalradex.AtomicElement;
import com.jalradex.common.calculation.EmpiricalCurveCalc;
import com.jalradex.ngdata.IGrade;

import java.util.List;

import org.apache.commons.lang3.Range;

public interface GradeMatchDebug {

	public void onCalc(IGrade grade, AtomicElement element, Range<Double> specRange, EmpiricalCurveCalc.EmpiricalCurveResult chemResult, double deviation);

	public void onDone(List<GradeMatchRanker.GradeRank> ranks);

}
