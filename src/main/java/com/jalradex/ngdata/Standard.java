/*
 * Persists a named standard of a calibration model. It carries an eagerly loaded collection of
 * Assay grades and three role flags: type-calibration, drift-correction and factory. The name is
 * unique within a model, and equality and hashing use the name alone. getAssay returns a detached,
 * cached view of the assays, which setAssay resets. addAssay, removeAssay, clearAssays and
 * getGradeFor work on the stored collection itself.
 */
package com.jalradex.ngdata;

import com.google.common.base.MoreObjects;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

@DatabaseTable(tableName = Standard.TABLE_NAME)
public class Standard {
  static final String TABLE_NAME = "Standard";
  static final String MODELID_COLUMN_NAME = "model_id";
  static final String STANDARD_COLUMN_NAME = "name";
  static final String TYPE_COLUMN_NAME = "type";
  static final String TYPE_CAL_STANDARD_COLUMN_NAME = "isTypeCalibrationStandard";
  static final String DRIFT_CORRECTION_STANDARD_COLUMN_NAME = "isDriftCorrectionStandard";
  static final String FACTORY_STANDARD_COLUMN_NAME = "isFactoryStandard";
  static final String ID_COLUMN_NAME = "id";

  @DatabaseField(generatedId = true)
  private transient int id;

  @DatabaseField(index = true)
  private int type;

  @DatabaseField(uniqueCombo = true, canBeNull = false)
  private String name;

  /**
   * Not auto-refreshed, so after a load only the model's id is filled in. That is all getModelId
   * needs. Deleting the model deletes its standards, and the name must be unique per model.
   */
  @DatabaseField(uniqueCombo = true, foreign = true, columnDefinition =
      "INTEGER REFERENCES CalibrationModel(id) ON DELETE CASCADE")
  private transient CalibrationModel model;

  /**
   * Eager loading reads every Assay row of this standard whenever the standard is read.
   */
  @ForeignCollectionField(eager = true)
  private Collection<Assay> assay;

  @DatabaseField(index = true, columnName = Standard.TYPE_CAL_STANDARD_COLUMN_NAME)
  private boolean isTypeCalibrationStandard;

  @DatabaseField(index = true, columnName = Standard.DRIFT_CORRECTION_STANDARD_COLUMN_NAME)
  private boolean isDriftCorrectionStandard;

  @DatabaseField(columnName = Standard.FACTORY_STANDARD_COLUMN_NAME)
  private boolean isFactoryStandard;

  public int getId()
  {
    return id;
  }

  void setId(int id)
  {
    this.id = id;
  }

  void setModel(CalibrationModel m)
  {
    model = m;
  }

  public void setType(final int type)
  {
    this.type = type;
  }

  public int getType()
  {
    return this.type;
  }

  public void setName(final String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return this.name;
  }

  /**
   * Cache for getAssay. Null means the view is rebuilt on the next call.
   */
  private transient Collection<Assay> mAssay;

  public void setAssay(Collection<Assay> assay)
  {
    this.assay = assay;
    // Drops the cached view so the next getAssay reflects the new collection instead of the old
    // one.
    mAssay = null;
  }

  public Collection<Assay> getAssay()
  {
    if(mAssay == null)
    {
      // A ForeignCollection is copied into an ArrayList, so edits to the returned collection do
      // not reach the database. Any other collection is returned as the same instance. A null
      // assay stays null, and the next call tries again. The copy is rebuilt only after setAssay.
      mAssay = StorageUtils.getModifiableCollection(assay);
    }

    return mAssay;
  }

  /**
   * Returns the text before the first underscore, for example "ABC_2" gives "ABC". With no
   * underscore, or one at index 0 as in "_X", the whole name is returned. The name must not be
   * null.
   */
  public static String getBaseFromName(String name)
  {
    int i = name.indexOf("_");
    if(i >= 1)
    {
      return name.substring(0, i);
    }

    return name;
  }

  /**
   * Returns the first Assay whose atomic number matches, or null if none matches or there is no
   * collection. It searches the stored collection, not the cached view.
   */
  public Assay getGradeFor(int element)
  {
    Assay retval = null;

    if(assay != null)
    {
      for(Assay assayValue : assay)
      {
        if(assayValue.getAtomicNumber() == element)
        {
          retval = assayValue;
          break;
        }
      }
    }
    return retval;
  }

  @Override
  public String toString()
  {
    return MoreObjects.toStringHelper(this)
                      .add("name", name)
                      .add("assay", getAssay())
                      .add("type", this.type)
                      .toString();
  }

  @Override
  public boolean equals(Object obj)
  {
    // Compares by name only, and StringUtils.equals treats two null names as equal.
    return obj instanceof Standard && StringUtils.equals(name, ((Standard)obj).name);
  }

  @Override
  public int hashCode()
  {
    // Name-only, to match equals. A null name gives 31 * 3 + 0 = 93.
    int hash = 3;
    hash = 31 * hash + (this.name != null ? this.name.hashCode() : 0);
    return hash;
  }

  /**
   * A null argument is ignored. If there is no collection yet, a new ArrayList is created first.
   */
  public void addAssay(Assay assayToAdd)
  {
    if (assayToAdd != null)
    {
      if (assay == null)
      {
        assay = new ArrayList<>();
      }

      assay.add(assayToAdd);
    }
  }

  public void removeAssay(Assay assayToRemove)
  {
    if (assayToRemove != null && assay != null)
    {
      assay.remove(assayToRemove);
    }
  }

  public void clearAssays()
  {
    if(assay != null) assay.clear();
  }

  public int getModelId() {
    // Returns -1 when no model is linked.
    return model!=null?model.getId():-1;
  }

  public boolean isTypeCalibrationStandard() {
    return isTypeCalibrationStandard;
  }

  public void setTypeCalibrationStandard(final boolean typeCalibrationStandard) {
    isTypeCalibrationStandard = typeCalibrationStandard;
  }

  public boolean isDriftCorrectionStandard() {
    return isDriftCorrectionStandard;
  }

  public void setDriftCorrectionStandard(final boolean driftCorrectionStandard) {
    isDriftCorrectionStandard = driftCorrectionStandard;
  }

  public boolean isFactoryStandard() { return isFactoryStandard; }

  public void setFactoryStandard(final boolean factoryStandard) { isFactoryStandard = factoryStandard; }
}
