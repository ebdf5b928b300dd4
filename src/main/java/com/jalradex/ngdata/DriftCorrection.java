/*
 * Persists one drift-correction record with the time it was taken, tied to a Standard row that is
 * deleted along with it.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = DriftCorrection.TABLE_NAME)
public class DriftCorrection {

    static final String TABLE_NAME = "DriftCorrection";
    static final String STANDARD_COLUMN_NAME = "standard";

    /**
     * uniqueCombo covers only this column, so each standard has at most one row. Deleting the
     * standard cascades to its row.
     */
    @DatabaseField(foreign = true, uniqueCombo = true, columnDefinition = "INTEGER REFERENCES Standard(id) ON DELETE CASCADE")
    private Standard standard;

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private long timestamp;

    public void setStandard(Standard standard) {
        this.standard = standard;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }


}
