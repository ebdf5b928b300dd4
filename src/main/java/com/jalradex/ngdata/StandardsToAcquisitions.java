/*
 * Join table for a many-to-many link between standards and acquisitions. The unique combination
 * stores each pair at most once, and the cascading keys delete a link row when either side is
 * deleted. Both sides are auto-refreshed on read, but only one level deep, so their own foreign
 * fields are not loaded further.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = StandardsToAcquisitions.TABLE_NAME)
class StandardsToAcquisitions
{
    static final String TABLE_NAME = "StandardsToAcquisitions";
    static final String STANDARD_ID_COLUMN_NAME = "standard_id";
    static final String ACQUISITION_ID_COLUMN_NAME = "acquisition_id";

    @DatabaseField(foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1, uniqueCombo = true, columnDefinition =
        "INTEGER REFERENCES " + Standard.TABLE_NAME + "(id) ON DELETE CASCADE")
    private Standard standard;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1, uniqueCombo = true, columnDefinition =
        "INTEGER REFERENCES Acquisition(id) ON DELETE CASCADE")
    private Acquisition acquisition;

    void setAcquisition(Acquisition acq)
    {
        acquisition = acq;
    }

    void setStandard(Standard std)
    {
        standard = std;
    }
}
