/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package com.jalradex.common.algorithms;

public class CalculationException extends Exception {

	public CalculationException(String message) {
		super(message);
	}
}
