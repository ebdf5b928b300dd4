/*
 * Maps one feature region of a fingerprint library: a named element ratio whose regions are stored
 * in one eager collection, each flagged as numerator or denominator. The getters split that
 * collection into cached sides, and the setters flag and cache new sides. setFingerprintLibrary
 * joins both sides back into the persisted collection.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

@DatabaseTable(tableName = IRRatio.TABLE_NAME)
public class IRRatio {

    static final String TABLE_NAME = "IRRatio";
    static final String LIBRARY_COLUMN_NAME = "fingerprintLibrary";
    static final String ID_COLUMN_NAME = "id";

    /**
     * The unique combination is library, atomic number and name. Rows are deleted along with their
     * library.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, uniqueCombo = true, columnDefinition = "INTEGER REFERENCES FingerprintLibrary(id) ON DELETE CASCADE")
    private FingerprintLibrary fingerprintLibrary;

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(uniqueCombo = true, canBeNull = false)
    private int atomicNumber;

    @DatabaseField(uniqueCombo = true, canBeNull = false)
    private String name;

    /**
     * Numerator regions and denominator regions share this one collection, told apart only by each
     * region's flag.
     */
    @ForeignCollectionField(eager = true)
    private Collection<Region> regions;


    /**
     * Cached sides. They are not persisted until setFingerprintLibrary merges them into regions.
     */
    private Collection<Region> mNumerator;
    private Collection<Region> mDenominator;

    /**
     * Must run before persisting. It folds the cached sides back into regions; a side that was
     * never cached is refilled from the existing regions by its flag.
     */
    void setFingerprintLibrary(FingerprintLibrary fingerprintLibrary) {
        this.fingerprintLibrary = fingerprintLibrary;

        // Unlike the IRCurve version, this always replaces regions. Numerators come first, and if
        // both sides and regions are null the result is an empty list.
        Collection<Region> both = new ArrayList<Region>();
        if(mNumerator != null) both.addAll(mNumerator);
        else if(regions != null) both.addAll(getRegion(true));
        if(mDenominator != null) both.addAll(mDenominator);
        else if(regions != null) both.addAll(getRegion(false));
        regions = both;

    }

    public void setAtomicNumber(int atomicNumber) {
        this.atomicNumber = atomicNumber;
    }

    public int getAtomicNumber() {
        return atomicNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A null collection is ignored.
     */
    private void setRegionFlag(Collection<Region> regions, boolean val){
        if(regions != null){
            for (Region r : regions){
                r.setNumerator(val);
            }
        }
    }

    /**
     * Sets the numerator flag on each region so that the merge and the later split keep it on this
     * side.
     */
    public void setNumerator(Collection<Region> regions){
        setRegionFlag(regions, true);
        mNumerator = regions;
    }

    public void setDenominator(Collection<Region> regions){
        setRegionFlag(regions, false);
        mDenominator = regions;
    }

    /**
     * Returns null when nothing is loaded; otherwise it returns a new list filtered by the
     * numerator flag.
     */
    private Collection<Region> getRegion(boolean isNum) {
        if(regions == null){
            return null;
        }

        Collection<Region> matching = new ArrayList<Region>();
        for(Region r : regions){
            if(r.getNumerator() == isNum) matching.add(r);
        }
        return matching;
    }

    /**
     * Built lazily and cached. Replaced only by setNumerator.
     */
    public Collection<Region> getNumerator(){
        if(mNumerator == null){
            mNumerator = getRegion(true);
        }
        return mNumerator;
    }

    public Collection<Region> getDenominator(){
        if(mDenominator == null){
            mDenominator = getRegion(false);
        }
        return mDenominator;
    }
}
