/*
 * One stored field of a test-info template, kept as its own ORMLite row with name, description,
 * type, flags and an index.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Template and name are unique together, so a template can't hold two fields of the same name; the
 * template column's SQL declares ON DELETE CASCADE.
 */
@DatabaseTable(tableName = TestInfoTemplateField.TABLE_NAME)
class TestInfoTemplateField {


    static final String TABLE_NAME = "TestInfoTemplateField";

    /*package*/ @DatabaseField(foreign = true, foreignAutoRefresh = true, uniqueCombo = true,
            columnDefinition = "INTEGER REFERENCES " + TestInfoTemplate.TABLE_NAME + "(id) ON DELETE CASCADE")
    TestInfoTemplate testInfoTemplate;

    /*package*/ @DatabaseField(canBeNull = false, uniqueCombo = true)
    String name;

    /*package*/ @DatabaseField
    String description;

    /*package*/ @DatabaseField
    int type;

    /*package*/ @DatabaseField
    boolean autoIncrement;

    /*package*/ @DatabaseField
    boolean persistIfModified;


    @DatabaseField
    boolean required;

    /*package*/ @DatabaseField
    int index;

}
