/*
 * Stores one element's measured percent, uncertainty and a type code for an AnalysisResult as a
 * row of the Chemistry table. It is the child side of the result's chemistry collection. Each
 * result and atomic number pair must be unique. Deleting the Results row removes its Chemistry
 * rows through the cascade.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName=ChemInfo.TABLE_NAME)
public class ChemInfo {
	static final String TABLE_NAME = "Chemistry";
    static final String ANALYSIS_RESULT_COLUMN_NAME_PREFIX = "analysisResult";

    /**
     * This must be set through setAnalysisResult before the row is saved. Otherwise the foreign
     * column is null and the row never appears in any result's collection. foreignAutoRefresh
     * loads the parent when a row is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, uniqueCombo = true, columnDefinition = "INTEGER REFERENCES Results(testId) ON DELETE CASCADE")
    private AnalysisResult analysisResult;

    @DatabaseField(uniqueCombo = true)
    private int atomicNumber;

    @DatabaseField
    private double percent;

    @DatabaseField
    private double uncertainty;

    @DatabaseField
    private int type;

    public ChemInfo() {

    }

    public void setAtomicNumber(int atomicNumber) {
        this.atomicNumber = atomicNumber;
    }

    void setAnalysisResult(AnalysisResult analysisResult) {
        this.analysisResult = analysisResult;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public void setUncertainty(double uncertainty) {
        this.uncertainty = uncertainty;
    }

    public int getAtomicNumber() {
        return atomicNumber;
    }

    public double getPercent() {
        return percent;
    }

    public double getUncertainty() {
        return uncertainty;
    }

    public int getType() { return type; }

    public void setType(int type) { this.type = type; }
}
