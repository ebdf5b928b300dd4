/*
 * Pairs a measured value with an optional standard error and formats both, rounded to the decimal
 * place of the uncertainty's leading digit. The uncertainty is the standard error times the
 * precision factor. Errors of zero or less are stored as the UNKNOWN sentinel.
 */
package com.jalradex;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MeasurementValue {

	public static final double UNKNOWN = -1.0;

	public final double value;
	public final double stdError;
	/**
	 * This field is mutable, so changing it alters getUncertainty and the rounding scale.
	 */
	public double precision = 1.96;

	public MeasurementValue(double value) {
		this.value = value;
		this.stdError = UNKNOWN;
	}

	public MeasurementValue(double value, double stdError) {
		this.value = value;
		if(stdError <= 0) {
			this.stdError = UNKNOWN;
		} else {
			this.stdError = stdError;
		}
	}

	public boolean hasUncertainty() {
		return stdError != UNKNOWN;
	}

	public BigDecimal displayValue() {
		return new BigDecimal(value).setScale(getErrorScale(), RoundingMode.HALF_EVEN);
	}
	
	public BigDecimal displayUncertiany() {
		return new BigDecimal(getUncertainty()).setScale(getErrorScale(), RoundingMode.HALF_EVEN);
	}

	public double getUncertainty(){
		return stdError * precision;
	}

	private int getErrorScale() {
		double uncertainty = stdError * precision;
		double v = Math.log10(uncertainty);
		// Worked examples: an uncertainty of 0.0234 gives log10 -1.63, so d is -2 and the scale is
		// 2. An uncertainty of 23.4 gives log10 1.37, so d is 2 and the scale is -1, which rounds
		// to tens.
		int d = v >= 0 ? (int)Math.ceil(v) : (int)Math.floor(v);
		return d < 0 ? -d : -(d - 1);
	}

	@Override
	public String toString() {
		if(hasUncertainty()) {
			return String.format("%s \u0412\u00b1%s", displayValue().toPlainString(), displayUncertiany().toPlainString());
		}
		return String.format("%.3g \u0412\u00b1UNKNOWN", value);
	}
}
