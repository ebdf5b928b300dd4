/*
 * Represents a named calibration model row with a type, a dimension and a factory flag, plus its
 * Standards and IR curves loaded eagerly as child collections. The collection getters pass the
 * loaded collection once through StorageUtils.getModifiableCollection and cache what it returns.
 * The matching setter clears that cache. The element queries scan irCurves directly, not the
 * cached collection. Two models are equal when both type and name match.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

@DatabaseTable(tableName = CalibrationModel.TABLE_NAME )
public class CalibrationModel {
    static final String TABLE_NAME = "CalibrationModel";
    static final String NAME_COLUMN = "name";
    static final String ID_COLUMN = "id";
    static final String TYPE_COLUMN = "type";
    static final String FACTORY_MODEL_COLUMN_NAME = "isFactoryModel";

    @DatabaseField(generatedId = true, columnName = ID_COLUMN)
    private transient int id;

    /**
     * The combination of type and name must be unique, and type is also indexed for lookups.
     */
    @DatabaseField(uniqueCombo = true, index =  true)
    private int type;

    @DatabaseField(uniqueCombo = true, canBeNull = false, columnName = NAME_COLUMN)
    private String name;

    @DatabaseField
    private String dimension;

    /**
     * maxEagerLevel 2 limits eager loading to two levels of nested foreign collections below this
     * model.
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 2)
    private Collection<Standard> standards;

    /**
     * Curves are loaded in ascending id order. The element scans and getCurvesForElement see them
     * in that order.
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 2, orderColumnName = ID_COLUMN)
    private Collection<IRCurve> irCurves;

    @DatabaseField(columnName = FACTORY_MODEL_COLUMN_NAME)
    private boolean isFactoryModel;

    /**
     * Caches the result of getStandards. setStandards resets it to null so that the next get
     * processes the new collection.
     */
    private transient Collection<Standard> mStandards;

    private transient Collection<IRCurve> mCurves;

    public CalibrationModel() {

    }

    public int getId() {
        return id;
    }

    public void setId(final int id) {
        this.id = id;
    }


    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setStandards(final Collection<Standard> standards) {
        this.standards = standards;
        mStandards = null;
    }

    public Collection<Standard> getStandards() {
        if (mStandards == null) {
            mStandards = StorageUtils.getModifiableCollection(standards);
        }
        return mStandards;
    }


    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setDimension(final String dimension) {
        this.dimension = dimension;
    }

    public String getDimension() {
        return dimension;
    }

    public void setIrCurves(final Collection<IRCurve> irCurves) {
        this.irCurves = irCurves;
        mCurves = null;
    }

    public Collection<IRCurve> getIrCurves() {
        if (mCurves == null) {
            mCurves = StorageUtils.getModifiableCollection(irCurves);
        }
        return mCurves;
    }

    /**
     * This scans the raw irCurves field. Curves added through the collection returned by
     * getIrCurves appear here only if that call returned the same object.
     */
    public boolean containsElement(final int element)
    {
        if (irCurves != null)
        {
            for(IRCurve irCurve : irCurves)
            {
                if (irCurve.getAtomicElement() == element)
                {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Returns a new set on each call, empty when there are no curves. Repeated elements collapse
     * into one entry, so curves for 26, 26 and 28 give {26, 28}.
     */
    public Set<Integer> getAllElements()
    {
        Set<Integer> allElements = new HashSet<>();

        if (irCurves != null)
        {
            for(IRCurve irCurve : irCurves)
            {
                allElements.add(irCurve.getAtomicElement());
            }
        }

        return allElements;
    }


    /**
     * Returns a new list of every matching curve in stored order. It is empty, not null, when
     * nothing matches.
     */
    public List<IRCurve> getCurvesForElement(final int element)
    {

        List<IRCurve> curves = new ArrayList<IRCurve>();
        if (irCurves != null)
        {
            for(IRCurve irCurve : irCurves)
            {
                if (irCurve.getAtomicElement() == element)
                {
                    curves.add(irCurve);
                }
            }
        }
        return curves;

    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CalibrationModel
                && this.type == ((CalibrationModel) obj).type
                && StringUtils.equals(name, ((CalibrationModel) obj).name);
    }

    /**
     * This hashes only the name, while equals also checks type; equal models share a name, so
     * their hashes agree. Example: a null name gives 31 * 3 + 0 = 93.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 31 * hash + (name != null ? name.hashCode():0);
        return hash;
    }

    public boolean isFactoryModel() {
        return isFactoryModel;
    }

    public void setFactoryModel(boolean factoryModel) {
        isFactoryModel = factoryModel;
    }
}
