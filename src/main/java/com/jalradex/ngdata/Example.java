/*
 * Stores one labelled feature vector belonging to a fingerprint library. It keeps the class name
 * and the serialized feature array, and rows are removed when their library is deleted.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Example.TABLE_NAME)
public class Example {

    static final String TABLE_NAME = "Example";
    static final String LIBRARY_COLUMN_NAME = "fingerprintLibrary";

    /**
     * foreignAutoRefresh loads the whole library when an example is read, not just its id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnDefinition = "INTEGER REFERENCES FingerprintLibrary(id) ON DELETE CASCADE")
    private FingerprintLibrary fingerprintLibrary;

    @DatabaseField(canBeNull = false)
    private String className;

    /**
     * Stored as one serialized Java object, so the database cannot query individual features.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private double[] features;

    void setFingerprintLibrary(FingerprintLibrary fingerprintLibrary) {
        this.fingerprintLibrary = fingerprintLibrary;
    }

    public void setFeatures(double[] features) {
        this.features = features;
    }

    public double[] getFeatures() {
        return features;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
