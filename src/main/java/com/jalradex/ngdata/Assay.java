/*
 * Stores one element's certified percent and uncertainty for a Standard in the Assay table. The
 * pair of standard and atomic number must be unique. Deleting a Standard removes its Assay rows
 * through the ON DELETE CASCADE in the column definition.
 */
package com.jalradex.ngdata;

import com.google.common.base.MoreObjects;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Assay.TABLE_NAME)
public class Assay {
    static final String TABLE_NAME = "Assay";
    static final String STANDARD_COLUMN_NAME = "standard_id";
    static final String ATOMIC_NUMBER_COLUMN = "atomicNumber";

    /**
     * foreignAutoRefresh loads the full Standard whenever an Assay is read. The transient keyword
     * keeps the Standard out of Java serialization of an Assay.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, uniqueCombo = true, columnDefinition = "INTEGER REFERENCES Standard(id) ON DELETE CASCADE")
    private transient Standard standard;

    @DatabaseField(uniqueCombo = true, columnName = ATOMIC_NUMBER_COLUMN ,canBeNull = false)
    private int atomicNumber;

    @DatabaseField
    private double percent;

    @DatabaseField
    private double uncertainty;


    public Assay() {

    }

    void setStandard(Standard standard) {
        this.standard = standard;
    }


    public void setAtomicNumber(final int atomicNumber) {
        this.atomicNumber = atomicNumber;
    }

    public int getAtomicNumber() {
        return atomicNumber;
    }

    public void setPercent(final double percent) {
        this.percent = percent;
    }

    public double getPercent() {
        return percent;
    }

    public void setUncertainty(final double uncertainty) {
        this.uncertainty = uncertainty;
    }

    public double getUncertainty() {
        return uncertainty;
    }

    /**
     * This hashes only the atomic number, while equals also compares percent and uncertainty and
     * ignores the standard. Equal assays still share a hash. Example: two assays for element 26
     * with 10.0 and 12.0 hash alike but are not equal.
     */
    @Override
    public int hashCode() {
        return Integer.hashCode(atomicNumber);
    }

    @Override
    public boolean equals(final Object obj) {
        boolean retval = false;
        if(obj instanceof Assay) {
            Assay other = (Assay) obj;
            retval = this.atomicNumber == other.atomicNumber && this.percent == other.percent  && this.uncertainty == other.uncertainty;
        }
        return retval;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("element", atomicNumber)
                .add("percent", percent)
                .add("error", uncertainty)
                .toString();
    }
}
