/*
 * Cosine similarity of two equal-length array segments, each starting at its own offset; a
 * zero-length or all-zero segment gives NaN from 0/0.
 */
package com.jalradex.common.algorithms;

public class HQI {
	
	
	public static double hqi(double[] a, int aoffset, double[] b, int boffset, int size) {
		double num = dotProduct(a, aoffset, b, boffset, size);
		double dem = Math.sqrt(dotProduct(a, aoffset, a, aoffset, size) * dotProduct(b, boffset, b, boffset, size));
		return num / dem;
	}

	private static double dotProduct(double[] a, int aoffset, double[] b, int boffset, int size) {
		double dot = 0;
		for (int i = 0; i < size; i++) {
			dot += a[i + aoffset] * b[i + boffset];
		}
		return dot;
	}

}
