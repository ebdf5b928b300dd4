/*
 * Stores calibration values for each combination of calibration base, element and beam in one
 * typed ArrayTable: detection threshold, n-sigma critical value, chemical offset and slope, and
 * user factor and offset. Lookups return fixed defaults when no row matches. Overloads that take a
 * combined string such as "BASE_0" split it into a base name and a 1-based beam, then delegate to
 * the overloads that take an explicit beam. Every keyed read or write sets the keys on a static
 * MultikeyBinarySearch shared by all instances and searches while holding that object's lock.
 * Setters either update the matching row or insert a new row at the reported insertion point,
 * filling the other columns with the DEFAULT_ constants; trim() later removes rows left entirely
 * at defaults.
 */
package com.jalradex;

import com.devsmart.ArrayTable;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * ThresholdTable manages a sorted `ArrayTable`. It allows us to lookup
 * calibration information for base-element-beam tuples.
 */
public class ThresholdTable {
    /**
     * Defaults returned by the getters when no row matches, and written into the untouched columns
     * of rows that the setters insert; trim() removes a row only when all six value columns equal
     * these.
     */
    public static final double DEFAULT_NSIGMA = 3;
    /**
     * Only used by getDetectNSigma as a fallback for Cr, Cd, Hg or Pb in RoHS mode; no setter ever
     * writes it into a row.
     */
    public static final double DEFAULT_ROHS_NSIGMA = 0;
    public static final double DEFAULT_DETECT_THRESHOLD = 0;
    public static final double DEFAULT_CHEMOFFSET = 0;
    public static final double DEFAULT_CHEMSLOPE = 1;
    public static final double DEFAULT_USEROFFSET = 0;
    public static final double DEFAULT_USERFACTOR = 1;

    /**
     * Column indexes into mTable; they must follow the order of the types given to
     * createWithColumnTypes and the argument order of every insertAt call below.
     */
    public static final int COLUMN_CALIBRATION_BASE = 0;
    public static final int COLUMN_ELEMENT = 1;
    public static final int COLUMN_BEAM = 2;
    public static final int COLUMN_NSIGMA = 3;
    public static final int COLUMN_THRESHOLD = 4;
    public static final int COLUMN_CHEMADJUST_OFFSET = 5;
    public static final int COLUMN_CHEMADJUST_SLOPE = 6;
    public static final int COLUMN_USERFACTOR = 7;
    public static final int COLUMN_USEROFFSET = 8;

    /**
     * Orders rows by base string, then by ascending atomic number; beam is not part of this
     * ordering, and it is applied only in the constructor, while the table is still empty.
     */
    private static ArrayTable.RowComparator COMPARATOR = new ArrayTable.ChainedRowComparator(
            new ArrayTable.StringRowComparator(COLUMN_CALIBRATION_BASE),
            new ArrayTable.AscIntRowComparator(COLUMN_ELEMENT));

    /**
     * Three-key search over base, element and beam, shared by every instance through this static
     * field. It returns the matching row index, or a negative value that the setters turn into an
     * insertion point with -1 - index.
     */
    private static ArrayTable.MultikeyBinarySearch BINARY_SEARCH = new ArrayTable.MultikeyBinarySearch.Builder()
            .addObj(COLUMN_CALIBRATION_BASE, new ArrayTable.StringRowComparator(COLUMN_CALIBRATION_BASE).getComparator())
            .addIntAsc(COLUMN_ELEMENT)
            .addIntAsc(COLUMN_BEAM)
            .build();

    /**
     * Searches on the base alone, so a hit is some row of that base, not necessarily the first
     * one; callers then scan outward in both directions from it. It is locked on its own monitor,
     * separately from BINARY_SEARCH.
     */
    private static ArrayTable.MultikeyBinarySearch BINARY_SEARCH_COMPARATOR_FOR_BASE = new ArrayTable.MultikeyBinarySearch.Builder()
            .addObj(COLUMN_CALIBRATION_BASE, new ArrayTable.StringRowComparator(COLUMN_CALIBRATION_BASE).getComparator())
            .build();

