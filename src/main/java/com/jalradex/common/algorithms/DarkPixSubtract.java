/*
 * Removes a dark offset in place: the mean of pixels 5 to 14 is subtracted from each of the first
 * bufferSize pixels.
 */
package com.jalradex.common.algorithms;

public class DarkPixSubtract {

	
	public static void doDarkPixSubtract(double[] rawPix, int bufferSize) {
		
		double avg = 0;
		for(int i=5; i<15; i++){
			avg += rawPix[i];
		}
		avg /= 10.;
		
		for(int i=0; i<bufferSize; i++) {
			rawPix[i] -= avg;
		}
	}
	
}
