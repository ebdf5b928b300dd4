/*
 * Lists the analysis modes that ApplicationMode.getAnalysisMode maps each application mode onto.
 */
package com.jalradex.common.constants;

public enum AnalysisMode {
	Alloy,
	Carbon,
	Calibration,
	WarmUp,
	;

}
