/*
 * Loads a grade library CSV into a table with one row per grade (name, enabled flag, grade) and
 * looks grades up by name. load() reads the file through CSVGradeTableSerializer, passing itself
 * as the callback whose createGrade adds a row for each grade it receives, and then sorts the
 * table by name. It rereads only when nothing is loaded yet or the config file reports itself out
 * of date. getGrade binary-searches the last loaded table, so a load must have succeeded first.
 */
package com.jalradex.common.data;

import com.devsmart.ArrayTable;
import com.jalradex.ModifyConfigFile;
import com.jalradex.ngdata.IGrade;
import com.jalradex.serializer.CSVGradeTableSerializer;

import java.io.FileReader;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GradeLibFile implements CSVGradeTableSerializer.CreateGradeCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(GradeLibFile.class);

    /**
     * Column indexes into the grades table, in the same order as the column types created below.
     */
    public static final int COLUMN_GRADE_NAME = 0;
    public static final int COLUMN_ENABLED = 1;
    public static final int COLUMN_GRADE = 2;

    /**
     * Scratch table that createGrade appends to during a read; it becomes mGrades only after a
     * read succeeds.
     */
    private ArrayTable mGradesTable = ArrayTable.createWithColumnTypes(String.class, String.class, IGrade.class);
    /**
     * A single mutable key on the name column; setKey followed by search must run while holding
     * its lock, as getGrade does.
     */
    private static final ArrayTable.MultikeyBinarySearch GRADE_NAME_SEARCH_KEY = new ArrayTable.MultikeyBinarySearch.Builder()
            .addObj(COLUMN_GRADE_NAME, new ArrayTable.StringRowComparator(0).getComparator()).build();

    private final ModifyConfigFile mLoadedGradeConfigFile;
    /**
     * The last table that was read and sorted successfully; it is null until the first successful
     * load.
     */
    private ArrayTable mGrades;

    public GradeLibFile(String filePath) {
        mLoadedGradeConfigFile = new ModifyConfigFile(filePath);
    }

    @Override
    public void createGrade(String baseName, String gradeName, String autoStop, String enable, int[] beams, ArrayTable gradeTable) {
        GradeEntity grade = new GradeEntity();
        // A null or empty base gives the bare grade name; otherwise base and grade are joined, so
        // base Ni with grade 625 gives Ni_625.
        String gradeDisplayName = StringUtils.isEmpty(baseName) ? gradeName : baseName + "_" + gradeName;
        grade.setName(gradeDisplayName);
        grade.setGradeTable(gradeTable);
        mGradesTable.addRow(grade.getName(), enable, grade);
    }

    public synchronized ArrayTable load() {
        boolean needsLoading = mGrades == null || mLoadedGradeConfigFile.isOutOfDate();

        if(needsLoading) {
            CSVGradeTableSerializer serializer = new CSVGradeTableSerializer(this);
            // start from an empty table so a reload does not append to the previous rows
            mGradesTable = ArrayTable.createWithColumnTypes(String.class, String.class, IGrade.class);
            try (FileReader reader = new FileReader(mLoadedGradeConfigFile.getAbsoluteFile())) {
                serializer.read(reader);
                // mGrades is replaced only after read returns without throwing, so a failed reload
                // keeps serving the previous table.
                mGrades = mGradesTable;
                mLoadedGradeConfigFile.markLoaded();
                // Sorting by name is what makes the binary search in getGrade valid.
                mGrades.sort(new ArrayTable.StringRowComparator(COLUMN_GRADE_NAME));
            } catch (Exception e) {
                // The error is logged but not rethrown; the caller gets the previous table, or
                // null if none was ever loaded.
                LOGGER.error("failed to load gradetable: {}", mLoadedGradeConfigFile.getAbsolutePath(), e);
            }
        }
        return mGrades;
    }

    public synchronized IGrade getGrade(String gradeName) {
        IGrade grade = null;
        // Before a successful load there is no table, and no grade is found.
        if(StringUtils.isNotEmpty(gradeName) && mGrades != null) {
            int index;
            // The search key is shared by every instance.
            synchronized (GRADE_NAME_SEARCH_KEY) {
                GRADE_NAME_SEARCH_KEY.setKey(COLUMN_GRADE_NAME, gradeName);
                index = GRADE_NAME_SEARCH_KEY.search(mGrades);
            }
            // Only an index inside the table is used; any other result yields null.
            if(index >= 0 && index < mGrades.rows()) {
                grade = (IGrade) mGrades.getObject(index, COLUMN_GRADE);
            }
        }
        return grade;
    }

}
