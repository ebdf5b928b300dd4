/*
 * Maps a fingerprint library row that owns its examples, its feature regions and a weight array.
 * Both child collections load eagerly with the library. The getters hand out wrapped copies, built
 * once through StorageUtils.getModifiableCollection and cached in the "m" fields. A setter
 * replaces the source collection and clears the matching cache, so the next get rebuilds it.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable(tableName = FingerprintLibrary.TABLE_NAME)
public class FingerprintLibrary {

    static final String TABLE_NAME = "FingerprintLibrary";
    static final String NAME_COLUMN = "name";
    static final String ID_COLUMN = "id";
    static final String WEIGHTS_COLUMN = "weights";
    static final String TYPE_COLUMN = "type";
    static final String FACTORY_LIBRARY_COLUMN_NAME = "isFactoryLibrary";

    @DatabaseField(generatedId = true, columnName = ID_COLUMN)
    private int id;

    /**
     * type and name together must be unique. The same name may appear under different types.
     */
    @DatabaseField(uniqueCombo = true, columnName = TYPE_COLUMN, index = true)
    private int type;

    @DatabaseField(uniqueCombo = true, canBeNull = false, columnName = NAME_COLUMN)
    private String name;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private double[] weights;

    @ForeignCollectionField(eager = true)
    private Collection<Example> examples;

    /**
     * Feature regions come back ordered by IRRatio id. maxEagerLevel 2 lets each IRRatio's own
     * eager region collection load as well.
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 2, orderColumnName = IRRatio.ID_COLUMN_NAME)
    private Collection<IRRatio> featureRegions;

    @DatabaseField(columnName = FACTORY_LIBRARY_COLUMN_NAME)
    private boolean isFactoryLibrary;

    /**
     * Not database fields. They cache the wrapped collections returned by the getters.
     */
    private Collection<Example> mExamples;
    private Collection<IRRatio> mFeatureRegions;

    public void setId(int id) {
        this.id = id;
    }

    int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setWeights(double[] weights) {
        this.weights = weights;
    }

    public double[] getWeights() {
        return weights;
    }

    /**
     * Clearing the cache here stops getExamples from returning a wrapper around the old
     * collection.
     */
    public void setExamples(Collection<Example> examples) {
        this.examples = examples;
        this.mExamples = null;
    }

    /**
     * The first call wraps the ORM-loaded collection. Later calls return the same object until
     * setExamples runs, so changes made through it persist between calls.
     */
    public Collection<Example> getExamples() {
        if (mExamples == null){
            this.mExamples = StorageUtils.getModifiableCollection(this.examples);
        }

        return mExamples;
    }

    public void setFeatureRegions(Collection<IRRatio> featureRegions) {
        this.featureRegions = featureRegions;
        this.mFeatureRegions = null;
    }

    /**
     * Works like getExamples, with the cache cleared by setFeatureRegions.
     */
    public Collection<IRRatio> getFeatureRegions() {
        if (mFeatureRegions == null){
            mFeatureRegions = StorageUtils.getModifiableCollection(featureRegions);
        }

        return mFeatureRegions;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isFactoryLibrary() {
        return isFactoryLibrary;
    }

    public void setFactoryLibrary(boolean factoryLibrary) {
        isFactoryLibrary = factoryLibrary;
    }
}
