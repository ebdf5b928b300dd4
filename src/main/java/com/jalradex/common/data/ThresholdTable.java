/*
 * Maps a model, element and curve key to per-element correction settings and applies them to
 * measured percentages, errors and IR means. getEntry creates and stores a default entry when the
 * key is missing. The getters and apply methods leave the table untouched and fall back to
 * defaults or return the input unchanged. Corrections are linear (value times slope plus offset),
 * optionally scaled and shifted further by a type standardization matched on atomic number.
 */
package com.jalradex.common.data;

import com.google.common.base.MoreObjects;
import com.jalradex.AtomicElement;
import com.jalradex.ngdata.TypeStandardization;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThresholdTable {
    private static final Logger LOGGER = LoggerFactory.getLogger(ThresholdTable.class.getSimpleName());

    /**********************************************************************************************/
    // Algorithm types
    public static final int ALGORITHM_AUTO = 0;
    public static final int ALGORITHM_CURVE = 1;
    public static final int ALGORITHM_FINGERPRINT = 2;

    /**
     * New entries start with ALGORITHM_CURVE, the same value as this default.
     */
    public static final int DEFAULT_ALGORITHM = ALGORITHM_CURVE;
    /**********************************************************************************************/
    // List of Default Values
    public static final double DEFAULT_THRESHOLD = 0.0001;
    public static final double DEFAULT_NSIGMA = 3;

    public static final double DEFAULT_HQI_THRESHOLD = 0.95;

    /**
     * Key fields are public and mutable; changing one after the key is stored changes its hash and
     * strands the entry in the map.
     */
    public static class Key {
        /**
         * This form leaves model and element null, so equals and hashCode throw on such a key. The
         * apply methods check for these nulls before any lookup.
         */
        public Key(){
        }
        public Key(String model, AtomicElement element, int curve){
            this.model = model;
            this.element = element;
            this.curve = curve;
        }
        public String model;
        public AtomicElement element;
        public int curve;

        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            boolean retval = false;
            if(obj instanceof Key){
                Key other = (Key) obj;
                // Model is compared by value, element by reference and curve numerically.
                retval = model.equals(other.model) && element == other.element && curve == other.curve;
            }
            return retval;
        }

        @Override
        public int hashCode() {
            // Keys that are equal under equals always share this XOR hash.
            return model.hashCode() ^ element.hashCode() ^ curve;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .addValue(model)
                    .addValue(element)
                    .addValue(curve)
                    .toString();
        }
    }

    /**
     * With slope 1 and every offset 0, a fresh entry leaves values unchanged in applyCorrection
     * and applyIRCorrection.
     */
    public static class Entry {
        public int type = ALGORITHM_CURVE;
        public double HQIThreshold = DEFAULT_HQI_THRESHOLD;
        public double offset = 0;
        public double slope = 1.0;
        public double typeCalOffset = 0;
        public double typeCalSlope = 1.0;
        public double IROffset = 0.;
        public double IRSlope = 1.0;
        public double DCOffset = 0.;
        public double threshold = DEFAULT_THRESHOLD;
        public double nSigma = DEFAULT_NSIGMA;

        /**
         * Copies all fields except type and HQIThreshold, which keep their current values.
         */
        public void set(Entry entry) {
            offset = entry.offset;
            slope = entry.slope;
            typeCalOffset = entry.typeCalOffset;
            typeCalSlope = entry.typeCalSlope;
            IROffset = entry.IROffset;
            IRSlope = entry.IRSlope;
            DCOffset = entry.DCOffset;
            threshold = entry.threshold;
            nSigma = entry.nSigma;
        }

        @Override
        public String toString() {
            // Lists all fields except type and HQIThreshold.
            return MoreObjects.toStringHelper(this)
                    .add("offset", offset)
                    .add("slope", slope)
                    .add("typeCalOffset", typeCalOffset)
                    .add("typeCalSlope", typeCalSlope)
                    .add("threshold", threshold)
                    .add("sigma", nSigma)
                    .add("IRSlope", IRSlope)
                    .add("IROffset", IROffset)
                    .add("DCOffset", DCOffset)
                    .toString();
        }
    }

    /**
     * Keyed by value through Key.equals and hashCode, so a new Key with the same fields finds the
     * same entry.
     */
    private HashMap<Key, Entry> mTable = new HashMap<Key, Entry>();


    /**
     * Returns the live map, not a copy, so changes by callers affect this table.
     */
    public HashMap<Key, Entry> getTable() {
        return mTable;
    }

    /**
     * Stores the given object itself, replacing any entry for the key; later edits to it show
     * through the table.
     */
    public void setEntry(Key key, Entry entry) {
        mTable.put(key, entry);
    }

    /**
     * Unlike the other readers, this inserts a default Entry when the key is missing. The returned
     * object can then be edited in place, and containsKey becomes true.
     */
    public Entry getEntry(Key key) {
        Entry entry = mTable.get(key);
        if (entry == null) {
            entry = new Entry();
            mTable.put(key, entry);
        }
        return entry;
    }

    public boolean containsKey(Key key) {
        return mTable.containsKey(key);
    }

    /**
     * A missing key yields DEFAULT_NSIGMA (3) without adding an entry.
     */
    public double getNSigma(Key key) {
        Entry entry = mTable.get(key);
        if (entry == null) {
            return DEFAULT_NSIGMA;
        } else {
            return entry.nSigma;
        }
    }

    /**
     * A missing key yields DEFAULT_THRESHOLD (0.0001) without adding an entry.
     */
    public double getThreshold(Key key) {
        Entry entry = mTable.get(key);
        if (entry == null) {
            return DEFAULT_THRESHOLD;
        } else {
            return entry.threshold;
        }
    }

    /**
     * Same as the three-argument form with no type standardization.
     */
    public double applyCorrection(Key key, double percent){
        return applyCorrection(key, percent,null);
    }

    public double applyCorrection(Key key, double percent, List<TypeStandardization> corrections){
        double correctedPercent = percent;

        // A key without model or element is never looked up, because hashing it would dereference
        // null.
        if(key.model == null || key.element == null) {
            return correctedPercent;
        }

        int tableAtomicNum = key.element.atomicNumber;

        Entry entry = mTable.get(key);
        if (entry == null) {
            return correctedPercent;
        }

        double factor = entry.slope;
        // DCOffset adds to the offset here, but applyCorrectionToError does not use it.
        double offset = entry.offset + entry.DCOffset;

        LOGGER.info("BEFORE CORRECTION factor={}, offset={}",factor,offset);

        // Apply the type standardization for this element, if present
        if(corrections != null && corrections.size() > 0){
            TypeStandardization correction = getTypeStdCorrectionByAtomicNum(tableAtomicNum,corrections);
            if( correction != null ){
                factor *= correction.getTypeStdFactor();
                offset += correction.getTypeStdOffset();

                LOGGER.info("AFTER CORRECTION factor={}, offset={}",factor,offset);
            }
        }

        // Example: slope 1.1, offset 0.2, DCOffset 0.1, type factor 0.9 and type offset 0.05 give
        // factor 0.99 and offset 0.35, so 10 becomes 9.9 + 0.35 = 10.25.
        correctedPercent = percent * factor + offset;

        return correctedPercent;
    }

    /**
     * Scales an error by the same combined factor as applyCorrection but applies no offset. For
     * example, error 0.5 with slope 1.1 and type factor 0.9 gives 0.495.
     */
    public double applyCorrectionToError(Key key, double error, List<TypeStandardization> corrections){
        double correctedError = error;

        if(key.model == null || key.element == null) {
            return correctedError;
        }

        int tableAtomicNum = key.element.atomicNumber;

        Entry entry = mTable.get(key);
        if (entry == null) {
            return correctedError;
        }

        double factor = entry.slope;

        // Apply the type standardization factor for this element, if present
        if(corrections != null && corrections.size() > 0 ){
            TypeStandardization correction = getTypeStdCorrectionByAtomicNum(tableAtomicNum,corrections);
            if( correction != null ){
                factor *= correction.getTypeStdFactor();
            }
        }

        correctedError = error * factor;

        return correctedError;
    }

    /**
     * A linear scan that returns the first correction with a matching atomic number; a null or
     * empty list, or no match, gives null.
     */
    private TypeStandardization getTypeStdCorrectionByAtomicNum(int atomicNum, List<TypeStandardization> corrections){
        TypeStandardization correction = null;
        if (corrections != null && corrections.size() > 0) {
            for (TypeStandardization typeStd : corrections) {
                if (typeStd.getAtomicNumber() == atomicNum) {
                    correction = typeStd;
                    break;
                }
            }
        }
        return correction;
    }

    /**
     * Missing model, element or entry returns the mean unchanged. Otherwise, for example, IRSlope
     * 2 and IROffset -1 turn a mean of 3 into 5.
     */
    public double applyIRCorrection(Key key, double irMean) {
        if(key.model == null || key.element == null) {
            return irMean;
        }

        Entry entry = mTable.get(key);
        if (entry == null) {
            return irMean;
        }

        return entry.IRSlope * irMean + entry.IROffset;

    }
}
