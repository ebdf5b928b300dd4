/*
 * Holds three schema upgrade steps for the calibration database. Each step runs between
 * DBUpgradeUtils.startUpgrade and finishUpgrade on one connection. Where a table's columns or
 * constraints change, DBUpgradeUtils.renameAndCopyTable is given the entity class and an
 * INSERT…SELECT that reads the old rows from the same table name suffixed with tmp. Raw SQL
 * updates then derive the new column values from the old data.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CalDataDBUpgradeUtils {

    private final static Logger LOGGER = LoggerFactory.getLogger(CalDataDBUpgradeUtils.class.getSimpleName());

    /**
     * Both statements read the column literally named type. The factory flag is set first from
     * whether bit 256 is set, and only then is that bit cleared; clearing first would make every
     * flag false. Example: type 258 gives factory true and type 2, while type 2 gives false and
     * stays 2.
     */
    private static void setIsFactoryAndClearType(DatabaseConnection connection, String tableName, String factoryColumn, String typeColumn) throws SQLException {
        connection.executeStatement("UPDATE " +
                tableName +
                " SET " + factoryColumn + " = (type & 256) = 256", DatabaseConnection.DEFAULT_RESULT_FLAGS);
        connection.executeStatement("UPDATE " +
                tableName +
                " SET " + typeColumn+ " = type & ~256", DatabaseConnection.DEFAULT_RESULT_FLAGS);
    }

    /**
     * Rebuilds CalibrationModel and FingerprintLibrary from their current entity classes so that
     * the constraints declared there apply, copying only the listed columns. If existing rows
     * break a new unique combination, the INSERT throws SQLException. The final statement sets
     * type on every FingerprintLibrary row from a scalar subquery over CalibrationModel.
     */
    static void addUniqueConstraintsToCalModelAndFPLibsTable(DatabaseConnection connection, ConnectionSource connectionSource) throws SQLException {
        DBUpgradeUtils.startUpgrade(connection);

        String insertQuery = "INSERT INTO " +
                CalibrationModel.TABLE_NAME +
                "(id, name, type, dimension) SELECT id, name, type, dimension FROM " +
                CalibrationModel.TABLE_NAME + "tmp";
        DBUpgradeUtils.renameAndCopyTable(connection, connectionSource, CalibrationModel.TABLE_NAME, CalibrationModel.class, insertQuery);

        insertQuery = "INSERT INTO FingerprintLibrary(id, name, weights) SELECT id, name, weights FROM FingerprintLibrarytmp";
        DBUpgradeUtils.renameAndCopyTable(connection, connectionSource, "FingerprintLibrary", FingerprintLibrary.class, insertQuery);

         //update fp library with calmodel type
        connection.executeStatement("UPDATE FingerprintLibrary SET type = (SELECT DISTINCT(type) FROM " +
                CalibrationModel.TABLE_NAME + ")", DatabaseConnection.DEFAULT_RESULT_FLAGS);

        DBUpgradeUtils.finishUpgrade(connection);
    }

    /**
     * Rebuilds Standard with its new columns, then fills them from old data. The drift-correction
     * and type-calibration flags come from LIKE patterns in which _ matches any single character,
     * so both A_Tune_B and AxTuneyB count as drift standards. The factory flag comes from bit 256
     * of type. The two ALTER TABLE statements must run before their bit split, because those
     * columns must already exist when they are written.
     */
    static void addPropertiesToStandardsTable(DatabaseConnection connection, ConnectionSource connectionSource) throws SQLException {
        DBUpgradeUtils.startUpgrade(connection);

        String insertQuery = "INSERT INTO Standard(id, name, type, model_id) SELECT id, name, type, model_id FROM Standardtmp";

        DBUpgradeUtils.renameAndCopyTable(connection, connectionSource, "Standard", Standard.class, insertQuery);

        //added properties to Standards table
        //updating columns from previous names
        connection.executeStatement("UPDATE Standard SET isDriftCorrectionStandard = name like '%_Tune_%'",
                DatabaseConnection.DEFAULT_RESULT_FLAGS);
        connection.executeStatement("UPDATE Standard SET isTypeCalibrationStandard = name like '%_TypeCal_%'",
                DatabaseConnection.DEFAULT_RESULT_FLAGS);

        setIsFactoryAndClearType(connection, "Standard", "isFactoryStandard", "type");

        connection.executeStatement("ALTER TABLE " + CalibrationModel.TABLE_NAME + " ADD COLUMN " +
                CalibrationModel.FACTORY_MODEL_COLUMN_NAME + " BOOLEAN", DatabaseConnection.DEFAULT_RESULT_FLAGS);
        connection.executeStatement("ALTER TABLE FingerprintLibrary ADD COLUMN isFactoryLibrary BOOLEAN",
                DatabaseConnection.DEFAULT_RESULT_FLAGS);

        setIsFactoryAndClearType(connection, CalibrationModel.TABLE_NAME, CalibrationModel.FACTORY_MODEL_COLUMN_NAME, CalibrationModel.TYPE_COLUMN);
        setIsFactoryAndClearType(connection, "FingerprintLibrary", "isFactoryLibrary", "type");

        DBUpgradeUtils.finishUpgrade(connection);
    }

    /**
     * The join table is created and filled with each acquisition's standard_id and id before the
     * rebuild. The rebuilt Acquisition table has no standard_id, so without this copy the links
     * would be lost. The SELECT reads the old columns intergrationDelay and intergrationPeriod
     * into the current integrationDelay and integrationPeriod.
     */
    static void addSupportForSharingAcquisitionsWithStandards(DatabaseConnection connection, ConnectionSource connectionSource) throws SQLException {
        DBUpgradeUtils.startUpgrade(connection);

        TableUtils.createTable(connectionSource, StandardsToAcquisitions.class);
        connection.executeStatement("INSERT INTO StandardsToAcquisitions(standard_id , acquisition_id) SELECT standard_id,id FROM " +
                Acquisition.TABLE_NAME,
                DatabaseConnection.DEFAULT_RESULT_FLAGS);

        //remove default table standard_id
        String insertQuery = "INSERT INTO " +
                Acquisition.TABLE_NAME +
                "(id, integrationDelay, integrationPeriod, gating, argonPreflush, rasterStart, rasterNumLocations, numShotsPerLocation, numCleaningShotsPerLocation, numShotsToAvg, knots, time, displayName, data, metaData, calibration, onlyAvgSaved) SELECT id, intergrationDelay, intergrationPeriod, gating, argonPreflush, rasterStart, rasterNumLocations, numShotsPerLocation, numCleaningShotsPerLocation, numShotsToAvg, knots, time, displayName, data, metaData, calibration, onlyAvgSaved FROM " +
                Acquisition.TABLE_NAME + "tmp";

        DBUpgradeUtils.renameAndCopyTable(connection, connectionSource, Acquisition.TABLE_NAME, Acquisition.class, insertQuery);

        DBUpgradeUtils.finishUpgrade(connection);
    }
}
