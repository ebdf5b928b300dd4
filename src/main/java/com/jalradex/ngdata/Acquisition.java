/*
 * Holds one instrument acquisition as an ORMLite row in the Acquisition table. It stores
 * measurement settings (integration timing, gating, argon preflush, raster and shot counts), the
 * recorded data and calibration matrices, knots, a timestamp, a display name and free-text
 * metadata. The linked Standard is held only in memory. The persisted link lives in
 * StandardsToAcquisitions, which the upgrade in CalDataDBUpgradeUtils fills from the old
 * standard_id column before rebuilding this table without that column. All four array fields are
 * written as serialized blobs.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Acquisition.TABLE_NAME)
public class Acquisition {
	static final String TABLE_NAME = "Acquisition";
	static final String ID_COLUMN_NAME = "id";
	static final String TIME_COLUMN_NAME = "time";
	/**
	 * This is the name of the standard link column in the older table layout. No field in this
	 * class maps to it, because the link is now kept in the StandardsToAcquisitions join table.
	 */
	static final String STANDARD_COLUMN_NAME = "standard_id";

    /**
     * The database assigns this id when the row is created. Until then it stays 0, the int
     * default.
     */
    @DatabaseField(generatedId = true)
    private int id;

    // kept in memory only, the link is stored in StandardsToAcquisitions
    private Standard standard;

    // measurement factors
    @DatabaseField
    private int integrationDelay;

    @DatabaseField
    private int integrationPeriod;

    @DatabaseField
    private boolean gating;

    @DatabaseField
    private int argonPreflush;

    /**
     * The array is written with Java serialization into a single column, so the schema does not
     * fix its length and the database cannot query single elements of it.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private int[] rasterStart;

    @DatabaseField
    private int rasterNumLocations;

    @DatabaseField
    private int numShotsPerLocation;

    @DatabaseField
    private int numCleaningShotsPerLocation;

    @DatabaseField
    private int numShotsToAvg;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private double[] knots;

    @DatabaseField
    private long time;

    @DatabaseField
    private String displayName;

    /**
     * The whole matrix is serialized into one column, so it is always read and written together
     * with the rest of the row.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private double[][] data;

    @DatabaseField
    private String metaData;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private double[][] calibration;

    /**
     * The setter and getter only store and return this flag. Nothing in this class checks it
     * against the shape of data.
     */
    @DatabaseField
    private boolean onlyAvgSaved;

    public Acquisition() {
    }

    public boolean isGating() { return gating;}
    public double[] getKnots() { return knots;}
    public int getArgonPreflush(){ return argonPreflush;}
    public int getIntegrationDelay(){ return integrationDelay;}
    public int getIntegrationPeriod(){ return integrationPeriod;}
    public int getNumCleaningShotsPerLocation(){ return numCleaningShotsPerLocation;}
    public int getNumShotsPerLocation(){ return numShotsPerLocation;}
    public int getNumShotsToAvg(){ return numShotsToAvg;}
    public int getRasterNumLocations(){ return rasterNumLocations;}
    public int getId() { return id;}

    /**
     * This returns the stored array itself, not a copy. Changes made by the caller alter this
     * object and whatever a later update writes. The same holds for knots, data and calibration.
     */
    public int[] getRasterStart() {
    	return rasterStart;
    }
    public long getTime() { return time; }
    public boolean isOnlyAvgSaved() { return onlyAvgSaved; }

    public double[][] getData(){ return data;}
    public double[][] getCalibration(){ return calibration;}
    public String getDisplayName(){ return displayName;}
    public String getMetaData(){ return metaData;}

    public void setArgonPreflush(int argonPreflush) { this.argonPreflush = argonPreflush; }
    public void setGating(boolean gating) { this.gating = gating; }
    public void setIntegrationDelay(int integrationDelay) { this.integrationDelay = integrationDelay; }
    public void setIntegrationPeriod(int integrationPeriod) { this.integrationPeriod = integrationPeriod; }
    public void setKnots(double[] knots) { this.knots = knots; }
    public void setNumCleaningShotsPerLocation(int numCleaningShotsPerLocation) { this.numCleaningShotsPerLocation = numCleaningShotsPerLocation; }
    public void setNumShotsPerLocation(int numShotsPerLocation) { this.numShotsPerLocation = numShotsPerLocation; }
    public void setNumShotsToAvg(int numShotsToAvg) { this.numShotsToAvg = numShotsToAvg; }
    public void setRasterNumLocations(int rasterNumLocations) { this.rasterNumLocations = rasterNumLocations; }
    public void setRasterStart(int[] rasterStart) { this.rasterStart = rasterStart; }
    /**
     * This setter is package-private so code outside the package cannot overwrite the id generated
     * by the database.
     */
    void setId(int id) { this.id = id; }
    public void setTime(long time) { this.time = time; }

    public void setStandard(Standard standard) {
		this.standard = standard;
	}
    public void setCalibration(double[][] calibration) {
		this.calibration = calibration;
	}
    public void setData(double[][] data)
    { this.data = data; }
    public void setDisplayName(String displayName)
    { this.displayName = displayName; }
    public void setMetaData(String metaData)
    { this.metaData = metaData; }
    public void setOnlyAvgSaved(boolean onlyAvgSaved) {
    	this.onlyAvgSaved = onlyAvgSaved;
    }

    /**
     * This returns only what setStandard put in memory. Because the field is not mapped, it is
     * null on an Acquisition freshly read from the database until setStandard is called.
     */
    Standard getStandard(){
        return standard;
    }

}