    /**
     * Row layout: base string, atomic number and 1-based beam as keys, followed by six double
     * value columns.
     */
    private ArrayTable mTable = ArrayTable.createWithColumnTypes(
            String.class, /*COLUMN_CALIBRATION_BASE*/
            int.class, /*COLUMN_ELEMENT (atomic number)*/
            int.class, /*COLUMN_BEAM*/
            double.class, /*COLUMN_NSIGMA*/
            double.class, /*COLUMN_THRESHOLD*/
            double.class, /*COLUMN_CHEMADJUST_OFFSET*/
            double.class, /*COLUMN_CHEMADJUST_SLOPE*/
            double.class, /*COLUMN_USERFACTOR*/
            double.class /*COLUMN_USEROFFSET*/
    );

    public ThresholdTable() {
        mTable.sort(COMPARATOR);
    }

    /**
     * Returns the table field itself; edits made through it skip the search locks and must keep
     * rows in base, element, beam order or later searches can miss rows.
     */
    public ArrayTable getTable() {
        return mTable;
    }

    public int search(String model, AtomicElement element) {
        // Splits on '_': the part after the first underscore is a 0-based beam index that becomes
        // 1-based, so "BASE_0" looks up base "BASE" with beam 1 and "BASE_2" with beam 3. With no
        // underscore the beam is 1, and parts after a second underscore are ignored. A non-numeric
        // suffix throws NumberFormatException, and model must be non-null because split runs
        // before any check. Every two-argument overload below parses the same way.
        String[] modelBeamArr = model.split("_");

        if(modelBeamArr.length > 1) {
            // Get beam number
            int beam = Integer.parseInt(modelBeamArr[1])+1;

            // Change cal base string
            String modelParse = modelBeamArr[0];

            return search(modelParse, element, beam);
        }

        return search(model, element, 1 /*beam*/);
    }

    /**
     * Returns the index of the row matching all three keys exactly, or a negative value when there
     * is none.
     */
    public int search(String model, AtomicElement element, int beam) {
        Preconditions.checkArgument(model != null && element != null);

        // Setting the keys and searching must happen under one lock, since another thread could
        // otherwise overwrite a key between setKey and search.
        synchronized (BINARY_SEARCH) {
            BINARY_SEARCH.setKey(COLUMN_CALIBRATION_BASE, model);
            BINARY_SEARCH.setKey(COLUMN_ELEMENT, element.atomicNumber);
            // important: index is 0 based, beams are 1 based
            BINARY_SEARCH.setKey(COLUMN_BEAM, beam);
            return BINARY_SEARCH.search(mTable);
        }
    }

    public double getDetectThreshold(String model, AtomicElement element) {
        String[] modelBeamArr = model.split("_");

        if(modelBeamArr.length > 1) {
            // Get beam number
            int beam = Integer.parseInt(modelBeamArr[1])+1;

            // Change cal base string
            String modelParse = modelBeamArr[0];

            return getDetectThreshold(modelParse, element, beam);
        }

        return getDetectThreshold(model, element, 1 /*beam*/);
    }

    /**
     * A null model or element, or a missing row, yields DEFAULT_DETECT_THRESHOLD (0), so callers
     * cannot tell a missing row from a stored 0.
     */
    public double getDetectThreshold(String model, AtomicElement element, int beam) {
        if (model == null || element == null) {
            return DEFAULT_DETECT_THRESHOLD;
        }

        synchronized (BINARY_SEARCH) {
            BINARY_SEARCH.setKey(COLUMN_CALIBRATION_BASE, model);
            BINARY_SEARCH.setKey(COLUMN_ELEMENT, element.atomicNumber);
            // important: index is 0 based, beams are 1 based
            BINARY_SEARCH.setKey(COLUMN_BEAM, beam);

            int index = BINARY_SEARCH.search(mTable);
            if (index >= 0) {
                return mTable.getDouble(index, COLUMN_THRESHOLD);
            }
            return DEFAULT_DETECT_THRESHOLD;
        }
    }

    /**
     * Reads by raw row index with no lock and no range check here, so row must already be valid,
     * for example a non-negative result from search().
     */
    public double getDetectThreshold(int row) {
        return mTable.getDouble(row, COLUMN_THRESHOLD);
    }

    public void setDetectThreshold(String model, AtomicElement element, double percent) {
        String[] modelBeamArr = model.split("_");

        if(modelBeamArr.length > 1) {
            // Get beam number
            int beam = Integer.parseInt(modelBeamArr[1])+1;

            // Change cal base string
            String modelParse = modelBeamArr[0];

            setDetectThreshold(modelParse, element, percent, beam);
            return;
        }

        setDetectThreshold(model, element, percent, 1 /*beam*/);
    }

