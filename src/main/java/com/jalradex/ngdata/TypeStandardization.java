/*
 * ORMLite entity holding an offset and a factor for one element under one standard, with a
 * timestamp, stored in the TypeStandardization table.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TypeStandardization.TABLE_NAME)
public class TypeStandardization {
    static final String TABLE_NAME = "TypeStandardization";
    static final String STANDARD_ID_COLUMN_NAME = "standardId";

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private long timestamp;

    /**
     * Atomic number and standard id are unique together, so each standard has at most one row per
     * element.
     */
    @DatabaseField(uniqueCombo = true)
    private int atomicNumber;

    /**
     * The column's SQL declares ON DELETE CASCADE on Standard(id), so these rows are removed along
     * with their standard.
     */
    @DatabaseField(uniqueCombo = true,
            columnDefinition = "INTEGER REFERENCES Standard(id) ON DELETE CASCADE")
    private int standardId;

    @DatabaseField
    private double typeStdOffset;

    @DatabaseField
    private double typeStdFactor;


    public void setStandardId(int standardId) {
        this.standardId = standardId;
    }

    public int getStandardId () {
        return standardId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Stored as an int and widened to long on return.
     */
    public long getAtomicNumber() {
        return atomicNumber;
    }

    public void setAtomicNumber(int atomicNumber) {
        this.atomicNumber = atomicNumber;
    }

    public  double getTypeStdOffset() { return typeStdOffset;}

    public void setTypeStdOffset(double typeStdOffset) {
        this.typeStdOffset = typeStdOffset;
    }

    public  double getTypeStdFactor() { return typeStdFactor;}

    public void setTypeStdFactor(double typeStdFactor) {
        this.typeStdFactor = typeStdFactor;
    }


}
