/*
 * ORMLite entity for a named test-info template, with flags for whether it is in use and whether
 * it came from the analyzer, and with its fields stored as TestInfoTemplateField rows. Callers
 * pass fields as a Vector of TestInfoField, which StorageUtils converts to and from the stored
 * rows. Package code can reach the stored rows directly.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.Vector;

@DatabaseTable(tableName = TestInfoTemplate.TABLE_NAME)
public class TestInfoTemplate {

    static final String TABLE_NAME = "TestInfoTemplate";
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Column names for queries; name and inUse take ORMLite's default column names, which are
     * these field names.
     */
    static final String TEMPLATE_NAME_COLUMN = "name";
    static final String TEMPLATE_ORIGINATOR_COLUMN = "originatedInAnalyzer";
    static final String TEMPLATE_IN_USE_COLUMN = "inUse";

    @DatabaseField(canBeNull = false)
    private String name;

    @DatabaseField(columnName = TEMPLATE_ORIGINATOR_COLUMN)
    private boolean originatedInAnalyzer;

    @DatabaseField
    private boolean inUse;

    /**
     * Eager, so the field rows load together with the template.
     */
    @ForeignCollectionField(eager = true)
    private Collection<TestInfoTemplateField> testInfoFields;

    public int getId() {
        return id;
    }

    void setId(int idToSet) {
        id = idToSet;
    }

    void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    boolean getInUse() {
        return inUse;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOriginatedInAnalyzer(boolean originator) {
        originatedInAnalyzer = originator;
    }

    public boolean getOriginatedInAnalyzer() {
        return originatedInAnalyzer;
    }

    public String getName() {
        return name;
    }

    public void setTestInfoFields(Vector<TestInfoField> testInfoFields) {
        this.testInfoFields = StorageUtils.convertToTestInfoTemplateField(testInfoFields);
    }

    public Vector<TestInfoField> getTestInfoFields() {
        return StorageUtils.convertToTestInfoField(testInfoFields);
    }

    Collection<TestInfoTemplateField> getTestInfoTemplateFields() {
        return testInfoFields;
    }
}