    /**
     * Rejects a negative percent. When a row matches, only its threshold changes; otherwise a row
     * is inserted at -1 - index, so a search result of -3 inserts at row 2, with DEFAULT_NSIGMA,
     * default chemical and user values and this threshold.
     */
    public void setDetectThreshold(String model, AtomicElement element, double percent, int beam) {
        Preconditions.checkArgument(model != null && element != null);
        Preconditions.checkArgument(percent >= 0);
        synchronized (BINARY_SEARCH) {
            BINARY_SEARCH.setKey(COLUMN_CALIBRATION_BASE, model);
            BINARY_SEARCH.setKey(COLUMN_ELEMENT, element.atomicNumber);
            // important: index is 0 based, beams are 1 based
            BINARY_SEARCH.setKey(COLUMN_BEAM, beam);

            int index = BINARY_SEARCH.search(mTable);
            if (index >= 0) {
                mTable.setDouble(index, COLUMN_THRESHOLD, percent);
            } else {
                mTable.insertAt(-1 - index,
                        model,
                        element.atomicNumber,
                        beam,
                        DEFAULT_NSIGMA,
                        percent,
                        DEFAULT_CHEMOFFSET,
                        DEFAULT_CHEMSLOPE,
                        DEFAULT_USERFACTOR,
                        DEFAULT_USEROFFSET
                );
            }
        }
    }

    /**
     * Always uses non-RoHS mode, so a missing row gives DEFAULT_NSIGMA (3).
     */
    public double getDetectNSigma(String model, AtomicElement element) {
        String[] modelBeamArr = model.split("_");

        if(modelBeamArr.length > 1) {
            // Get beam number
            int beam = Integer.parseInt(modelBeamArr[1])+1;

            // Change cal base string
            String modelParse = modelBeamArr[0];

            return getDetectNSigma(false, modelParse, element, beam);
        }

        return getDetectNSigma(false, model, element, 1 /*beam*/);
    }

    public double getDetectNSigma(boolean isRohsMode, String model, AtomicElement element) {
        String[] modelBeamArr = model.split("_");

        if(modelBeamArr.length > 1) {
            // Get beam number
            int beam = Integer.parseInt(modelBeamArr[1])+1;

            // Change cal base string
            String modelParse = modelBeamArr[0];

            return getDetectNSigma(isRohsMode, modelParse, element, beam);
        }

        return getDetectNSigma(isRohsMode, model, element, 1 /*beam*/);
    }

    /**
     * A stored row always wins; RoHS mode changes only the fallback. With isRohsMode true and
     * symbol Cr, Cd, Hg or Pb, a missing row gives 0, otherwise 3. A null model or element returns
     * 3 even in RoHS mode.
     */
    public double getDetectNSigma(boolean isRohsMode, String model, AtomicElement element, int beam) {
        if (model == null || element == null) {
            return DEFAULT_NSIGMA;
        }

        boolean isRohsElement = false;
        // contentEquals compares case-sensitively, so a symbol such as "PB" would not count as a
        // RoHS element.
        if (isRohsMode && (element.symbol.contentEquals("Cr") || element.symbol.contentEquals("Cd") || element.symbol.contentEquals("Hg") || element.symbol.contentEquals("Pb"))) {
            isRohsElement = true;
        }

        synchronized (BINARY_SEARCH) {
            BINARY_SEARCH.setKey(COLUMN_CALIBRATION_BASE, model);
            BINARY_SEARCH.setKey(COLUMN_ELEMENT, element.atomicNumber);
            // important: index is 0 based, beams are 1 based
            BINARY_SEARCH.setKey(COLUMN_BEAM, beam);

            int index = BINARY_SEARCH.search(mTable);
            if (index >= 0) {
                return mTable.getDouble(index, COLUMN_NSIGMA);
            }
            return isRohsElement ? DEFAULT_ROHS_NSIGMA : DEFAULT_NSIGMA;
        }
    }

    /**
     * Like getDetectThreshold(int), this reads a raw row index with no lock and no range check
     * here.
     */
    public double getDetectNSigma(int row) {
        return mTable.getDouble(row, COLUMN_NSIGMA);
    }

