/*
 * Names the grade-match algorithms that ConfigurableGradeMatchRanker can dispatch to.
 */
package com.jalradex.common.algorithms;

public enum GradeMatchMethod {
	GM1,
	GM2,
	GM3,
	GM4
}
