/*
 * Holds the integer model type codes, each a distinct power of two with 128 unused, so they can be
 * combined and tested as bits; ApplicationMode converts to and from the first seven.
 */
package com.jalradex.common.constants;

public final class ModelType {
	
	public static final int MODEL_TYPE_ALLOY = 1;
	public static final int MODEL_TYPE_ALLOY_PLUS = 2;
	public static final int MODEL_TYPE_ALLOY_AIRBURN = 4;
	public static final int MODEL_TYPE_ALLOY_AIRBURN_PLUS = 8;
	public static final int MODEL_TYPE_CARBON = 16;
	public static final int MODEL_TYPE_CARBON_PLUS = 32;
	public static final int MODEL_TYPE_CARBON_SI = 64;
	public static final int MODEL_TYPE_JALRADEX = 256;
	public static final int MODEL_TYPE_GEO_CHEM = 512;
    public static final int MODEL_TYPE_EMPIRICAL = 1024;

	
}