    public void setCriticalValue(String model, AtomicElement element, double criticalValue) {
        String[] modelBeamArr = model.split("_");

        if(modelBeamArr.length > 1) {
            // Get beam number
            int beam = Integer.parseInt(modelBeamArr[1])+1;

            // Change cal base string
            String modelParse = modelBeamArr[0];

            setCriticalValue(modelParse, element, criticalValue, beam);
            return;
        }

        setCriticalValue(model, element, criticalValue, 1 /*beam*/);
    }

    /**
     * The critical value is stored in the NSIGMA column, which getDetectNSigma reads; a newly
     * inserted row gets threshold 0 and default chemical and user values.
     */
    public void setCriticalValue(String model, AtomicElement element, double criticalValue, int beam) {
        Preconditions.checkArgument(model != null && element != null);
        synchronized (BINARY_SEARCH) {
            BINARY_SEARCH.setKey(COLUMN_CALIBRATION_BASE, model);
            BINARY_SEARCH.setKey(COLUMN_ELEMENT, element.atomicNumber);
            // important: index is 0 based, beams are 1 based
            BINARY_SEARCH.setKey(COLUMN_BEAM, beam);

            int index = BINARY_SEARCH.search(mTable);
            if (index >= 0) {
                mTable.setDouble(index, COLUMN_NSIGMA, criticalValue);
            } else {
                mTable.insertAt(-1 - index,
                        model,
                        element.atomicNumber,
                        beam,
                        criticalValue,
                        DEFAULT_DETECT_THRESHOLD,
                        DEFAULT_CHEMOFFSET,
                        DEFAULT_CHEMSLOPE,
                        DEFAULT_USERFACTOR,
                        DEFAULT_USEROFFSET
                );
            }
        }
    }

    public void setChemAdjust(String model, AtomicElement element, double offset, double slope) {
        String[] modelBeamArr = model.split("_");

        if(modelBeamArr.length > 1) {
            // Get beam number
            int beam = Integer.parseInt(modelBeamArr[1])+1;

            // Change cal base string
            String modelParse = modelBeamArr[0];

            setChemAdjust(modelParse, element, offset, slope, beam);
            return;
        }

        setChemAdjust(model, element, offset, slope, 1 /*beam*/);
    }

    /**
     * Writes offset and slope as a pair; a newly inserted row keeps the default n-sigma, threshold
     * and user values.
     */
    public void setChemAdjust(String model, AtomicElement element, double offset, double slope, int beam) {
        Preconditions.checkArgument(model != null && element != null);
        synchronized (BINARY_SEARCH) {
            BINARY_SEARCH.setKey(COLUMN_CALIBRATION_BASE, model);
            BINARY_SEARCH.setKey(COLUMN_ELEMENT, element.atomicNumber);
            // important: index is 0 based, beams are 1 based
            BINARY_SEARCH.setKey(COLUMN_BEAM, beam);

            int index = BINARY_SEARCH.search(mTable);
            if (index >= 0) {
                mTable.setDouble(index, COLUMN_CHEMADJUST_OFFSET, offset);
                mTable.setDouble(index, COLUMN_CHEMADJUST_SLOPE, slope);
            } else {
                mTable.insertAt(-1 - index,
                        model,
                        element.atomicNumber,
                        beam,
                        DEFAULT_NSIGMA,
                        DEFAULT_DETECT_THRESHOLD,
                        offset,
                        slope,
                        DEFAULT_USERFACTOR,
                        DEFAULT_USEROFFSET
                );
            }
        }
    }

    /**
     * There is no model-string overload for this method, so callers pass the 1-based beam
     * themselves. A new row gets default n-sigma, threshold, chemical offset and slope.
     */
    public void setChemAdjustUserFactorAndOffset(String model, AtomicElement element, double userFactor, double userOffset, int beam) {
        Preconditions.checkArgument(model != null && element != null);
        synchronized (BINARY_SEARCH) {
            BINARY_SEARCH.setKey(COLUMN_CALIBRATION_BASE, model);
            BINARY_SEARCH.setKey(COLUMN_ELEMENT, element.atomicNumber);
            // important: index is 0 based, beams are 1 based
            BINARY_SEARCH.setKey(COLUMN_BEAM, beam);

            int index = BINARY_SEARCH.search(mTable);
            if (index >= 0) {
                mTable.setDouble(index, COLUMN_USEROFFSET, userOffset);
                mTable.setDouble(index, COLUMN_USERFACTOR, userFactor);
            } else {
                mTable.insertAt(-1 - index,
                        model,
                        element.atomicNumber,
                        beam,
                        DEFAULT_NSIGMA,
                        DEFAULT_DETECT_THRESHOLD,
                        DEFAULT_CHEMOFFSET,
                        DEFAULT_CHEMSLOPE,
                        userFactor,
                        userOffset
                );
            }
        }
    }

