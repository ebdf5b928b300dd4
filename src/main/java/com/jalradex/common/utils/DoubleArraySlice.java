package com.jalradex.common.utils;

/**
 * A view of size values of array, starting at offset.
 */
public class DoubleArraySlice {

	public final double[] array;
	public final int offset;
	public final int size;

	public DoubleArraySlice(double[] array, int offset, int size) {
		this.array = array;
		this.offset = offset;
		this.size = size;
	}
}
