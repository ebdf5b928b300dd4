/*
 * Converts test info fields between live TestInfoField objects and stored template rows. Each row
 * carries a numeric type code and the field's own definition string, and the 1-based index
 * restores field order. It also moves values between a template and an analysis result. Template
 * values are first copied into the result as indexed TestInfoValues and later pushed back into the
 * template fields. Afterwards, edits made in the result are folded back into the template where
 * persistIfModified or auto-increment applies, and the result's values are rewritten from its
 * fields. Separate checks decide whether a stored template may be replaced by an edited one with
 * the same shape.
 */
package com.jalradex.ngdata;

import com.google.gson.Gson;
import com.j256.ormlite.dao.ForeignCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StorageUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(StorageUtils.class.getSimpleName());

  /**
   * These codes are stored in TestInfoTemplateField.type, so changing them would make existing
   * rows map to the wrong subclass.
   */
  static final int NUMERIC_TEST_INFO_TYPE = 1;
  static final int FREEFORM_TEST_INFO_TYPE = 2;
  static final int SELECTOR_TEST_INFO_TYPE = 3;
  static final int INVALID_TEST_INFO_TYPE = -1;

  /**
   * Maps the field's subclass to its stored code. Any other subclass gets -1, which
   * getTestInfoField cannot turn back into a field.
   */
  private static int getFieldType(final TestInfoField field){
    int fieldType = INVALID_TEST_INFO_TYPE;

    if ( field instanceof  NumericTestInfoField) {
       fieldType = NUMERIC_TEST_INFO_TYPE;
    } else if ( field instanceof FreeFormTestInfoField) {
      fieldType = FREEFORM_TEST_INFO_TYPE;
    } else if ( field instanceof SelectorTestInfoField) {
      fieldType = SELECTOR_TEST_INFO_TYPE;
    }

    return fieldType;
  }

  /**
   * Rebuilds the concrete subclass from its stored JSON definition. An unknown type code returns
   * null. The caller then overwrites name and flags from the row columns.
   */
  private static TestInfoField getTestInfoField(final TestInfoTemplateField templateField) {
    TestInfoField infoField = null;

    if (templateField.type == NUMERIC_TEST_INFO_TYPE) {
      infoField = new Gson().fromJson(templateField.description, NumericTestInfoField.class);
    } else if (templateField.type == FREEFORM_TEST_INFO_TYPE) {
      infoField = new Gson().fromJson(templateField.description, FreeFormTestInfoField.class);
    } else if (templateField.type == SELECTOR_TEST_INFO_TYPE) {
      infoField = new Gson().fromJson(templateField.description, SelectorTestInfoField.class);
    }

    return infoField;
  }


  /**
   * Positions become 1-based indexes, so the third field gets index 3. A null input returns null.
   */
  static List<TestInfoTemplateField> convertToTestInfoTemplateField(Vector<TestInfoField> testInfoFields) {
    if(testInfoFields == null) return null;

    final List<TestInfoTemplateField> templateFields = new ArrayList<>(testInfoFields.size());
    for(int i = 0; i < testInfoFields.size(); ++i) {
      final TestInfoField infoField = testInfoFields.get(i);
      final TestInfoTemplateField templateField = new TestInfoTemplateField();
      templateField.name = infoField.getName();
      templateField.index = i + 1;
      templateField.autoIncrement = infoField.getAutoIncrement();
      templateField.persistIfModified = infoField.getPersistentIfModified();
      templateField.required = infoField.isRequired();
      templateField.type = getFieldType(infoField);
      // For a selector field the definition is its Gson JSON, which includes the option list.
      templateField.description = infoField.getDefinition();
      templateFields.add(templateField);
    }

    return templateFields;
  }

  static Vector<TestInfoField> convertToTestInfoField(Collection<TestInfoTemplateField> templateFields) {
    if(templateFields == null) return null;
    final Vector<TestInfoField> testInfoFields = new Vector<>();
    // setSize fills the vector with nulls so each row can be placed by index in any order. Each
    // row's index must lie in 1..size and its type must be one of the three codes. An index that
    // no row uses leaves a null at that position.
    testInfoFields.setSize(templateFields.size());
    for(TestInfoTemplateField templateField : templateFields) {
      final TestInfoField infoField = getTestInfoField(templateField);
      infoField.setName(templateField.name);
      infoField.setAutoIncrement(templateField.autoIncrement);
      infoField.setPeristIfModified(templateField.persistIfModified);
      infoField.setRequired(templateField.required);
      testInfoFields.set(templateField.index - 1, infoField);
    }
    return testInfoFields;
  }

  /**
   * Fails only when some selector field has an empty option list. Other field types, and an empty
   * vector, pass.
   */
  static boolean hasValidTestInfoFields(final Vector<TestInfoField> testInfoFields) {
    boolean isValid = true;
    for(TestInfoField testInfoField: testInfoFields) {
      if (testInfoField instanceof SelectorTestInfoField) {
        //before we allow the template to be saved lets validate that there's at least one selector option
        final SelectorTestInfoField selectorTestInfoField = (SelectorTestInfoField)testInfoField;
        if (selectorTestInfoField.getOptions().isEmpty()) {
          isValid = false;
          break;
        }
      }
    }
    return isValid;
  }

  /**
   * Numeric and FreeForm pairs of the same type pass. A selector pair passes only if both have the
   * same number of options with the same names in the same order, case-sensitive, so ["A","B"]
   * against ["A","b"] fails. Selected flags are ignored, and mixed types fail.
   */
  static boolean canTestInfoFieldBeUpdated(final TestInfoField updatedTestInfoField, final TestInfoField inDBTestInfoField) {
    boolean canBeUpdated = (updatedTestInfoField instanceof NumericTestInfoField) &&
        (inDBTestInfoField instanceof NumericTestInfoField);
    canBeUpdated |= (updatedTestInfoField instanceof FreeFormTestInfoField) &&
        (inDBTestInfoField instanceof FreeFormTestInfoField);

    if ( (updatedTestInfoField instanceof SelectorTestInfoField) &&
        (inDBTestInfoField instanceof SelectorTestInfoField) ) {

      final Vector<SelectorOptionValue> updatedOptionsValues = ((SelectorTestInfoField)updatedTestInfoField).getOptions();
      final Vector<SelectorOptionValue> inDBOptionValues = ((SelectorTestInfoField)inDBTestInfoField).getOptions();

      if ( updatedOptionsValues.size() == inDBOptionValues.size() ) {
        //if the pick lists match then this template can be updated
        canBeUpdated = true;
        for(int j = 0; j < updatedOptionsValues.size() ; j++) {
          if ( !updatedOptionsValues.get(j).getName().equals(inDBOptionValues.get(j).getName()) ) {
            canBeUpdated = false;
            break;
          }
        }
      }
    }

    return canBeUpdated;
  }

  /**
   * Both templates must be non-null, share the originatedInAnalyzer value, have the same field
   * count, and pass canTestInfoFieldBeUpdated position by position.
   */
  static boolean canTemplateBeUpdated(final TestInfoTemplate updatedTemplate, final TestInfoTemplate templateInDB) {
    //both templates must exist and share the same origin
    boolean canBeUpdated = (updatedTemplate != null && templateInDB != null && (updatedTemplate.getOriginatedInAnalyzer() == templateInDB.getOriginatedInAnalyzer()) );

    if ( canBeUpdated ) {
      final Vector<TestInfoField> updatedTestInfoFields = updatedTemplate.getTestInfoFields();
      final Vector<TestInfoField> inDBTestInfoFields = templateInDB.getTestInfoFields();

      if (updatedTestInfoFields.size() == inDBTestInfoFields.size()) {
        //compare each field
        for (int i = 0; i < updatedTestInfoFields.size(); i++) {
          canBeUpdated = canTestInfoFieldBeUpdated(updatedTestInfoFields.get(i), inDBTestInfoFields.get(i));
          if (!canBeUpdated) {
            //get out of the for loop
            break;
          }
        }
      } else {
        //the number of test info field items has changed
        canBeUpdated = false;
      }
    }

    return canBeUpdated;
  }

  /**
   * Copying detaches an ORMLite ForeignCollection so that changes stay in memory. A null
   * collection is returned as null.
   */
  static <T> Collection<T> getModifiableCollection(Collection<T> collection) {
    Collection<T> modifiableCollection;
    if(collection instanceof ForeignCollection)
    {
      modifiableCollection = new ArrayList<>();
      modifiableCollection.addAll(collection);
    }
    else
    {
      modifiableCollection = collection;
    }
    return modifiableCollection;
  }

  /**
   * Creates one TestInfoValue per field with a 1-based index and the field's current value; a
   * selector gives its selected option name or "". It returns true if any field reports
   * auto-increment, in which case the same vector is set back on the template for persisting. A
   * null or empty field list leaves the result unchanged and returns false.
   */
  static boolean applyTestInfoTemplateToResult(TestInfoTemplate testInfoTemplate, AnalysisResult result) {
    boolean updateTemplate = false;
    final Vector<TestInfoField> templateFields = testInfoTemplate.getTestInfoFields();
    if(templateFields != null && !templateFields.isEmpty()) {
      final List<TestInfoValue> testInfoValuesForResult = new ArrayList<>(templateFields.size());
      //from the template populate the array list for the result to consume
      for(int i = 0; i < templateFields.size(); i++) {
        final TestInfoField testInfoTemplateField = templateFields.get(i);
        testInfoValuesForResult.add(new TestInfoValue(i + 1, testInfoTemplateField.getTestInfoFieldValue()));
        if ( testInfoTemplateField.autoIncrement() ) {
          updateTemplate = true;
        }
      }
      result.setTestInfoValues(testInfoValuesForResult);
      //if we have a template with autoincrement values we have to persist
      if ( updateTemplate ) {
        testInfoTemplate.setTestInfoFields(templateFields);
      }
    }

    return updateTemplate;
  }

  static void convertTestInfoValueToField(TestInfoTemplate testInfoTemplate, AnalysisResult result) {
    final Vector<TestInfoField> testInfoTemplateFields = testInfoTemplate.getTestInfoFields();
    final Collection<TestInfoValue> testInfoValues = result.getTestInfoValues();
    //from the result grab all the TestInfoValues and update the values in the template fields.
    if ((testInfoTemplateFields != null) && testInfoValues != null &&  (testInfoTemplateFields.size() == testInfoValues.size()) ) {
      for(TestInfoValue testInfoValue : testInfoValues) {
        // The first out-of-range index stops the method. Fields set before it keep their new
        // values, and the result's fields are not set.
        if ( (testInfoValue.index - 1 < 0) ||
            (testInfoValue.index - 1 >= testInfoTemplateFields.size()) ) {
          LOGGER.error("mismatch between expected and actual test info index for result: {} templateId: {}", result.getTestId(), result.getTestInfoTemplateId());
          return;
        }
        final TestInfoField testInfoField = testInfoTemplateFields.get(testInfoValue.index - 1);
        testInfoField.setTestInfoFieldValue(testInfoValue.value);
      }
      //now we update the result with the latest values
      result.setTestInfoFields(testInfoTemplateFields);
    } else {
      LOGGER.error("mismatch between expected and actual number of test info values for result: {} templateId: {}",  result.getTestId(), result.getTestInfoTemplateId());
    }
  }

  private static void convertTestInfoFieldToValue( AnalysisResult result) {
    final Vector<TestInfoField> testInfoFields = (result!=null)?result.getTestInfoFields():null;
    if(testInfoFields != null)
    {
      final List<TestInfoValue> testInfoValues = new ArrayList<>(testInfoFields.size());
      for(int i = 0; i < testInfoFields.size(); ++i) {
        testInfoValues.add(new TestInfoValue(i + 1, testInfoFields.get(i).getTestInfoFieldValue()));
      }
      result.setTestInfoValues(testInfoValues);
    }
  }

  /**
   * Reports whether the field's current value differs, ignoring case, from the result's first
   * non-null stored value at this position; "abc" against "ABC" counts as unchanged. With no
   * stored value at this position it returns true.
   */
  private static boolean wasThisFieldUpdated(final AnalysisResult result, final TestInfoField testInfoField, final int fieldIndex) {
    boolean updated = true;//Be optimistic

    final Collection<TestInfoValue> testInfoValues = result.getTestInfoValues();
    if ( testInfoValues != null ) {
      //the first value at this index that is not null decides
      for(TestInfoValue testInfoValue : testInfoValues) {
        if ( (testInfoValue.index - 1 == fieldIndex) && (testInfoValue.value != null) ) {
          updated = !(testInfoValue.value.equalsIgnoreCase(testInfoField.getTestInfoFieldValue()));
          break;
        }
      }
    }

    return updated;
  }

  //returns true if the template needs to be updated (persisted)
  static boolean doesTemplateNeedsUpdating(TestInfoTemplate testInfoTemplate, AnalysisResult result) {
    final Vector<TestInfoField> testInfoTemplateFields = testInfoTemplate.getTestInfoFields();
    final Vector<TestInfoField> testInfoFieldsFromResult = result.getTestInfoFields();
    boolean needsUpdate = false;
    if ((testInfoTemplateFields != null) && (testInfoFieldsFromResult != null) && (testInfoTemplateFields.size() == testInfoFieldsFromResult.size()) ) {
      //go through the template fields from the Template we have stored in the DB and update them with the fields resulting from the analysis operation
      for(int i = 0; i < testInfoTemplateFields.size(); i++) {
        final TestInfoField field = testInfoFieldsFromResult.get(i);
        boolean wasFieldUpdatedInAnalysis = wasThisFieldUpdated(result, field, i);
        if ( wasFieldUpdatedInAnalysis ) {
          //we make the changes
          if (field.getPersistentIfModified()) {
            needsUpdate = true;
            final TestInfoField testInfoTemplateField = testInfoTemplateFields.get(i);
            testInfoTemplateField.setTestInfoFieldValue(field.getTestInfoFieldValue());
          }

          if (field.getAutoIncrement()) {
            testInfoTemplateFields.get(i).autoIncrement();
            needsUpdate = true;
          }
        } //else nothing changed
      }

      //now we update the template with the latest values
      if ( needsUpdate ) {
        testInfoTemplate.setTestInfoFields(testInfoTemplateFields);
      }

      // Runs after every comparison because wasThisFieldUpdated reads the old values, which this
      // call replaces. It runs even when nothing changed, so the result's values always match its
      // fields.
      convertTestInfoFieldToValue(result);
    } else {
      LOGGER.error("mismatch between expected and actual number of test info values for result: {} templateId: {}",  result.getTestId(), result.getTestInfoTemplateId());
    }

    return needsUpdate;
  }
}
