package com.jalradex.common;

/**
 * The shared allocator's type: the same pool as com.devsmart.DoubleArrayAllocator.
 */
public class DoubleArrayAllocator extends com.devsmart.DoubleArrayAllocator {

	public DoubleArrayAllocator(int capacity) {
		super(capacity);
	}
}
