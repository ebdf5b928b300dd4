package com.jalradex.common.utils;

import org.apache.commons.math3.analysis.UnivariateFunction;

/**
 * A natural cubic spline over reusable x and y buffers. Callers fill x (ascending) and y, then
 * call spline(n) to fit the first n points; it may be refilled and fitted again. Outside
 * [x[0], x[n-1]] value returns 0, as the other spectra read outside their range.
 */
public class SplineInterpolator implements UnivariateFunction {

	public final double[] x;
	public final double[] y;
	private final double[] mSecondDerivs;
	private int mNumPoints;

	public SplineInterpolator(int capacity) {
		x = new double[capacity];
		y = new double[capacity];
		mSecondDerivs = new double[capacity];
	}

	public void spline(int n) {
		mNumPoints = n;
		double[] m = mSecondDerivs;
		if (n < 3) {
			if (n > 0) {
				m[0] = 0;
				m[n - 1] = 0;
			}
			return;
		}
		// Tridiagonal system for the inner second derivatives; the natural ends stay 0. The
		// forward sweep keeps its modified diagonal in m and its right-hand side in rhs, which each
		// call allocates anew.
		double[] rhs = new double[n];
		m[0] = 0;
		for (int i = 1; i < n - 1; i++) {
			double hPrev = x[i] - x[i - 1];
			double h = x[i + 1] - x[i];
			double diag = 2 * (hPrev + h);
			double r = 6 * ((y[i + 1] - y[i]) / h - (y[i] - y[i - 1]) / hPrev);
			if (i > 1) {
				double factor = hPrev / m[i - 1];
				diag -= factor * hPrev;
				r -= factor * rhs[i - 1];
			}
			m[i] = diag;
			rhs[i] = r;
		}
		m[n - 1] = 0;
		for (int i = n - 2; i >= 1; i--) {
			double h = x[i + 1] - x[i];
			m[i] = (rhs[i] - h * m[i + 1]) / m[i];
		}
	}

	@Override
	public double value(double v) {
		int n = mNumPoints;
		if (n == 0 || !(v >= x[0] && v <= x[n - 1])) {
			return 0;
		}
		if (n == 1) {
			return y[0];
		}
		int lo = 0;
		int hi = n - 1;
		while (hi - lo > 1) {
			int mid = (lo + hi) >>> 1;
			if (x[mid] > v) {
				hi = mid;
			} else {
				lo = mid;
			}
		}
		double h = x[hi] - x[lo];
		double a = (x[hi] - v) / h;
		double b = (v - x[lo]) / h;
		return a * y[lo] + b * y[hi]
				+ ((a * a * a - a) * mSecondDerivs[lo] + (b * b * b - b) * mSecondDerivs[hi]) * h * h / 6.0;
	}
}