    /**
     * Writes all four adjustment columns after a single search; the order of the insertAt
     * arguments, userFactor before userOffset, follows the column order, not the order of this
     * method's parameters.
     */
    public void setChemAdjustUserFactorAndOffset(String model, AtomicElement element, double offset, double slope, double userFactor, double userOffset, int beam) {
        Preconditions.checkArgument(model != null && element != null);
        synchronized (BINARY_SEARCH) {
            BINARY_SEARCH.setKey(COLUMN_CALIBRATION_BASE, model);
            BINARY_SEARCH.setKey(COLUMN_ELEMENT, element.atomicNumber);
            // important: index is 0 based, beams are 1 based
            BINARY_SEARCH.setKey(COLUMN_BEAM, beam);

            int index = BINARY_SEARCH.search(mTable);
            if (index >= 0) {
                mTable.setDouble(index, COLUMN_CHEMADJUST_OFFSET, offset);
                mTable.setDouble(index, COLUMN_CHEMADJUST_SLOPE, slope);
                mTable.setDouble(index, COLUMN_USEROFFSET, userOffset);
                mTable.setDouble(index, COLUMN_USERFACTOR, userFactor);
            } else {
                mTable.insertAt(-1 - index,
                        model,
                        element.atomicNumber,
                        beam,
                        DEFAULT_NSIGMA,
                        DEFAULT_DETECT_THRESHOLD,
                        offset,
                        slope,
                        userFactor,
                        userOffset
                );
            }
        }
    }

    /**
     * Changes only the user factor of an existing row; a newly inserted row gets the default user
     * offset of 0.
     */
    public void setChemAdjustUserFactorOnly(String model, AtomicElement element, double userFactor, int beam) {
        Preconditions.checkArgument(model != null && element != null);
        synchronized (BINARY_SEARCH) {
            BINARY_SEARCH.setKey(COLUMN_CALIBRATION_BASE, model);
            BINARY_SEARCH.setKey(COLUMN_ELEMENT, element.atomicNumber);
            // important: index is 0 based, beams are 1 based
            BINARY_SEARCH.setKey(COLUMN_BEAM, beam);

            int index = BINARY_SEARCH.search(mTable);
            if (index >= 0) {
                mTable.setDouble(index, COLUMN_USERFACTOR, userFactor);
            } else {
                mTable.insertAt(-1 - index,
                        model,
                        element.atomicNumber,
                        beam,
                        DEFAULT_NSIGMA,
                        DEFAULT_DETECT_THRESHOLD,
                        DEFAULT_CHEMOFFSET,
                        DEFAULT_CHEMSLOPE,
                        userFactor,
                        DEFAULT_USEROFFSET
                );
            }
        }
    }

    /**
     * Changes only the user offset of an existing row; a newly inserted row gets the default user
     * factor of 1.
     */
    public void setChemAdjustUserOffsetOnly(String model, AtomicElement element, double userOffset, int beam) {
        Preconditions.checkArgument(model != null && element != null);
        synchronized (BINARY_SEARCH) {
            BINARY_SEARCH.setKey(COLUMN_CALIBRATION_BASE, model);
            BINARY_SEARCH.setKey(COLUMN_ELEMENT, element.atomicNumber);
            // important: index is 0 based, beams are 1 based
            BINARY_SEARCH.setKey(COLUMN_BEAM, beam);

            int index = BINARY_SEARCH.search(mTable);
            if (index >= 0) {
                mTable.setDouble(index, COLUMN_USEROFFSET, userOffset);
            } else {
                mTable.insertAt(-1 - index,
                        model,
                        element.atomicNumber,
                        beam,
                        DEFAULT_NSIGMA,
                        DEFAULT_DETECT_THRESHOLD,
                        DEFAULT_CHEMOFFSET,
                        DEFAULT_CHEMSLOPE,
                        DEFAULT_USERFACTOR,
                        userOffset
                );
            }
        }
    }

