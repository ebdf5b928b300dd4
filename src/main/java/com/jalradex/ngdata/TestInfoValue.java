/*
 * Stores one test-info value as text for an analysis result, keyed by that result and an index.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TestInfoValue.TABLE_NAME)
class TestInfoValue {

    static final String TABLE_NAME = "TestInfoValue";
    static final String ANALYSIS_RESULT_COLUMN_NAME_PREFIX = "analysisResult";

    /**
     * Result and index are unique together, giving one value per index per result; the column
     * declares ON DELETE CASCADE on Results(testId).
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, uniqueCombo = true,
            columnDefinition = "INTEGER REFERENCES Results(testId) ON DELETE CASCADE")
    /*package*/ AnalysisResult analysisResult;

    /*package*/ @DatabaseField(uniqueCombo = true)
    int index;

    /*package*/ @DatabaseField
    String value;

    TestInfoValue() {
        index = 0;
        value = "";
    }

    TestInfoValue(int infoIndex, String infoValue) {
        this.index = infoIndex;
        this.value = infoValue;
    }
}
