/*
 * Identifies which elements a spectrum likely contains by matching its peaks against reference
 * emission lines. analyzeSpectrum removes a fitted background, normalizes, finds peaks, and checks
 * every peak against every line of an enabled element inside the valid wavelength range, recording
 * matches per element in a Result. Each Result scores its element by the share of in-range lines,
 * and of large lines, that were matched. isRejected compares those shares with the Settings
 * thresholds. mLines and mProcessedSpectrum are set by analyzeSpectrum, so the counting methods
 * and Result scores need it to have run first.
 */
package com.jalradex.common.calculation;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.jalradex.AtomicElement;
import com.jalradex.common.algorithms.QuantialBackgroundModel;
import com.jalradex.common.algorithms.SpectrumBackgroundRemoval;
import com.jalradex.common.algorithms.SpectrumNormalization;
import com.jalradex.common.algorithms.SpectrumPeakFinding3;
import com.jalradex.common.data.LIBSLine;
import com.jalradex.common.model.Peak;
import com.jalradex.common.spectrum.RawDataSpectrum;
import com.jalradex.common.spectrum.Spectrum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WhatsThatCalc {
	
	public final static int DEFAULT_SEARCH_RANGE = 12;//+-0.12 nm
	public final static int DEFAULT_UPPER_WL_SEARCH_RANGE = 25; //+-0.25 nm
	public final static int DEFAULT_PEAKS_FOUND_PERCENTAGE = 15;
	public final static int DEFAULT_LARGE_PEAK_PERCENTAGE = 50;

	private static final Logger logger = LoggerFactory.getLogger(WhatsThatCalc.class);
	
	private static final QuantialBackgroundModel qbm = new QuantialBackgroundModel(5.0, 1.0, 30.0, 30.0);
	private static final SpectrumBackgroundRemoval bgRm = new SpectrumBackgroundRemoval();
	private static final SpectrumNormalization mSpectrumNormalization = new SpectrumNormalization();
	private static final SpectrumPeakFinding3 peakFinding = new SpectrumPeakFinding3();
	
	/**
	 * Reference lines whose own intensity is at least 0.5 count as large, both for the found count
	 * and for numLargeLines.
	 */
	private final static double LARGE_PEAK_THRESHOLD = 0.5;
	
	private LIBSLine mLines[];
	
	/**
	 * Search ranges are in hundredths of a nanometre and are divided by 100 in analyzeSpectrum;
	 * the two percentages are the minimum shares of all lines and of large lines that isRejected
	 * requires.
	 */
	public static class Settings{
		public int mSearchRange;
		public int mUpperWlSearchRange;
		public int mPeaksFoundPercentage;
		public int mLargePeaksFoundPercentage;
		
		public Settings(int searchRange, int upperWlSearchRange, int peaksFoundPercentage, int largePeaksFoundPercentage) {
			mSearchRange = searchRange;
			mUpperWlSearchRange = upperWlSearchRange;
			mPeaksFoundPercentage = peaksFoundPercentage;
			mLargePeaksFoundPercentage = largePeaksFoundPercentage;
		}
	}
	
	
	/**
	 * Inner, not static, so each Result reads the enclosing calculator's lines, processed spectrum
	 * and current Settings whenever its scores are asked for.
	 */
	public class Result {
		public class LineResult {
			public LIBSLine mLine;
			public double mFoundIntensity;
			public LineResult(LIBSLine line, double intensity) {
				mLine = line;
				mFoundIntensity = intensity;
			}
		}
		
		public AtomicElement mElement; 
		/**
		 * LineResult keeps Object equality, so addLine itself keeps a line matched by two peaks to
		 * one entry, with the first peak's intensity.
		 */
		public HashSet<LineResult> mFoundLines = new HashSet<>();
		
		public Collection<LIBSLine> getAllLines(){
			return getLines(mElement);
		}
		
		public void addLine(LIBSLine line, double intensity){
			for(LineResult found : mFoundLines) {
				if(found.mLine.equals(line)) {
					return;
				}
			}
			mFoundLines.add(new LineResult(line,intensity));
		}
		
		/**
		 * Averages found-to-reference intensity ratios over all in-range lines of the element,
		 * with unmatched lines counting as zero: ratios 0.4 and 0.6 with 4 in-range lines give
		 * 0.25.
		 */
		public double getWeight() {
			double weight = 0d;
			for(LineResult line : mFoundLines) {
				weight += line.mFoundIntensity/line.mLine.getIntensity();
			}
			return weight/numLines(mElement);
		}
		
		public double getMerit() {
			double merit = 0d;
			for(LineResult line : mFoundLines) {
				merit += (line.mFoundIntensity * line.mLine.getIntensity()) * 100d;
			}
			return merit;
		}
		
		public double getPercentPeaksFound() {
			return (100 * (mFoundLines.size()/(double)numLines(mElement)));
		}
		
		public int getNumLines() {
			return numLines(mElement);
		}
		
		public double getPercentLargePeaksFound() {
			double largeFound = 0;
			for(LineResult result : mFoundLines) {
				largeFound += (result.mLine.getIntensity() >= LARGE_PEAK_THRESHOLD ? 1 : 0);
			}
			// With no large lines in range and none found, this is 0.0/0, which is NaN; NaN fails
			// every comparison, so isRejected then decides on the all-lines share alone.
			return 100 * (largeFound /numLargeLines(mElement));
		}
		
		public boolean isRejected() {
			// With defaults, 3 of 12 lines (25%) passes the 15% rule, but 1 of 4 large lines (25%)
			// is under 50%, so the element is rejected.
			return	getPercentLargePeaksFound() < mSettings.mLargePeaksFoundPercentage ||
					getPercentPeaksFound() < mSettings.mPeaksFoundPercentage;
		}
	}
	
	
	private HashMap<AtomicElement, Result> mResults = new HashMap<>();
	
	
	private RawDataSpectrum mProcessedSpectrum;

	private final Settings mSettings;
	

	public WhatsThatCalc() {
		this(new Settings(
				DEFAULT_SEARCH_RANGE, 
				DEFAULT_UPPER_WL_SEARCH_RANGE, 
				DEFAULT_PEAKS_FOUND_PERCENTAGE, 
				DEFAULT_LARGE_PEAK_PERCENTAGE));
	}

	public WhatsThatCalc(Settings settings) {
		// The Settings object is kept, not copied, so later changes to its public fields change
		// what isRejected reports.
		mSettings = settings;
	}
	
	/**
	 * Counts lines strictly inside the valid range, after the same cap to 620 nm that
	 * analyzeSpectrum applies.
	 */
	public int numLines (AtomicElement element) {
		int retval = 0;
		final double min = mProcessedSpectrum.getValidRange().getMinimum();
		
		// spectra whose valid range ends between 740 and 770 nm are only counted up to 620 nm
		double max = mProcessedSpectrum.getValidRange().getMaximum();
		if(max > 740 && max < 770){
			max = 620;
		}
		
		for(LIBSLine line : mLines) {
			if(line.getWavelength() > min && line.getWavelength() < max){
				retval += line.getElement() == element ?  1 : 0;
			}
		}
		return retval;
	}
	
	/**
	 * Returns a filtered view over mLines with no wavelength limit, so it can include lines that
	 * numLines does not count.
	 */
	public Collection<LIBSLine> getLines(final AtomicElement element){
		return Collections2.filter(Arrays.asList(mLines), new Predicate<LIBSLine>(){

			@Override
			public boolean apply(LIBSLine input) {
				return input.getElement() == element;
			}
			
		});
	}
	
	public int numLargeLines (AtomicElement element) {
		int retval = 0;
		final double min = mProcessedSpectrum.getValidRange().getMinimum();
				
		double max = mProcessedSpectrum.getValidRange().getMaximum();
		if(max > 740 && max < 770){
			max = 620;
		}
		
		
		for(LIBSLine line : mLines) {
			if(line.getWavelength() > min && line.getWavelength() < max){
				retval += 
					(line.getElement() == element && line.getIntensity() >= LARGE_PEAK_THRESHOLD) ?  
							1 : 0;
			}
		}
		return retval;
	}
	
	
	private void addFoundPeak(LIBSLine line, double absoluteIntensity){
		Result result = mResults.get(line.getElement());
		// A Result is created only when an element gets its first matching line, so elements with
		// no matches never appear in getResult.
		if(result == null){
			result = new Result();
			result.mElement = line.getElement();
			mResults.put(line.getElement(), result);
		}
		
		result.addLine(line, absoluteIntensity);
	
	}
	public void analyzeSpectrum(Spectrum spectrum, LIBSLine[] lines, Set<AtomicElement> enabledElements) {
		mLines = lines;
		
		// The baseline is modelled on the raw spectrum and subtracted before normalizing; peaks
		// are found on that processed spectrum, which the range checks below also read.
		PolynomialSplineFunction bgModel = qbm.getModelBaseline(spectrum);
		mProcessedSpectrum = bgRm.doBackgroundRemoval(spectrum, bgModel);
		mProcessedSpectrum = mSpectrumNormalization.normalize(mProcessedSpectrum);
		List<Peak> peaks = peakFinding.findPeaks(mProcessedSpectrum);
		
		final double min = mProcessedSpectrum.getValidRange().getMinimum();
		
		
		double max = mProcessedSpectrum.getValidRange().getMaximum();
		// spectra whose valid range ends between 740 and 770 nm are only searched up to 620 nm
		if(max > 740 && max < 770){
			max = 620;
		}
		
		// Converts hundredths to nanometres, so the default 12 becomes 0.12 nm.
		double peakSearchWidth = (double)mSettings.mSearchRange/100;
		double upperPeakSearchWidth = (double)mSettings.mUpperWlSearchRange/100;
		
		for(Peak peak : peaks) {	
			logger.info(String.format("peak wl: %f absolute intensity: %f", peak.getWavelength(), peak.getAbsoluteIntensity()));
			for(LIBSLine line : lines) {
				if(!isLibsLineElementEnabled(line, enabledElements)){
					continue;
				}
				
				if(line.getWavelength() < min || line.getWavelength() > max) continue;
				
				// Lines above 650 nm use the wider window: with the default 25, a line at 656.3 nm
				// matches peaks from 656.05 to 656.55 nm inclusive.
				final double psw = line.getWavelength() > 650 ? upperPeakSearchWidth : peakSearchWidth;
				
				// Each peak is tested against every enabled line, so one peak lying near two
				// reference lines counts toward both, even when they belong to different elements.
				if(peak.getWavelength() >= line.getWavelength() - psw && peak.getWavelength() <= line.getWavelength() + psw){
					addFoundPeak(line, peak.getAbsoluteIntensity());
					logger.info(String.format("FOUND peak wl: %f absolute intensity: %f libsline wl: %f libsline intensity: %f", peak.getWavelength(), peak.getAbsoluteIntensity(), line.getWavelength(), line.getIntensity()));
				}
			}
		}
		for(Result r : mResults.values()){
			logger.info(String.format("%s ==> %.3g%% peaks found, %.3g%% large peaks found, %.3g merit points, %.3g weight, is rejected: %s", 
					r.mElement, r.getPercentPeaksFound(), r.getPercentLargePeaksFound(), r.getMerit(), r.getWeight(), r.isRejected()));
			for(Result.LineResult line : r.mFoundLines){
				logger.info(String.format("%.3g wavelength, %.5g found intensity, %.5g libsline intensity", 
						line.mLine.getWavelength(),line.mFoundIntensity, line.mLine.getIntensity() ));
				
			}
		}
		
	}

	
	public RawDataSpectrum getProcessedSpectrum(){
		return mProcessedSpectrum;
	}
	
	public List<Result> getResult(){
		// The list is new, but its Result objects are the live ones held by this calculator.
		return new ArrayList<>(mResults.values());
	}
	
	private boolean isLibsLineElementEnabled(LIBSLine ll, Set<AtomicElement> enabledElements){
		// A null set enables every element; elements are compared by reference.
		if(enabledElements == null){
			return true;
		}
		
		for(AtomicElement ae : enabledElements){
			if(ll.getElement() == ae){
				return true;
			}
		}
		
		return false;
	}
}
