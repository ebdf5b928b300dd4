/*
 * Holds a measured value and its standard error, and renders both for display. The error is scaled
 * by precision to give the shown uncertainty and by LODsigma to give the detection limit. The
 * decimal places of both displayed numbers come from the magnitude of that scaled uncertainty.
 */
package com.jalradex.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MeasurementValue {
	public static final double UNKNOWN = -1;

	// Precision is defaulted to 2 sigma
	public double precision = 2;
    public double LODsigma = 3;

    public void setPrecision( double precision ){
		this.precision = precision;
	}

    public void setLODSigma( double LODSigma ){
        this.LODsigma = LODSigma;
    }

	// Set once by the constructor; a non-positive error is stored as UNKNOWN
	public final double value;
	public final double stdError;

	public MeasurementValue( double value, double stdError ) {
		this.value = value;
		if( stdError <= 0 )
			this.stdError = -1;
		else
			this.stdError = stdError;
	}

	// True unless the standard error is UNKNOWN
	public boolean hasUncertainty() {
		return this.stdError != -1;
	}

	public BigDecimal displayValue() {

		return ( new BigDecimal( value )).setScale( getErrorScale(), RoundingMode.HALF_EVEN);
	}

	public BigDecimal displayUncertainty() {
		return ( new BigDecimal( getUncertainty() )).setScale( getErrorScale(), RoundingMode.HALF_EVEN);
	}

	public double getUncertainty() {
		return stdError * precision;
	}

    public double getLOD(){
        return stdError * LODsigma;
    }

	/**
	 * The scale is the number of decimal places, taken from the order of magnitude of the
	 * uncertainty. For example, 0.012 times 2 gives 0.024, whose log10 is about -1.62; floor gives
	 * -2, so the scale is 2. An uncertainty of 35 has a log10 of about 1.54; ceil gives 2, so the
	 * scale is -1 and values round to tens.
	 */
	private int getErrorScale() {
		double uncertainty = stdError * precision;
		double v = Math.log10( uncertainty ); // log10

		int d;
		if( v >= 0 )
			d = (int)Math.ceil(v);
		else
			d = (int)Math.floor(v);

		return d < 0 ? -d : -(d - 1);
	}

	@Override
	public String toString() {
		if(hasUncertainty())
			return String.format( "%s +/- %s", displayValue().toPlainString(), displayUncertainty().toPlainString() );
		else
			return String.format("%.3g +/- UNKNOWN", value );
	}

	/**
	 * The input is read as a percent, and values below 0.01 are shown in PPM by multiplying by
	 * 10000, so 0.005 prints 50 PPM.
	 */
	public static String formatPercentValue( double percent ) {
		if( percent <= 0 )
			return "0%";
		else if (percent < 0.01)
			return String.format("%.0f PPM", percent * 10000);
		else if (percent < 0.1)
			return String.format("%.2f%%", percent);
		else
			return String.format("%.1f%%", percent);
	}
}
