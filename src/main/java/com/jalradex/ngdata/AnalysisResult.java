/*
 * Models one analysis test as a row of the Results table. Each row holds mode, completion status,
 * date, serial number, coordinates, the pass/fail outcome, the top three grade matches with their
 * scores, and the grade library and base used. Element results (ChemInfo rows in Chemistry) and
 * test info values are child rows, loaded eagerly through foreign collections whenever a result is
 * read. Test info fields are kept in memory only. A result built by averaging others records their
 * ids in averagedResultIds, and isAverageResult depends solely on whether that array is set.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

@DatabaseTable(tableName = AnalysisResult.TABLE_NAME)
public class AnalysisResult {
    static final String TABLE_NAME = "Results";
    static final String TEST_INFO_TEMPLATE_ID_COLUMN = "testInfoTemplateId";
    static final String DATE = "date";
    /**
     * ChemInfo's column definition references Results(testId), so renaming this column or the
     * table breaks the cascade from results to their chemistry rows.
     */
    static final String ID_COLUMN = "testId";
    //auto generated unique ID for database
    @DatabaseField(generatedId = true)
    private int testId;

    @DatabaseField
    private int mode;

    @DatabaseField
    private int completionStatus;

    @DatabaseField
    private long date;

    @DatabaseField
    private String serialNumber;

    @DatabaseField
    private String passFailGrade;

    @DatabaseField
    private boolean passFailResult;

    /**
     * Unlike the other fields, this one has package access. Code in the package can read or write
     * it without going through the accessors.
     */
    @DatabaseField
    double passFailGradeMatchScore;

    @DatabaseField
    private String typeCalStandard;

    @DatabaseField
    private double latitude;

    @DatabaseField
    private double longitude;

    // What three grades we match to
    @DatabaseField
    private String firstGradeMatch;
    @DatabaseField
    private double firstGradeMatchScore;
    @DatabaseField
    private String secondGradeMatch;
    @DatabaseField
    private double secondGradeMatchScore;
    @DatabaseField
    private String thirdGradeMatch;
    @DatabaseField
    private double thirdGradeMatchScore;

    // TestInfoTemplate that was used for this test
    @DatabaseField
    private int testInfoTemplateId;

    // ChemInfo for this test
    @ForeignCollectionField(eager = true)
    private Collection<ChemInfo> chemistry;

    // The library used for grading the test
    @DatabaseField
    private String gradeLibraryName;

    // base alloy used in test
    @DatabaseField
    private String base;

    // local values of test info templates
    @ForeignCollectionField(eager = true)
    private Collection<TestInfoValue> testInfoValues;

    // in memory
    private Vector<TestInfoField> mTestInfoFields;

    // This field is only populated for Average Test Results
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private int[] averagedResultIds;

    /**
     * ORMLite needs this no-argument constructor to build instances when it reads rows.
     */
    public AnalysisResult() {
    }

    public void setTestInfoTemplateId(int testInfoTemplateId) {
        this.testInfoTemplateId = testInfoTemplateId;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setPassFailResult(boolean passFailResult) {
        this.passFailResult = passFailResult;
    }

    public void setPassFailGrade(String passFailGrade) {
        this.passFailGrade = passFailGrade;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setCompletionStatus(int completionStatus) {
        this.completionStatus = completionStatus;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setFirstGradeMatch(String firstGradeMatch) {
        this.firstGradeMatch = firstGradeMatch;
    }

    public void setFirstGradeMatchScore(double firstGradeMatchScore) {
        this.firstGradeMatchScore = firstGradeMatchScore;
    }

    public void setPassFailGradeMatchScore(double passFailGradeMatchScore) {
        this.passFailGradeMatchScore = passFailGradeMatchScore;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSecondGradeMatch(String secondGradeMatch) {
        this.secondGradeMatch = secondGradeMatch;
    }

    public void setSecondGradeMatchScore(double secondGradeMatchScore) {
        this.secondGradeMatchScore = secondGradeMatchScore;
    }

    /**
     * This setter is public, so any caller can change the key that the Chemistry rows of this
     * result refer to.
     */
    public void setTestId(int testId) {
        this.testId = testId;
    }

    public void setThirdGradeMatch(String thirdGradeMatch) {
        this.thirdGradeMatch = thirdGradeMatch;
    }

    public void setThirdGradeMatchScore(double thirdGradeMatchScore) {
        this.thirdGradeMatchScore = thirdGradeMatchScore;
    }

    public void setTypeCalStandard(String typeCalStandard) {
        this.typeCalStandard = typeCalStandard;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getFirstGradeMatchScore() {
        return firstGradeMatchScore;
    }

    public double getPassFailGradeMatchScore() {
        return passFailGradeMatchScore;
    }

    public double getSecondGradeMatchScore() {
        return secondGradeMatchScore;
    }

    public double getThirdGradeMatchScore() {
        return thirdGradeMatchScore;
    }

    public int getCompletionStatus() {
        return completionStatus;
    }

    public int getMode() {
        return mode;
    }

    public boolean getPassFailResult() {
        return passFailResult;
    }

    public long getDate() {
        return date;
    }

    public int getTestId() {
        return testId;
    }

    public String getFirstGradeMatch() {
        return firstGradeMatch;
    }

    public String getPassFailGrade() {
        return passFailGrade;
    }

    public String getSecondGradeMatch() {
        return secondGradeMatch;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getTestInfoTemplateId() {
        return testInfoTemplateId;
    }

    public String getThirdGradeMatch() {
        return thirdGradeMatch;
    }

    public String getTypeCalStandard() {
        return typeCalStandard;
    }

    /**
     * Because a List is stored, getChemistry later returns this same list object. The setter does
     * not link the items back to this result; each ChemInfo needs its own setAnalysisResult call
     * before it is saved.
     */
    public void setChemistry(List<ChemInfo> chemistry) {
        this.chemistry = chemistry;
    }

    /**
     * If the stored collection is already a List, it is returned itself, so edits through it reach
     * this object. Any other collection, such as the one ORMLite fills on load, is copied into a
     * new ArrayList on each call, and edits to that copy are not seen here. A null collection
     * returns null. Example: a loaded result with three ChemInfo rows yields a fresh three-element
     * list on every call.
     */
    public List<ChemInfo> getChemistry() {
        List<ChemInfo> chemInfos = null;
        if (chemistry instanceof List) {
            chemInfos = (List<ChemInfo>) chemistry;
        } else if (chemistry != null) {
            chemInfos = new ArrayList<>(chemistry);
        }
        return chemInfos;
    }

    public void setGradeLibraryName(String gradeLibraryName) {
        this.gradeLibraryName = gradeLibraryName;
    }

    public String getGradeLibraryName() {
        return gradeLibraryName;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public String getBase() {
        return base;
    }

    /**
     * Package-private, so only code in this package replaces the loaded test info values.
     */
    void setTestInfoValues(Collection<TestInfoValue> testInfoValues) {
        this.testInfoValues = testInfoValues;
    }

    Collection<TestInfoValue> getTestInfoValues() {
        return testInfoValues;
    }

    /**
     * Only in memory and never written with the row. It is null after a load until set again.
     */
    public void setTestInfoFields(Vector<TestInfoField> testInfoFields) {
        this.mTestInfoFields = testInfoFields;
    }

    public Vector<TestInfoField> getTestInfoFields() {
        return mTestInfoFields;
    }
    
    /**
     * This is true whenever the array is non-null, even an empty one. For example, new int[0]
     * marks the result as an average; results that are not averages leave the field null.
     */
    public boolean isAverageResult() {
    	return averagedResultIds != null;
    }
    
    public void setAveragedResultIds(int[] averagedResultIds) {
    	this.averagedResultIds = averagedResultIds;
    }
    
    public int[] getAveragedResultIds() {
    	return averagedResultIds;
    }

}
