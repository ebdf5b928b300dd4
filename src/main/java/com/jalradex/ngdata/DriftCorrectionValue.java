/*
 * Stores one drift-correction setting for an element, keyed by its order, element, standard and
 * calibration model. The standard and calibration are kept as plain ids plus copied names rather
 * than as ORM foreign objects. This lets each row still show the names, and the id columns carry
 * cascading foreign keys so the row goes away when either parent is deleted.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = DriftCorrectionValue.TABLE_NAME)
public class DriftCorrectionValue {

    static final String TABLE_NAME = "DriftCorrectionValue";
    static final String TYPE_COLUMN = "type";

    @DatabaseField
    private boolean useAssay;

    @DatabaseField
    private boolean useOffset;

    /**
     * The unique combination is order, element, standardId and calibrationId. Saving a second row
     * with the same four values fails.
     */
    @DatabaseField(uniqueCombo = true)
    private int order;

    @DatabaseField
    private double irValue;

    @DatabaseField
    private int type;

    @DatabaseField(uniqueCombo = true)
    private int element;

    /**
     * Declared as a raw integer with its own REFERENCES clause, so the ORM never loads the
     * Standard object.
     */
    @DatabaseField(uniqueCombo = true, columnDefinition = "INTEGER REFERENCES Standard(id) ON DELETE CASCADE")
    private int standardId;

    /**
     * Must be non-null when saved, so setStandard has to run with a non-null standard before
     * persisting.
     */
    @DatabaseField(canBeNull = false)
    private String standardName;

    @DatabaseField(canBeNull = false)
    private String groupName;

    @DatabaseField(uniqueCombo = true, columnDefinition = "INTEGER REFERENCES CalibrationModel(id) ON DELETE CASCADE")
    private int calibrationId;

    @DatabaseField(canBeNull = false)
    private String calibrationName;

    public boolean isUseAssay() {
        return useAssay;
    }

    public boolean isUseOffset() {
        return useOffset;
    }

    public int getOrder() {
        return order;
    }

    public double getIrValue() {
        return irValue;
    }

    public int getType() {
        return type;
    }

    public int getElement() {
        return element;
    }

    public String getStandardName() {
        return standardName;
    }

    public String getCalibrationName() {
        return calibrationName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setUseAssay(boolean useAssay) {
        this.useAssay = useAssay;
    }

    public void setUseOffset(boolean useOffset) {
        this.useOffset = useOffset;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setIrValue(double irValue) {
        this.irValue = irValue;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setElement(int element) {
        this.element = element;
    }

    /**
     * A null standard is ignored and leaves the previous id and name in place. Otherwise the id
     * and name are copied once; later renames of the Standard do not reach this row.
     */
    public void setStandard(Standard standard) {
        if (standard != null) {
            standardId = standard.getId();
            standardName = standard.getName();
        }
    }

    /**
     * Same rule as setStandard: null is ignored, and the id and name are snapshots taken at call
     * time.
     */
    public void setCalibration(CalibrationModel calibration) {
        if (calibration != null) {
            calibrationId = calibration.getId();
            calibrationName = calibration.getName();
        }
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getStandardId() {
        return standardId;
    }

    public int getCalibrationId() {
        return calibrationId;
    }

}