    public double getUserOffset(String model, AtomicElement element) {
        String[] modelBeamArr = model.split("_");

        if(modelBeamArr.length > 1) {
            // Get beam number
            int beam = Integer.parseInt(modelBeamArr[1])+1;

            // Change cal base string
            String modelParse = modelBeamArr[0];

            return getUserOffset(modelParse, element, beam);
        }

        return getUserOffset(model, element, 1 /*beam*/);
    }

    public double getUserFactor(String model, AtomicElement element) {
        String[] modelBeamArr = model.split("_");

        if(modelBeamArr.length > 1) {
            // Get beam number
            int beam = Integer.parseInt(modelBeamArr[1])+1;

            // Change cal base string
            String modelParse = modelBeamArr[0];

            return getUserFactor(modelParse, element, beam);
        }

        return getUserFactor(model, element, 1 /*beam*/);
    }

    public double getChemOffset(String model, AtomicElement element) {
        String[] modelBeamArr = model.split("_");

        if(modelBeamArr.length > 1) {
            // Get beam number
            int beam = Integer.parseInt(modelBeamArr[1])+1;

            // Change cal base string
            String modelParse = modelBeamArr[0];

            return getChemOffset(modelParse, element, beam);
        }

        return getChemOffset(model, element, 1 /*beam*/);
    }

    /**
     * Unlike getDetectThreshold and getDetectNSigma, a null model or element throws
     * IllegalArgumentException here instead of returning a default; a missing row gives 1.
     */
    public double getUserFactor(String model, AtomicElement element, int beam) {
        Preconditions.checkArgument(model != null && element != null);
        synchronized (BINARY_SEARCH) {
            BINARY_SEARCH.setKey(COLUMN_CALIBRATION_BASE, model);
            BINARY_SEARCH.setKey(COLUMN_ELEMENT, element.atomicNumber);
            // important: index is 0 based, beams are 1 based
            BINARY_SEARCH.setKey(COLUMN_BEAM, beam);

            int index = BINARY_SEARCH.search(mTable);
            if (index >= 0) {
                return mTable.getDouble(index, COLUMN_USERFACTOR);
            }
            return DEFAULT_USERFACTOR;
        }
    }

    /**
     * A missing row gives DEFAULT_USEROFFSET (0); null arguments throw IllegalArgumentException.
     */
    public double getUserOffset(String model, AtomicElement element, int beam) {
        Preconditions.checkArgument(model != null && element != null);
        synchronized (BINARY_SEARCH) {
            BINARY_SEARCH.setKey(COLUMN_CALIBRATION_BASE, model);
            BINARY_SEARCH.setKey(COLUMN_ELEMENT, element.atomicNumber);
            // important: index is 0 based, beams are 1 based
            BINARY_SEARCH.setKey(COLUMN_BEAM, beam);

            int index = BINARY_SEARCH.search(mTable);
            if (index >= 0) {
                return mTable.getDouble(index, COLUMN_USEROFFSET);
            }
            return DEFAULT_USEROFFSET;
        }
    }

    /**
     * A missing row gives DEFAULT_CHEMOFFSET (0); null arguments throw IllegalArgumentException.
     */
    public double getChemOffset(String model, AtomicElement element, int beam) {
        Preconditions.checkArgument(model != null && element != null);
        synchronized (BINARY_SEARCH) {
            BINARY_SEARCH.setKey(COLUMN_CALIBRATION_BASE, model);
            BINARY_SEARCH.setKey(COLUMN_ELEMENT, element.atomicNumber);
            // important: index is 0 based, beams are 1 based
            BINARY_SEARCH.setKey(COLUMN_BEAM, beam);

            int index = BINARY_SEARCH.search(mTable);
            if (index >= 0) {
                return mTable.getDouble(index, COLUMN_CHEMADJUST_OFFSET);
            }
            return DEFAULT_CHEMOFFSET;
        }
    }

    /**
     * Walks from index toward the start or toward bound and checks each row whose base matches
     * case-insensitively and whose beam matches exactly, returning false as soon as such a row's
     * slope is not exactly 1.
     */
    private boolean searchBase(String base, int beam, int index, int bound, boolean forwardDirection) {
        boolean retValue = true;
        // The loop stops early only when retValue turns false; it does not stop at a change of
        // base, so a passing scan visits every row in that direction. The backward scan ignores
        // bound and stops below 0.
        for (; retValue && (forwardDirection ? index < bound : index >= 0); index = forwardDirection ? index + 1 : index - 1) {
            Object result = mTable.getObject(index, COLUMN_CALIBRATION_BASE);
            int beamInt = mTable.getInt(index, COLUMN_BEAM);
            if((result instanceof String) && ((String) result).equalsIgnoreCase(base) && beamInt == beam) {
                retValue = mTable.getDouble(index, COLUMN_CHEMADJUST_SLOPE) == DEFAULT_CHEMSLOPE;
            }
        }

        return retValue;
    }

