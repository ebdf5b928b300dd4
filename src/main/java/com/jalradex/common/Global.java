/*
 * Holds one process-wide DoubleArrayAllocator from which scratch arrays are allocated and freed.
 */
package com.jalradex.common;

public class Global {

	public static final DoubleArrayAllocator ALLOCATOR;
	
	static {
		int memory = 2000000;
		ALLOCATOR = new DoubleArrayAllocator(memory+66000);

	}

}
