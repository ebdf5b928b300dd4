/*
 * Pairs a calibration time with the polynomial pixToNm; both fields are public and stay null until
 * assigned.
 */
package com.jalradex.common.data;

import java.util.Date;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;

public class SpectrometerCalibration {
    public Date calibrationTime;
    public PolynomialFunction pixToNm;


}