    /**
     * Passes the stored 1-based beam value 1, unlike getElementsForBase and getBeamsForBase, which
     * use 0-based beams.
     */
    public boolean haveDefaultChemSlopeValues(String base) {
        return haveDefaultChemSlopeValues(base, 1);
    }

    /**
     * True only if the base has at least one row and every row of that base with this beam has
     * slope exactly 1. A base whose rows all belong to other beams also returns true, while an
     * unknown base returns false.
     */
    public boolean haveDefaultChemSlopeValues(String base, int beam) {
        Preconditions.checkArgument(base != null);

        int index;
        synchronized (BINARY_SEARCH_COMPARATOR_FOR_BASE) {
            BINARY_SEARCH_COMPARATOR_FOR_BASE.setKey(COLUMN_CALIBRATION_BASE, base);
            index = BINARY_SEARCH_COMPARATOR_FOR_BASE.search(mTable);
        }

        // The backward scan starts at the hit itself and the forward scan at the row after it, so
        // each row is checked once.
        boolean retValue = index >= 0 &&
                searchBase(base, beam, index, 0, false) &&
                searchBase(base, beam, index + 1, mTable.rows(), true);

        return retValue;
    }

    public double getChemSlope(String model, AtomicElement element) {
        String[] modelBeamArr = model.split("_");

        if(modelBeamArr.length > 1) {
            // Get beam number
            int beam = Integer.parseInt(modelBeamArr[1])+1;

            // Change cal base string
            String modelParse = modelBeamArr[0];

            return getChemSlope(modelParse, element, beam);
        }

        return getChemSlope(model, element, 1 /*beam*/);
    }

    /**
     * A missing row gives DEFAULT_CHEMSLOPE (1); null arguments throw IllegalArgumentException.
     */
    public double getChemSlope(String model, AtomicElement element, int beam) {
        Preconditions.checkArgument(model != null && element != null);
        synchronized (BINARY_SEARCH) {
            BINARY_SEARCH.setKey(COLUMN_CALIBRATION_BASE, model);
            BINARY_SEARCH.setKey(COLUMN_ELEMENT, element.atomicNumber);
            // important: index is 0 based, beams are 1 based
            BINARY_SEARCH.setKey(COLUMN_BEAM, beam);

            int index = BINARY_SEARCH.search(mTable);
            if (index >= 0) {
                return mTable.getDouble(index, COLUMN_CHEMADJUST_SLOPE);
            }
            return DEFAULT_CHEMSLOPE;
        }
    }

    /**
     * Removes every row whose values are all defaults.
     */
    public void trim() {
        // Uses exact == comparisons, so a value only close to its default, such as a slope of
        // 0.9999999, keeps the row; rows() is re-read on each pass because deletions shrink the
        // table.
        for (int i = 0; i < mTable.rows(); i++) {
            double chemAdjSlope = mTable.getDouble(i, COLUMN_CHEMADJUST_SLOPE);
            double chemAdjOffset = mTable.getDouble(i, COLUMN_CHEMADJUST_OFFSET);
            double detectThreshold = mTable.getDouble(i, COLUMN_THRESHOLD);
            double criticalValue = mTable.getDouble(i, COLUMN_NSIGMA);
            double userFactor = mTable.getDouble(i, COLUMN_USERFACTOR);
            double userOffset = mTable.getDouble(i, COLUMN_USEROFFSET);

            if (chemAdjSlope == DEFAULT_CHEMSLOPE &&
                chemAdjOffset == DEFAULT_CHEMOFFSET &&
                detectThreshold == DEFAULT_DETECT_THRESHOLD &&
                criticalValue == DEFAULT_NSIGMA &&
                userFactor == DEFAULT_USERFACTOR &&
                userOffset == DEFAULT_USEROFFSET)
            {
                mTable.deleteRow(i);
                // the next row has moved into position i
                i--;
            }
        }
    }

