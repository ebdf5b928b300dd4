/*
 * Ranks grades by handing the call to one of four weighted rankers, chosen by a GradeMatchMethod
 * name. The method is parsed in the constructor and can be swapped later. The stored grade
 * library, threshold table and debug listener go to every ranker, and the n-sigma value goes only
 * to the GM2 and GM4 rankers. Each ranker is created once per instance and reused on every call.
 */
package com.jalradex.common.algorithms;

import com.devsmart.ArrayTable;
import com.jalradex.common.calculation.EmpiricalCurveCalc;
import com.jalradex.common.data.ThresholdTable;

import java.util.List;

public final class ConfigurableGradeMatchRanker implements GradeRanker {

    private ArrayTable mGradeLibrary;
    private ThresholdTable mThresholdTable;
    private GradeMatchDebug mDebug;
    private GradeMatchMethod mGradeMatchMethod;
    /**
     * Read only on the GM2 and GM4 paths and on the fallback path; GM1 and GM3 ignore it.
     */
    private double mGMnSigma;

    private final WeightedGradeMatchRanker mWeightedGradeMatchRanker = new WeightedGradeMatchRanker();
    private final WeightedGradeMatchRanker2 mWeightedGradeMatchRanker2 = new WeightedGradeMatchRanker2();
    private final WeightedGradeMatchRanker3 mWeightedGradeMatchRanker3 = new WeightedGradeMatchRanker3();
    private final WeightedGradeMatchRanker4 mWeightedGradeMatchRanker4 = new WeightedGradeMatchRanker4();
	
	public ConfigurableGradeMatchRanker(ArrayTable gradeLibrary, ThresholdTable thresholdTable, String method, double nSigma){
		mGradeLibrary = gradeLibrary;
		mThresholdTable = thresholdTable;
		// Enum.valueOf throws IllegalArgumentException for a name that is not one of GM1 to GM4,
		// and NullPointerException for null.
		mGradeMatchMethod = GradeMatchMethod.valueOf(method);
		mGMnSigma = nSigma;
	}
	
	public String getGradeMatchMethod(){
		return mGradeMatchMethod.name();
	}
	
	public void setGradeMatchMethood(String method){
		mGradeMatchMethod = GradeMatchMethod.valueOf(method);
	}
	
	@Override
	public void setDebugListener(GradeMatchDebug listener) {
		mDebug = listener;
	}

	public void setGMnSigma(double nSigma){
		mGMnSigma = nSigma;
	}
	
	public double getGMnSigma(){
		return mGMnSigma;
	}
	
	@Override
	public List<GradeMatchRanker.GradeRank> rankGrades(String modelName, List<EmpiricalCurveCalc.EmpiricalCurveResult> results) {
		// Checked on each call, so a null library or table passed to the constructor fails here
		// rather than inside a ranker.
		if(mGradeMatchMethod == null || mGradeLibrary == null || mThresholdTable == null){
			throw new IllegalStateException("One or more required members were not injected!");
		}
		
		if(mGradeMatchMethod == GradeMatchMethod.GM1){
			return mWeightedGradeMatchRanker.rankGrades(modelName, results, mGradeLibrary, mThresholdTable, mDebug);
		} else if (mGradeMatchMethod == GradeMatchMethod.GM2){
			return mWeightedGradeMatchRanker2.rankGrades(modelName, results, mGradeLibrary, mThresholdTable, mGMnSigma, mDebug);
		} else if (mGradeMatchMethod == GradeMatchMethod.GM3){
			return mWeightedGradeMatchRanker3.rankGrades(modelName, results, mGradeLibrary, mThresholdTable, mDebug);
		} else if (mGradeMatchMethod == GradeMatchMethod.GM4){
			return mWeightedGradeMatchRanker4.rankGrades(modelName, results, mGradeLibrary, mThresholdTable, mGMnSigma, mDebug);
		} else {
			return mWeightedGradeMatchRanker2.rankGrades(modelName, results, mGradeLibrary, mThresholdTable, mGMnSigma, mDebug);
		}

	}

}