    /**
     * Returns the calibration bases that have rows for the given 0-based beam index.
     */
    public ArrayList<String> getCalibrationBases(int beam) {
        // Scans every row in a linear pass. The HashSet drops duplicate bases and leaves the list
        // order unspecified, and an empty table gives an empty list.
        HashSet<String> basesSet = new HashSet<String>();
        int index = 0;

        while(index < mTable.rows()) {
            int actualBeam = mTable.getInt(index, COLUMN_BEAM);

            // The beam argument is 0-based while stored beams are 1-based, so beam 0 matches
            // stored beam 1.
            if(actualBeam == beam + 1) {
                String base = mTable.getObject(index, COLUMN_CALIBRATION_BASE).toString();
                basesSet.add(base);
            }

            ++index;
        }

        return new ArrayList<String>(basesSet);
    }

    /**
     * Walks from index in one direction and stops at the first row with a different base. This
     * relies on rows of one base being adjacent, which the base-first search order used for
     * inserts maintains. Rows of other beams are skipped, as are atomic numbers for which
     * getElementByAtomicNum returns null.
     */
    private void getElements(String base, int beam, int index, int bound,
                            boolean forwardDirection, ArrayList<AtomicElement> elements) {
        for (;(forwardDirection ? index < bound : index >= 0);
             index = forwardDirection ? index + 1 : index - 1) {
            String actualBase = mTable.getObject(index, COLUMN_CALIBRATION_BASE).toString();
            if(!actualBase.equalsIgnoreCase(base)) {
                break;
            }

            int actualBeam = mTable.getInt(index, COLUMN_BEAM);

            if(beam == actualBeam) {
                int elementNumber = mTable.getInt(index, COLUMN_ELEMENT);
                AtomicElement element = AtomicElement.getElementByAtomicNum(elementNumber);
                if(element != null) {
                    elements.add(element);
                }
            }
        }
    }


    /**
     * The beam argument is 0-based and is converted to 1-based for the scan. Results follow table
     * order around the hit: the hit and earlier rows in reverse order, then the later rows. An
     * unknown base gives an empty list.
     */
    public ArrayList<AtomicElement> getElementsForBase(String base, int beam) {
        Preconditions.checkArgument(base != null);

        ArrayList<AtomicElement> elementsList = new ArrayList<AtomicElement>();

        int index = -1;

        synchronized (BINARY_SEARCH_COMPARATOR_FOR_BASE) {
            BINARY_SEARCH_COMPARATOR_FOR_BASE.setKey(COLUMN_CALIBRATION_BASE, base);
            index = BINARY_SEARCH_COMPARATOR_FOR_BASE.search(mTable);
        }

        if (index >= 0) {
            getElements(base, beam+1, index, 0, false, elementsList);
            getElements(base, beam+1, index+1, mTable.rows(), true, elementsList);
        }

        return elementsList;
    }

    /**
     * Adds each stored beam minus 1, so stored beam 2 is reported as 1, and stops at the first row
     * with a different base.
     */
    private void getBeams(String base, int index, int bound, boolean forwardDirection, HashSet<Integer> beams) {
        for (;(forwardDirection ? index < bound : index >= 0);
             index = forwardDirection ? index + 1 : index - 1) {
            String actualBase = mTable.getObject(index, COLUMN_CALIBRATION_BASE).toString();

            if(!actualBase.equalsIgnoreCase(base)) {
                break;
            }
            beams.add(mTable.getInt(index, COLUMN_BEAM) - 1);
        }
    }


    /**
     * Returns an empty list when the base has no row; the order of the returned 0-based beams is
     * unspecified because they pass through a HashSet.
     */
    public ArrayList<Integer> getBeamsForBase(String base) {
        Preconditions.checkArgument(base != null);

        HashSet<Integer> beamsSet = new HashSet<Integer>();

        int index = -1;

        synchronized (BINARY_SEARCH_COMPARATOR_FOR_BASE) {
            BINARY_SEARCH_COMPARATOR_FOR_BASE.setKey(COLUMN_CALIBRATION_BASE, base);
            index = BINARY_SEARCH_COMPARATOR_FOR_BASE.search(mTable);
        }

        if (index >= 0) {
            getBeams(base, index, 0, false, beamsSet);
            getBeams(base, index+1, mTable.rows(), true, beamsSet);
        }

        return new ArrayList<Integer>(beamsSet);
    }
}
