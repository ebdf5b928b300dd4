package com.jalradex.ngdata;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NextGen Storage - handles storing results and calibration data
 */

public class NGStorage {


    /**
     * Name used as a label in log lines for the results database; the connection source itself
     * comes from the caller of getInstance.
     */
    public static final String USER_DATA_DB_NAME = "ngluserdata";
    /**
     * Name used as a label in log lines for the calibration database.
     */
    public static final String CAL_DATA_DB_NAME = "nglcaldata";

    /**
     * Logger keyed by the simple class name; used for schema, timing and error messages
     * throughout.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(NGStorage.class.getSimpleName());

    /**
     * The one shared instance. getInstance and releaseInstance set and clear it, and both run
     * under the class lock.
     */
    private static NGStorage sInstance = null;

    /**
     * Transactions that take longer than this many milliseconds, counted from submission to
     * completion, are logged by executeCallableInTransaction.
     */
    private static final int LOG_THRESHOLD_MS = 25;

    // update this if updates are needed
    private static final int CURRENT_USERDATA_DB_SCHEMA_VERSION = 2;
    /**
     * Target schema version for the calibration database. Each step from an older stored version
     * is run by the switch in createCalDataDb.
     */
    private static final int CURRENT_CALDATA_DB_SCHEMA_VERSION = 5;

    // analysis results db
    private ConnectionSource mUserDataDb;
    /**
     * DAOs for the results database. Each is built in createUserDataDb and set back to null by
     * closeUserDataDatabase.
     */
    private Dao<AnalysisResult, Integer> mAnalysisResultDao;
    private Dao<ChemInfo, Void> mChemInfoDao;
    private Dao<TestInfoValue, Void> mTestInfoValueDao;
    private Dao<TestInfoTemplate, Integer> mTestInfoTemplateDao;
    private Dao<TestInfoTemplateField, Void> mTestInfoTemplateFieldDao;


    // calibration db
    private ConnectionSource mCalDataDb;
    /**
     * DAOs for the calibration database. Each is built in createCalDataDb and set back to null by
     * closeCalDataDatabase.
     */
    private Dao<CalibrationModel, Integer> mCalibrationModelDao;
    private Dao<Standard, Void> mStandardDao;
    private Dao<Assay, Void> mAssayDao;
    private Dao<IRCurve, Void> mIRCurveDao;
    private Dao<Region, Void> mRegionDao;
    private Dao<DriftCorrection, Void> mDriftCorrectionDao;
    private Dao<TypeStandardization, Void> mTypeStandardizationDao;
    private Dao<FingerprintLibrary, String> mFingerprintLibraryDao;
    private Dao<Example, Void> mExampleDao;
    private Dao<IRRatio, Void> mIRRatioDao;
    private Dao<Acquisition, Integer> mAcquisitionDao;
    private Dao<StandardsToAcquisitions, Void> mStdsToAcqsDao;
    private Dao<DriftCorrectionValue, Void> mDriftCorrectionValueDao;

    /**
     * One static worker thread shared by every instance. It outlives releaseInstance. A callable
     * running on it must not submit and wait on another callable, because the only thread would
     * then wait on itself.
     */
    private static final ExecutorService sExecutorService = Executors.newSingleThreadExecutor();

    /**
     * Sets up the results database first and then the calibration database. Any SQLException from
     * either step leaves the constructor and reaches getInstance.
     */
    private NGStorage(ConnectionSource userDbSource, ConnectionSource calDbSource) throws SQLException {
        createUserDataDb(userDbSource);
        createCalDataDb(calDbSource);
    }

    // get the last row ID for a table new rows are added at the end
    private long getLastRowId(DatabaseConnection connection, String tableName) {
        // -1 is what the caller sees when the sequence lookup fails.
        long lastId = -1;
        try {
            // sqlite_sequence holds the highest id handed out for each AUTOINCREMENT table. That
            // value is the largest id ever assigned, not a row count, so deleted rows do not lower
            // it.
            lastId = connection.queryForLong( "SELECT seq FROM sqlite_sequence WHERE name='" + tableName + "'");
        } catch (SQLException e) {

        }
        // Any SQLException from the lookup is swallowed above, so this returns either the stored
        // sequence value or -1.
        return lastId;
    }

    /**
     * Logs the row count of each table in the list. When a sequence value is found, it also logs
     * the last assigned row id. Used only for diagnostics at start-up.
     */
    private void dumpDbCounts(@Nonnull DatabaseConnection connection, @Nonnull String dbName, long schemaVersion, @Nonnull List<Dao> daos) throws SQLException{
        LOGGER.info("{}: Dumping counts for schema version: {}", dbName, schemaVersion);
        for (Dao dao : daos) {
            String table = dao.getTableName();
            long lastRowId = getLastRowId(connection, table);
            // -1 is the marker from getLastRowId for "no sequence value", so only the count is
            // logged in that case.
            if( lastRowId > -1 ) {
                LOGGER.info("{}: Table {} has {} rows, last rowId={}", dbName, table, dao.countOf(), lastRowId);
            } else {
                LOGGER.info("{}: Table {} has {} rows", dbName, table, dao.countOf());
            }
        }
    }

    /**
     * Prepares the results database on one read-write connection: it reads the stored schema
     * version, runs upgrade steps, writes the version, enables foreign keys, creates missing
     * tables and DAOs, logs counts, and releases the connection.
     */
    private void createUserDataDb(ConnectionSource source) throws SQLException {
        mUserDataDb = source;
        DatabaseConnection connection = mUserDataDb.getReadWriteConnection("userVersion");
        // Assumes success. The catch below lowers this to the last version that was fully applied.
        long versionToSetInDB = CURRENT_USERDATA_DB_SCHEMA_VERSION;
        // SQLite keeps user_version at 0 until it is set. Here 0 is treated as a database with no
        // schema yet, so no upgrade steps run and the current version is written directly.
        long versionInDB = connection.queryForLong("PRAGMA user_version;");
        LOGGER.info("{}: Current schema version: {}", USER_DATA_DB_NAME, versionInDB);

        // upgrade an existing db whose schema is older than the current one
        if(versionInDB != 0 && versionInDB < CURRENT_USERDATA_DB_SCHEMA_VERSION){
            // run updates for every version
            long version = versionInDB + 1;
            // Example: a stored version of 1 starts the loop at 2, runs case 2, and ends with
            // version 3, past the current version of 2.
            try {
                for (; version <= CURRENT_USERDATA_DB_SCHEMA_VERSION; version++) {
                    LOGGER.info("{}: upgrading to schema version {}", USER_DATA_DB_NAME, version);
                    // Each case brings the schema up from version-1 to version. A version with no
                    // case falls to default and only has its number advanced.
                    switch ((int) version) {
                        case 2:
                            UserDataDBUpgradeUtils.addTypeToChemistryTable(connection, source);
                            break;

                        default:
                            break;
                    }
                    LOGGER.info("{}: done upgrading to schema version {}", USER_DATA_DB_NAME, version);

                }
            } catch (SQLException ex) {
                LOGGER.info("{}: unable to upgrade to v{} : {}", USER_DATA_DB_NAME, version, ex.getMessage());
                // If the step for version v throws, the stored version becomes v-1. The next start
                // then retries from v; no later steps run in this start.
                versionToSetInDB = version - 1;
                // Undoes whatever the failed step left half done before the version is written and
                // the tables are created.
                DBUpgradeUtils.rollbackTransaction(connection);
            }
        }

        // True for a fresh database (0) or one older than the current version. A stored version
        // equal to or above the current one is left as is.
        boolean updateUserVersion = ((versionInDB == 0) || (versionInDB < CURRENT_USERDATA_DB_SCHEMA_VERSION));
        if(updateUserVersion) {
            LOGGER.info("updating user version to: {}", versionToSetInDB);
            String dbVersionStmt = String.format(Locale.US,"PRAGMA user_version=%d;", versionToSetInDB);
            connection.executeStatement(dbVersionStmt, DatabaseConnection.DEFAULT_RESULT_FLAGS);
        }
        // Turns on SQLite foreign-key enforcement on this connection. It comes after the upgrades
        // and before any table is used.
        connection.executeStatement("PRAGMA foreign_keys=1", DatabaseConnection.DEFAULT_RESULT_FLAGS);

        // create test results
        TableUtils.createTableIfNotExists(mUserDataDb, AnalysisResult.class);
        // Tables are created after the upgrade steps, so the steps work on tables that already
        // exist. On a fresh database these calls build every table from the current entity
        // classes.
        TableUtils.createTableIfNotExists(mUserDataDb, ChemInfo.class);
        TableUtils.createTableIfNotExists(mUserDataDb, TestInfoTemplate.class);
        TableUtils.createTableIfNotExists(mUserDataDb, TestInfoTemplateField.class);
        TableUtils.createTableIfNotExists(mUserDataDb, TestInfoValue.class);

        // create daos
        List<Dao> daosInDb = new ArrayList<>();
        // Each DAO is also added to the list so dumpDbCounts can log its table.
        mAnalysisResultDao = DaoManager.createDao(mUserDataDb, AnalysisResult.class);
        daosInDb.add(mAnalysisResultDao);
        mChemInfoDao = DaoManager.createDao(mUserDataDb, ChemInfo.class);
        daosInDb.add(mChemInfoDao);
        mTestInfoTemplateDao = DaoManager.createDao(mUserDataDb, TestInfoTemplate.class);
        daosInDb.add(mTestInfoTemplateDao);
        mTestInfoTemplateFieldDao = DaoManager.createDao(mUserDataDb, TestInfoTemplateField.class);
        daosInDb.add(mTestInfoTemplateFieldDao);
        mTestInfoValueDao = DaoManager.createDao(mUserDataDb, TestInfoValue.class);
        daosInDb.add(mTestInfoValueDao);


        // dump counts
        dumpDbCounts(connection, USER_DATA_DB_NAME, versionToSetInDB, daosInDb);
        // The connection was taken under the name "userVersion" for the version and upgrade work
        // and is handed back once the counts are logged.
        mUserDataDb.releaseConnection(connection);
    }

    /**
     * Prepares the calibration database. The sequence of steps is the same as in createUserDataDb:
     * version read, upgrades, version write, foreign keys, tables, DAOs, counts, release.
     */
    private void createCalDataDb(ConnectionSource source) throws SQLException {
        mCalDataDb = source;
        DatabaseConnection connection = mCalDataDb.getReadWriteConnection("userVersion");
        long versionToSetInDB = CURRENT_CALDATA_DB_SCHEMA_VERSION;
        long versionInDB = connection.queryForLong("PRAGMA user_version;");
        LOGGER.info("{}: Current schema version: {}", CAL_DATA_DB_NAME, versionInDB);

        // upgrade an existing db whose schema is older than the current one
        if(versionInDB != 0 && versionInDB < CURRENT_CALDATA_DB_SCHEMA_VERSION){
            // run updates for every version
            long version = versionInDB + 1;
            try {
                for (; version <= CURRENT_CALDATA_DB_SCHEMA_VERSION; version++) {
                    LOGGER.info("{}: upgrading to schema version {}", CAL_DATA_DB_NAME, version);
                    // Example: a stored version of 2 runs cases 3 and 4, then reaches 5. Version 5
                    // has no case, so default only moves the number forward and 5 is written.
                    switch ((int) version) {
                        case 2:
                            CalDataDBUpgradeUtils.addUniqueConstraintsToCalModelAndFPLibsTable(connection, mCalDataDb);
                            break;
                        case 3:
                            CalDataDBUpgradeUtils.addPropertiesToStandardsTable(connection, mCalDataDb);
                            break;
                        case 4:
                            CalDataDBUpgradeUtils.addSupportForSharingAcquisitionsWithStandards(connection, mCalDataDb);
                            break;
                        // Also reached for version 5, which has no upgrade step of its own.
                        default:
                            break;
                    }
                    LOGGER.info("{}: done upgrading to schema version {}", CAL_DATA_DB_NAME, version);

                }
            } catch (SQLException ex) {
                LOGGER.info("{}: unable to upgrade to v{} : {}", CAL_DATA_DB_NAME, version, ex.getMessage());
                // Example: from stored version 2, if case 4 throws, version 3 is written and the
                // next start begins again at 4.
                versionToSetInDB = version - 1;
                DBUpgradeUtils.rollbackTransaction(connection);
            }
        }

        boolean updateUserVersion = ((versionInDB == 0) || (versionInDB < CURRENT_CALDATA_DB_SCHEMA_VERSION));
        if(updateUserVersion) {
            LOGGER.info("updating user version to: {}", versionToSetInDB);
            String dbVersionStmt = String.format(Locale.US,"PRAGMA user_version=%d;", versionToSetInDB);
            connection.executeStatement(dbVersionStmt, DatabaseConnection.DEFAULT_RESULT_FLAGS);
        }
        connection.executeStatement("PRAGMA foreign_keys=1", DatabaseConnection.DEFAULT_RESULT_FLAGS);

        // create tables (if not exist)
        TableUtils.createTableIfNotExists(mCalDataDb, CalibrationModel.class);
        TableUtils.createTableIfNotExists(mCalDataDb, Standard.class);
        TableUtils.createTableIfNotExists(mCalDataDb, Assay.class);
        TableUtils.createTableIfNotExists(mCalDataDb, IRCurve.class);
        TableUtils.createTableIfNotExists(mCalDataDb, Region.class);
        TableUtils.createTableIfNotExists(mCalDataDb, DriftCorrection.class);
        TableUtils.createTableIfNotExists(mCalDataDb, TypeStandardization.class);
        TableUtils.createTableIfNotExists(mCalDataDb, FingerprintLibrary.class);
        TableUtils.createTableIfNotExists(mCalDataDb, Example.class);
        TableUtils.createTableIfNotExists(mCalDataDb, IRRatio.class);
        TableUtils.createTableIfNotExists(mCalDataDb, Acquisition.class);
        TableUtils.createTableIfNotExists(mCalDataDb, StandardsToAcquisitions.class);
        TableUtils.createTableIfNotExists(mCalDataDb, DriftCorrectionValue.class);

        //create daos
        List<Dao> daosInDb = new ArrayList<>();
        mCalibrationModelDao = DaoManager.createDao(mCalDataDb, CalibrationModel.class);
        daosInDb.add(mCalibrationModelDao);
        mStandardDao = DaoManager.createDao(mCalDataDb, Standard.class);
        daosInDb.add(mStandardDao);
        mAssayDao = DaoManager.createDao(mCalDataDb, Assay.class);
        daosInDb.add(mAssayDao);
        mIRCurveDao = DaoManager.createDao(mCalDataDb, IRCurve.class);
        daosInDb.add(mIRCurveDao);
        mRegionDao = DaoManager.createDao(mCalDataDb, Region.class);
        daosInDb.add(mRegionDao);
        mDriftCorrectionDao = DaoManager.createDao(mCalDataDb, DriftCorrection.class);
        daosInDb.add(mDriftCorrectionDao);
        mTypeStandardizationDao = DaoManager.createDao(mCalDataDb, TypeStandardization.class);
        daosInDb.add(mTypeStandardizationDao);
        mFingerprintLibraryDao = DaoManager.createDao(mCalDataDb, FingerprintLibrary.class);
        daosInDb.add(mFingerprintLibraryDao);
        mExampleDao = DaoManager.createDao(mCalDataDb, Example.class);
        daosInDb.add(mExampleDao);
        mIRRatioDao = DaoManager.createDao(mCalDataDb, IRRatio.class);
        daosInDb.add(mIRRatioDao);
        mAcquisitionDao = DaoManager.createDao(mCalDataDb, Acquisition.class);
        daosInDb.add(mAcquisitionDao);
        mStdsToAcqsDao = DaoManager.createDao(mCalDataDb, StandardsToAcquisitions.class);
        daosInDb.add(mStdsToAcqsDao);
        mDriftCorrectionValueDao = DaoManager.createDao(mCalDataDb, DriftCorrectionValue.class);
        daosInDb.add(mDriftCorrectionValueDao);

        // dump counts
        dumpDbCounts(connection, CAL_DATA_DB_NAME, versionToSetInDB, daosInDb);
        mCalDataDb.releaseConnection(connection);
    }

    /**
     * Closes the results connection source and clears its DAOs. The null check makes a second call
     * do nothing. Afterwards the DAO-based methods of this instance have no DAOs to use, so the
     * instance is only fit to be discarded.
     */
    private synchronized void closeUserDataDatabase() throws IOException {

        if(mUserDataDb != null){
            // close (release all resources)
            mUserDataDb.close();
            // null out the daos
            mAnalysisResultDao = null;
            mChemInfoDao = null;
            mTestInfoTemplateDao = null;
            mTestInfoTemplateFieldDao = null;
            mTestInfoValueDao = null;
            mUserDataDb = null;
        }
    }

    /**
     * Same as closeUserDataDatabase, but for the calibration connection source and its thirteen
     * DAOs.
     */
    private synchronized void closeCalDataDatabase() throws IOException {

        if(mCalDataDb != null) {
            // close (release all resources)
            mCalDataDb.close();
            // null out the daos
            mCalibrationModelDao = null;
            mStandardDao = null;
            mAssayDao = null;
            mIRCurveDao = null;
            mRegionDao = null;
            mDriftCorrectionDao = null;
            mTypeStandardizationDao = null;
            mFingerprintLibraryDao = null;
            mExampleDao = null;
            mIRRatioDao = null;
            mAcquisitionDao = null;
            mStdsToAcqsDao = null;
            mDriftCorrectionValueDao = null;

            mCalDataDb = null;
        }
    }

    /**
     * Runs the callable on the shared worker thread without a transaction and blocks until it
     * ends. A failure inside the callable reaches the caller wrapped in the ExecutionException
     * thrown by Future.get.
     */
    private static <T> T executeCallable(Callable<T> callable) throws Exception {
        Future<T> futureTask = sExecutorService.submit(callable);
        return futureTask.get();
    }

    /**
     * Runs the callable on the worker thread inside TransactionManager.callInTransaction. That
     * commits when the callable returns and rolls back when it throws, so a multi-step save or
     * update is stored whole or not at all.
     */
    private <T> T executeCallableInTransaction(final ConnectionSource connectionSource,  @Nonnull String opName, Callable<T> callable) throws Exception {

        long start = System.currentTimeMillis();

        // Starting the transaction on the worker thread, not the caller's, keeps transaction work
        // on the same single thread as every other database task.
        Future<T> futureTask = sExecutorService.submit(() -> TransactionManager.callInTransaction(connectionSource, callable));
        T retValue = futureTask.get();
        // The elapsed time includes any wait in the executor queue. Example: 10 ms of queueing
        // plus 20 ms of work gives 30 ms, which is over 25 and is logged.
        long elapsedMs = System.currentTimeMillis() - start;
        if(elapsedMs > LOG_THRESHOLD_MS) {
            LOGGER.info(opName + " took: {} mSec", elapsedMs);
        }
        return retValue;
    }

    /**
     * Returns null when either supplier is null. It returns the existing instance when there is
     * one; otherwise it builds one on the worker thread. The class lock keeps two callers from
     * building two instances.
     */
    public static synchronized NGStorage getInstance(final Callable<ConnectionSource> userDbConnSourceCallable, final Callable<ConnectionSource> calDbConnSourceCallable) throws Exception {

        // Checked before the cached instance, so a null supplier gives null even when an instance
        // already exists.
        if( (userDbConnSourceCallable == null) || (calDbConnSourceCallable == null)) {
            return null;
        }

        if(sInstance != null){
            return sInstance;
        }

        // The suppliers are called on the worker thread, so any database opening they do also
        // happens there.
        Callable<NGStorage> getInstanceCallable  = () -> {
            long start = System.currentTimeMillis();
            try {
                LOGGER.info("creating storage instance");
                ConnectionSource userDbConnectionSource = userDbConnSourceCallable.call();
                ConnectionSource calDbConnectionSource = calDbConnSourceCallable.call();
                // When either supplier returns null, sInstance stays null and getInstance returns
                // null.
                if(userDbConnectionSource != null && calDbConnectionSource  != null) {
                    sInstance = new NGStorage(userDbConnectionSource, calDbConnectionSource);
                }
            } catch (Exception ex){
                LOGGER.error("unable to get DB connection: "+ex.getMessage());
            }
            LOGGER.info("returning valid connection source: {} took: {} mSec", (sInstance != null), (System.currentTimeMillis() - start));
            return sInstance;
        };

        // Blocks until creation ends and returns whatever sInstance holds then.
        return executeCallable(getInstanceCallable) ;
    }

    /**
     * Closes both databases and clears the instance so a later getInstance opens new connection
     * sources. Errors while closing are logged, not thrown.
     */
    public static synchronized void releaseInstance() {
        if(sInstance != null) {
            try {
                // Taking the instance's own lock waits for any running synchronized instance
                // method to finish before the connection sources are closed.
                synchronized (sInstance) {
                    sInstance.closeUserDataDatabase();
                    sInstance.closeCalDataDatabase();
                    // Only cleared if both close calls succeed. If one throws, the instance stays
                    // set with some DAOs already cleared.
                    sInstance = null;
                    LOGGER.info("release instance - db connection closed");
                }
            } catch (Exception ex){
                LOGGER.error("error releasing instance: "+ex.getMessage());
            }
        }

    }
    ///////////////////////////////////
    // Analysis Results & Chemistry
    //////////////////////////////////

    private void insertTestInfoValue(@Nonnull AnalysisResult result) throws Exception{
        // True when the stored template must be rewritten after the values are saved.
        boolean updateTemplate;
        // The template is looked up by the id stored on the result. With no matching template, no
        // test-info values are saved.
        TestInfoTemplate template = mTestInfoTemplateDao.queryForId(result.getTestInfoTemplateId());

        // if the template exists. save the test info value.
        if(template != null){
            // If the result carries its own test-info fields, StorageUtils compares them with the
            // template to decide whether an update is needed. Otherwise the template is applied to
            // the result, and the return value of that call decides.
            updateTemplate = (((result.getTestInfoFields() != null) && !result.getTestInfoFields().isEmpty())?
                    StorageUtils.doesTemplateNeedsUpdating(template, result) : StorageUtils.applyTestInfoTemplateToResult(template, result));
            Collection<TestInfoValue> testInfoValueList = result.getTestInfoValues();
            // A null or empty value collection skips the inserts but still allows the template
            // update below.
            if(testInfoValueList != null && !testInfoValueList.isEmpty()){

                // save the temp val and also mark the analysis result field.
                for( TestInfoValue testInfoValue : testInfoValueList){
                    // Sets the back-reference so each value row is stored with this result as its
                    // foreign key.
                    testInfoValue.analysisResult = result;
                    mTestInfoValueDao.create(testInfoValue);
                }
            }

            if(updateTemplate){
                // update template only if something has changed and there
                // are saved results associated with this template
                updateTemplate(template);
            }
        }
    }

    // cal analysis Result before running this
    private void insertChemistry(@Nonnull AnalysisResult result) throws SQLException {
        // this should have been calculated before. if not will not save chem info
        List<ChemInfo> chemInfoList = result.getChemistry();
        // A null or empty chemistry list writes nothing. Each entry is linked to the result before
        // insert so its row points at it.
        if(chemInfoList != null && !chemInfoList.isEmpty()) {
            for (ChemInfo chemInfo : chemInfoList) {
                chemInfo.setAnalysisResult(result);
                mChemInfoDao.create(chemInfo);
            }
        }
    }

    /**
     * Saves a result with its chemistry and test-info values in one results-database transaction.
     * If any insert fails, none of them are kept.
     */
    public synchronized void saveResult(@Nonnull AnalysisResult result) throws Exception {
        // The result row is created first, so the child rows created after it refer to a result
        // row that already exists.
        Callable<Void> saveResultCallable = () -> {
            // create/insert analysis result base class
            mAnalysisResultDao.create(result);

            // insert the chemistry
            insertChemistry(result);

            // insert test info values
            insertTestInfoValue(result);

            return null;
        };
        executeCallableInTransaction(mUserDataDb, "SaveResult", saveResultCallable);
    }

    /**
     * Replaces a stored result in one transaction. It deletes its chemistry and test-info value
     * rows, updates the result row, then inserts the current chemistry and values from the object.
     */
    public synchronized void updateResult(@Nonnull AnalysisResult result) throws Exception {

        Callable<Void> updateResultCallable = () -> {
            // delete the chem info assoc. with this result
            DeleteBuilder<ChemInfo, Void> deleteBuilder = mChemInfoDao.deleteBuilder();
            Where<ChemInfo, Void> chemInfoWhere = deleteBuilder.where();
            // Child rows are matched on the "<prefix>_id" foreign-key column against
            // result.getTestId(), which is taken as the stored result's key.
            chemInfoWhere.eq(ChemInfo.ANALYSIS_RESULT_COLUMN_NAME_PREFIX + "_id", result.getTestId());
            deleteBuilder.setWhere(chemInfoWhere);

            // Children are removed before the update and re-inserted after it, so lists that
            // shrank on the object leave no stale rows behind.
            deleteBuilder.delete();

            // remove the test info value assoc. with this result
            DeleteBuilder<TestInfoValue, Void> deleteTestInfoValueBuilder = mTestInfoValueDao.deleteBuilder();
            Where<TestInfoValue, Void> testInfoWhere = deleteTestInfoValueBuilder.where();
            testInfoWhere.eq(TestInfoValue.ANALYSIS_RESULT_COLUMN_NAME_PREFIX + "_id", result.getTestId());
            deleteTestInfoValueBuilder.setWhere(testInfoWhere);

            deleteTestInfoValueBuilder.delete();

            // update the base class analysis result
            mAnalysisResultDao.update(result);

            // add the updated chem info assoc. with this result
            insertChemistry(result);

            // add the test info value assoc. with this result
            insertTestInfoValue(result);

            return null;
        };
        executeCallableInTransaction(mUserDataDb, "UpdateResult", updateResultCallable);

    }

    /**
     * Looks up by primary key; returns null when no result has that id.
     */
    public synchronized AnalysisResult getResult(int resultId) throws Exception {
        Callable<AnalysisResult> callable =  () -> mAnalysisResultDao.queryForId(resultId);
        return executeCallableInTransaction(mUserDataDb,"GetResultById", callable);
    }

    /**
     * Loads every result row into memory at once.
     */
    public synchronized List<AnalysisResult> getAllResults() throws Exception {
        Callable<List<AnalysisResult>> callable =  () -> mAnalysisResultDao.queryForAll();
        return executeCallableInTransaction(mUserDataDb, "GetAllResults", callable);
    }

    /**
     * Returns results whose id column is in the given array. Ids with no row are simply missing
     * from the list.
     */
    public synchronized List<AnalysisResult> getResultsByIds(Integer[] ids) throws Exception {
        Callable<List<AnalysisResult>> callable =  () -> {
            QueryBuilder<AnalysisResult, Integer> query = mAnalysisResultDao.queryBuilder();
            Where<AnalysisResult, Integer> where = query.where();
            where.in(AnalysisResult.ID_COLUMN, ids);
            query.setWhere(where);
            return query.query();
        };
        return executeCallableInTransaction(mUserDataDb,"GetResultsByIds", callable);
    }

    /**
     * Returns at most howMany results whose id is strictly greater than id. Example: id 10 with
     * howMany 3 returns up to three rows with ids above 10.
     */
    public synchronized List<AnalysisResult> getNResultsFromId(final Integer id, final int howMany) throws Exception{
        final Callable<List<AnalysisResult>> callable = () -> {
            final QueryBuilder<AnalysisResult, Integer> queryBuilder = mAnalysisResultDao.queryBuilder();
            // gt excludes the starting id itself, so paging with the last id of one page does not
            // repeat that row.
            final Where<AnalysisResult, Integer> resultIdWhere = queryBuilder.where().gt(AnalysisResult.ID_COLUMN, id);
            queryBuilder.setWhere(resultIdWhere);
            // The limit is applied in SQL, so only that many rows are read.
            queryBuilder.limit((long)howMany);
            return queryBuilder.query();
        };
        return executeCallableInTransaction(mUserDataDb, "getNResultsFromId", callable);
    }

    /**
     * Returns the first row the query yields among results with a larger id, or null when there is
     * none.
     */
    public synchronized AnalysisResult getNextResult(int resultId) throws Exception {
        Callable<AnalysisResult> callable =  () -> {
            QueryBuilder<AnalysisResult, Integer> query = mAnalysisResultDao.queryBuilder();
            // Strictly greater, so the result with resultId itself is never returned.
            query.where().gt(AnalysisResult.ID_COLUMN, resultId);
            return query.queryForFirst();
        };
        return executeCallableInTransaction(mUserDataDb, "GetNextResult", callable);
    }

    /**
     * Returns the nearest result with a smaller id, or null. Example: stored ids 3, 5 and 8 with
     * resultId 6 give the row with id 5.
     */
    public synchronized AnalysisResult getPreviousResult(int resultId) throws Exception {
        Callable<AnalysisResult> callable =  () -> {
            QueryBuilder<AnalysisResult, Integer> query = mAnalysisResultDao.queryBuilder();
            query.where().lt(AnalysisResult.ID_COLUMN, resultId);
            // Descending order puts the largest id below resultId first, which queryForFirst then
            // picks.
            query.orderBy(AnalysisResult.ID_COLUMN, false);
            return query.queryForFirst();
        };
        return executeCallableInTransaction(mUserDataDb, "GetPreviousResult", callable);
    }

    /**
     * Hands back an open ORMLite iterator over all results. It holds database resources until
     * closed, for example through closeResultsIterator.
     */
    public synchronized CloseableIterator<AnalysisResult> getResultsIterator() throws Exception {
        Callable<CloseableIterator<AnalysisResult>> callable = () -> mAnalysisResultDao.iterator();
        return executeCallableInTransaction(mUserDataDb, "GetResultsIterator", callable);
    }

    /**
     * Returns results whose date lies in the range. SQL BETWEEN includes both ends, so rows dated
     * exactly start or end are included.
     */
    public synchronized Iterator<AnalysisResult> getResultsByTimeSlot(long start, long end) throws Exception {
        Callable<Iterator<AnalysisResult>> callable = () -> {
            QueryBuilder<AnalysisResult, Integer> queryBuilder = mAnalysisResultDao.queryBuilder();
            Where where = queryBuilder.where();
            where.between(AnalysisResult.DATE, start, end);
            queryBuilder.setWhere(where);
            // The whole matching list is loaded here and then iterated, so the iterator does not
            // hold a database cursor.
            return queryBuilder.query().iterator();
        };
        return executeCallableInTransaction(mUserDataDb, "GetResultsByTimeSlot", callable);
    }

    /**
     * Closes the iterator most recently opened on the result DAO, such as the one from
     * getResultsIterator.
     */
    public synchronized void closeResultsIterator() throws Exception {
        Callable<Void> callable = () -> {
            mAnalysisResultDao.closeLastIterator();
            return null;
        };
        executeCallableInTransaction(mUserDataDb, "CloseResultsIterator", callable);
    }

    /**
     * Deletes the result row matching the object's id. Child rows are not removed here.
     */
    public synchronized void deleteResult(@Nonnull AnalysisResult result) throws Exception {
        Callable<Integer> callable =  () -> mAnalysisResultDao.delete(result);
        executeCallableInTransaction(mUserDataDb, "DeleteResult", callable);
    }

    /**
     * Same as the object form but matches by primary key; an id with no row deletes nothing.
     */
    public synchronized void deleteResult(int resultId) throws Exception {
        Callable<Integer> callable =  () -> mAnalysisResultDao.deleteById(resultId);
        executeCallableInTransaction(mUserDataDb, "DeleteResultById", callable);
    }

    /**
     * Counts rows in the results table with a SQL COUNT.
     */
    public synchronized long getResultCount() throws Exception {
        Callable<Long> callable =  () -> mAnalysisResultDao.countOf();
        return executeCallableInTransaction(mUserDataDb, "GetResultCount", callable);
    }

    /**
     * Counts results in an inclusive date range by loading every matching row and taking the list
     * size.
     */
    public synchronized int getResultsByTimeSlotCount(long start, long end) throws Exception {
        Callable<Integer> callable = () -> {
            QueryBuilder<AnalysisResult, Integer> queryBuilder = mAnalysisResultDao.queryBuilder();
            Where where = queryBuilder.where();
            where.between(AnalysisResult.DATE, start, end);
            queryBuilder.setWhere(where);
            // The count comes from the loaded list, so the whole range is read into memory.
            return queryBuilder.query().size();
        };
        return executeCallableInTransaction(mUserDataDb, "GetResultsByTimeSlotCount", callable);
    }

    /**
     * Returns the highest id SQLite has handed out to the results table, or -1 when that cannot be
     * read. Deleted rows do not lower it.
     */
    public synchronized int getLastResultId() throws Exception{
        Callable<Integer> callable = () -> {
            int lastId = -1;
            DatabaseConnection connection = null;
            try {
                connection = mUserDataDb.getReadOnlyConnection("GetLastResultId");
                // Takes a separate read-only connection for the sequence lookup and always
                // releases it in the finally block. The value is cast from long to int.
                lastId = (int)getLastRowId(connection, AnalysisResult.TABLE_NAME);
            } catch (Exception ex) {
                LOGGER.info("error getting last result Id: "+ex);
            } finally {
                if(connection != null){
                    mUserDataDb.releaseConnection(connection);
                }
            }
            return lastId;
        };
        return executeCallableInTransaction(mUserDataDb, "GetLastResultId", callable);
    }

    /**
     * Deletes results by primary key in one statement; ids with no row are ignored.
     */
    public synchronized void deleteAll(@Nonnull  final List<Integer> idsToDelete) throws Exception {
        Callable<Integer> callable =  () -> mAnalysisResultDao.deleteIds(idsToDelete);
        executeCallableInTransaction(mUserDataDb, "DeleteAllResultsById", callable);
    }

    /**
     * Counts chemistry rows; package-private and run in a transaction like the public reads.
     */
    synchronized long getChemInfoCount() throws Exception{
        Callable<Long> callable =  () -> mChemInfoDao.countOf();
        return executeCallableInTransaction(mUserDataDb, "GetChemInfoCount", callable);
    }

    ///////////////////////////////////
    // Calibration Data SAVE/READ/UPDATE/DELETE
    //////////////////////////////////

    private void saveRegions(IRCurve curve, Collection<Region> regions) throws SQLException {
        // Null means no regions; each region is given the curve before insert so its foreign key
        // points at it.
        if(regions != null) {
            for (Region region : regions) {
                // set the IR curve, again to ensure we have a valid foreign key
                region.setIrCurve(curve);
                mRegionDao.create(region);
            }
        }
    }

    /**
     * Inserts each IR curve of the model, then its numerator and denominator regions. The curve
     * row is created first so the regions can refer to it.
     */
    private void saveIRCurves(CalibrationModel model) throws SQLException{
        Collection<IRCurve> irCurves = model.getIrCurves();
        if(irCurves != null) {
            for (IRCurve irCurve : irCurves) {
                // set the calibration model, again to ensure we have a valid foreign key
                irCurve.setModel(model);
                // The regions are inserted after this call, once their parent curve row exists.
                mIRCurveDao.create(irCurve);
                // save the regions (numerator & denominator)
                saveRegions(irCurve, irCurve.getNumerator());
                saveRegions(irCurve, irCurve.getDenominator());
            }
        }
    }

    /**
     * Inserts each standard linked to the model, followed by that standard's assays. A null
     * collection inserts nothing.
     */
    private void saveStandards(CalibrationModel model, Collection<Standard> standards) throws SQLException{
        if(standards != null){
            for(Standard standard : standards){
                standard.setModel(model);
                mStandardDao.create(standard);
                // save the assays
                saveAssays(standard);
            }
        }
    }

    // drift correction
    public synchronized void saveDriftCorrection(@Nonnull final DriftCorrection driftCorrection) throws Exception {
        // Inserts one drift correction row in a calibration-database transaction.
        Callable<Integer> callable =  () -> mDriftCorrectionDao.create(driftCorrection);
        executeCallableInTransaction(mCalDataDb, "SaveDriftCorrection", callable);
    }

    public synchronized List<DriftCorrection> readDriftCorrections() throws Exception {
        Callable<List<DriftCorrection>> callable =  () -> mDriftCorrectionDao.queryForAll();
        return executeCallableInTransaction(mCalDataDb, "ReadDriftCorrections",  callable);
    }

    /**
     * Returns the first drift correction whose "<standard column>_id" matches the standard's id,
     * or null.
     */
    public synchronized DriftCorrection readDriftCorrection(@Nonnull Standard standard) throws Exception {
        Callable<DriftCorrection> callable =  () -> {
            QueryBuilder<DriftCorrection, Void> queryBuilder = mDriftCorrectionDao.queryBuilder();
            Where where = queryBuilder.where();
            where.eq(DriftCorrection.STANDARD_COLUMN_NAME + "_id", standard.getId());
            queryBuilder.setWhere(where);
            return queryBuilder.queryForFirst();
        };
        return executeCallableInTransaction(mCalDataDb,"ReadDriftCorrection", callable);
    }

    public synchronized void updateDriftCorrection(@Nonnull DriftCorrection driftCorrection) throws Exception {
        Callable<Integer> callable =  () -> mDriftCorrectionDao.update(driftCorrection);
        executeCallableInTransaction(mCalDataDb, "UpdateDriftCorrection", callable);
    }

    public synchronized void deleteDriftCorrection(@Nonnull DriftCorrection driftCorrection) throws Exception {
        Callable<Integer> callable =  () -> mDriftCorrectionDao.delete(driftCorrection);
        executeCallableInTransaction(mCalDataDb, "DeleteDriftCorrection", callable);
    }

    // add support for deleting all drift corrections
    public synchronized void deleteDriftCorrections() throws Exception {
        // The condition matches every row whose id column is set, so this clears the
        // drift-correction table.
        Callable<Integer> callable =  () -> {
            DeleteBuilder<DriftCorrection, Void> deleteBuilder = mDriftCorrectionDao.deleteBuilder();
            // The where clause makes ORMLite issue a DELETE with an explicit condition rather than
            // an unconditioned one.
            deleteBuilder.where().isNotNull("id");
            return deleteBuilder.delete();
        };
        executeCallableInTransaction(mCalDataDb, "DeleteDriftCorrection", callable);
    }


    // Type Std
    public synchronized void saveTypeStandardization(@Nonnull List<TypeStandardization> typeStandardItems) throws Exception {
        // Inserts every item of the list in one transaction, so a failure leaves none of them
        // saved.
        Callable<Void> callable =  () -> {
            saveTypeStandard(typeStandardItems);
            return null;
        };
        executeCallableInTransaction(mCalDataDb, "SaveTypeStandardization", callable);
    }

    // update type stds
    public synchronized void updateTypeStandardizations(@Nonnull List<TypeStandardization> typeStds) throws Exception{
        // Replaces the type standardizations of one standard: it deletes that standard's rows,
        // then inserts the given list.
        Callable<Void> callable = () -> {
            // An empty list does nothing. The standard id is taken from the first item only, so
            // every item is expected to share that standard.
            if(typeStds.size() != 0) {
                // delete all type standardizations for a particular standard
                deleteTypeStandard(typeStds.get(0).getStandardId());
                saveTypeStandard(typeStds);
            }
            return null;
        };
        executeCallableInTransaction(mCalDataDb, "UpdateTypeStandardizations", callable);
    }

    /**
     * Removes every type standardization row that carries this standard's id.
     */
    public synchronized void deleteTypeStandardization(@Nonnull Standard standard) throws Exception {
        Callable<Void> callable =  () -> {
            deleteTypeStandard(standard.getId());
            return null;
        };
        executeCallableInTransaction(mCalDataDb, "DeleteTypeStandardization", callable);
    }

    // add support for deleting all type standardizations
    public synchronized void deleteTypeStandardizations() throws Exception {
        // Deletes all type standardization rows, matching each row whose id column is set.
        Callable<Integer> callable = () -> {
            DeleteBuilder<TypeStandardization, Void> deleteBuilder = mTypeStandardizationDao.deleteBuilder();
            deleteBuilder.where().isNotNull("id");
            return deleteBuilder.delete();
        };
        executeCallableInTransaction(mCalDataDb, "DeleteTypeStandardizations", callable);
    }

    /**
     * Inserts each item in order; callers run this inside a transaction.
     */
    private void saveTypeStandard(Collection<TypeStandardization> typeStandardItems) throws Exception{
        for (TypeStandardization item : typeStandardItems) {
            mTypeStandardizationDao.create(item);
        }
    }

    /**
     * Deletes the rows whose standard-id column equals standardId. It must be called inside a
     * transaction by the public methods.
     */
    private void deleteTypeStandard(@Nonnull int standardId) throws Exception {
        DeleteBuilder<TypeStandardization, Void> deleteBuilder = mTypeStandardizationDao.deleteBuilder();
        Where where = deleteBuilder.where();

        where.eq(TypeStandardization.STANDARD_ID_COLUMN_NAME, standardId);
        deleteBuilder.setWhere(where);

        deleteBuilder.delete();

    }

    /**
     * Loads every type standardization row.
     */
    public synchronized List<TypeStandardization> readTypeStandardizations() throws Exception{
        Callable<List<TypeStandardization>> callable =  () -> mTypeStandardizationDao.queryForAll();
        return executeCallableInTransaction(mCalDataDb, "ReadTypeStandardizations",callable);
    }

    /**
     * Returns the type standardizations stored for one standard, matched on its id; empty when
     * none exist.
     */
    public synchronized List<TypeStandardization> readTypeStandardization(@Nonnull Standard standard) throws Exception{
        Callable<List<TypeStandardization>> callable =  () -> {
            QueryBuilder<TypeStandardization, Void> queryBuilder = mTypeStandardizationDao.queryBuilder();
            Where where = queryBuilder.where();
            where.eq(TypeStandardization.STANDARD_ID_COLUMN_NAME, standard.getId());
            queryBuilder.setWhere(where);

            return queryBuilder.query();
        };
        return executeCallableInTransaction(mCalDataDb, "ReadTypeStandardization", callable);
    }

    /**
     * Inserts each assay of the standard linked to it. The standard row must already exist and
     * have its id.
     */
    private void saveAssays(Standard standard) throws SQLException {
        Collection<Assay> assays = standard.getAssay();
        if(assays != null){
            for(Assay assay : assays){
                assay.setStandard(standard);
                mAssayDao.create(assay);
            }
        }
    }

    /**
     * Inserts the model row first, then standards with assays, then IR curves with regions, so
     * each child follows its parent.
     */
    private void saveModel(CalibrationModel model) throws SQLException {
        // create/insert the calibration model
        mCalibrationModelDao.create(model);
        // create/insert standards
        saveStandards(model, model.getStandards());
        // create/insert IR Curves
        saveIRCurves(model);
    }

    /**
     * A null model is logged and ignored; otherwise the whole model tree is inserted in one
     * transaction.
     */
    public synchronized void createCalibrationModel(CalibrationModel model) throws Exception {
        if(model == null) {
            LOGGER.info("no model to create");
            return;
        }
        Callable<Void> callable = () -> {
            saveModel(model);
            return null;
        };
        executeCallableInTransaction(mCalDataDb, "CreateCalibrationModel", callable);
    }

    // id of the model is used to identify the model
    public void updateCalibrationModel(CalibrationModel model)  throws Exception {
        // A null model is logged and ignored. Otherwise the stored model with the same id is
        // matched up against the given one inside one transaction.
        if(model == null) {
            LOGGER.info("no model to update");
            return;
        }

        Callable<Void> callable =  () -> {
            // With no stored model of this id, nothing is written and the transaction commits
            // empty.
            final CalibrationModel existingModel = mCalibrationModelDao.queryForId(model.getId());
            if(existingModel == null){
                LOGGER.info("model to update does not exist in DB. Not updating");
                return null;
            }

            // Three cases for standards: both lists exist, so merge; only the new list exists, so
            // insert all; no new list, so delete every standard of the model.
            final Collection<Standard> newStandards = model.getStandards();
            if(newStandards != null){
                // The stored model's collection is the reference for which standards are new, kept
                // or removed.
                final Collection<Standard> existingStandards = existingModel.getStandards();
                if(existingStandards != null){
                    // Standards found in both lists go through updateStd; one without an id, not
                    // read from the database, takes the id of the stored standard of its name, so
                    // its own fields and assays replace the stored ones.
                    // Standards that are only new are inserted with their assays and linked to
                    // the model.
                    for(Standard newStandard : newStandards){
                        if(existingStandards.contains(newStandard)){
                            // An id of 0 marks a standard not read from the database.
                            if(newStandard.getId() == 0){
                                newStandard.setId(getStandardInList(existingStandards, newStandard.getName()).getId());
                                newStandard.setModel(model);
                            }
                            updateStd(newStandard);
                        } else {
                            newStandard.setModel(model);
                            mStandardDao.create(newStandard);
                            saveAssays(newStandard);
                        }
                    }

                    // Stored standards absent from the new list are deleted. Membership is decided
                    // by Standard.equals, the same test used in the loop above.
                    for(Standard existingStd : existingStandards){
                        if(!newStandards.contains(existingStd)){
                            mStandardDao.delete(existingStd);
                        }
                    }
                } else {
                    // The stored model has no standard collection, so every new standard is
                    // inserted with its assays.
                    saveStandards(model, model.getStandards());
                }
            } else {
                // A null standard collection on the given model removes all standards stored under
                // its model id.
                DeleteBuilder<Standard, Void> deleteBuilder = mStandardDao.deleteBuilder();
                Where where = deleteBuilder.where();
                where.eq(Standard.MODELID_COLUMN_NAME, model.getId());
                deleteBuilder.setWhere(where);

                deleteBuilder.delete();
            }


            // IR curves are not merged. All curves of the model are deleted and the current ones
            // are re-inserted after the model row is updated.
            DeleteBuilder<IRCurve, Void> irCurvesDeleteBuilder = mIRCurveDao.deleteBuilder();
            Where where = irCurvesDeleteBuilder.where();
            where.eq(IRCurve.MODELID_COLUMN_NAME, model.getId());
            irCurvesDeleteBuilder.setWhere(where);

            irCurvesDeleteBuilder.delete();

            // update the calibration model
            mCalibrationModelDao.update(model);

            // add the new irCurves
            saveIRCurves(model);

            return null;
        };
        executeCallableInTransaction(mCalDataDb, "UpdateCalibrationModel",  callable);
    }

    /**
     * Linear search by exact name; returns the first match or null when no standard has that name.
     */
    private Standard getStandardInList(Collection<Standard> standards, String name){

        for (Standard s : standards){
            if(s.getName().equals(name)){
                return s;
            }
        }

        return null;
    }

    // the id of the model is used to identify the model
    public void deleteCalibrationModel(CalibrationModel model) throws Exception {
        // A null model is logged and ignored. Otherwise the row with the model's id is deleted in
        // a transaction.
        if(model == null) {
            LOGGER.info("no model to delete");
            return;
        }

        Callable<Void> callable =  () -> {
            mCalibrationModelDao.delete(model);
            return null;
        };
        executeCallableInTransaction(mCalDataDb, "DeleteCalibrationModel", callable);
    }

    /**
     * Same as the four-argument form with factory models included and no calibration filter.
     */
    public synchronized CalibrationModel getCalibrationModel(int type, String modelName) throws Exception {

        return getCalibrationModel(type, modelName, true, false);
    }

    /**
     * Finds one model by type and name. It can leave out factory models and can keep only models
     * that have a standard linked to an acquisition. A null name returns null.
     */
    public synchronized CalibrationModel getCalibrationModel(final int type, final String modelName, final boolean includeFactoryModels, final boolean calibratedOnly) throws Exception {
        if(modelName == null) {
            LOGGER.info("no model to read");
            return null;
        }
        final Callable<CalibrationModel> callable =  () -> {

            final QueryBuilder<CalibrationModel, Integer> queryBuilder = mCalibrationModelDao.queryBuilder();
            final Where where = queryBuilder.where();
            // Excluding factory models adds a third condition, factory flag equal to false, to the
            // type and name match.
            if (includeFactoryModels) {
                where.and(where.eq(CalibrationModel.TYPE_COLUMN, type), where.eq(CalibrationModel.NAME_COLUMN, modelName));
            } else {
                where.and(where.eq(CalibrationModel.FACTORY_MODEL_COLUMN_NAME, false), where.eq(CalibrationModel.TYPE_COLUMN, type), where.eq(CalibrationModel.NAME_COLUMN, modelName));
            }
            queryBuilder.distinct().setWhere(where);

            if(calibratedOnly){
                // Joins through Standard on its model-id column and then through
                // StandardsToAcquisitions. A model with no standard that has an acquisition link
                // drops out, and distinct collapses repeats from the join.
                queryBuilder.join(mStandardDao.queryBuilder().selectColumns(Standard.MODELID_COLUMN_NAME).join(mStdsToAcqsDao.queryBuilder()));
            }
            return queryBuilder.queryForFirst();
        };

        return executeCallableInTransaction(mCalDataDb, "GetCalibrationModel",callable);
    }

    /**
     * Same as the three-argument form with factory models included and only calibrated models
     * kept.
     */
    public synchronized List<String> getCalibrationModelNames(int type) throws Exception{
        return getCalibrationModelNames(type, true, true);
    }

    /**
     * Returns the distinct names of models of one type, filtered like getCalibrationModel. An
     * empty list means no match.
     */
    public synchronized List<String> getCalibrationModelNames(final int type, final boolean includeFactoryModels, final boolean calibratedOnly) throws Exception{
        final Callable<List<String>> callable =  () -> {
            final QueryBuilder<CalibrationModel, Integer> queryBuilder = mCalibrationModelDao.queryBuilder();
            final Where where = queryBuilder.where();
            if(includeFactoryModels) {
                where.eq(CalibrationModel.TYPE_COLUMN, type);
            } else {
                where.and(where.eq(CalibrationModel.FACTORY_MODEL_COLUMN_NAME, false), where.eq(CalibrationModel.TYPE_COLUMN,type));
            }

            queryBuilder.distinct().selectColumns(CalibrationModel.NAME_COLUMN).setWhere(where);
            if(calibratedOnly){
                queryBuilder.join(mStandardDao.queryBuilder().selectColumns(Standard.MODELID_COLUMN_NAME).join(mStdsToAcqsDao.queryBuilder()));
            }

            // queryRaw returns each row as a string array with one entry per selected column. Only
            // the name column is selected, so each row has one entry.
            final GenericRawResults<String[]> rawResults = queryBuilder.queryRaw();
            final List<String[]> models = rawResults.getResults();
            final List<String> modelNames = new ArrayList<>();

            if(models != null) {
                for (String[] name : models) {
                    modelNames.add(name[0]); // getting column 0 because we only asked for one column
                }
            }

            return modelNames;
        };
        return executeCallableInTransaction(mCalDataDb, "GetAllCalibratedModelNames", callable);
    }

    /**
     * Negative ids return null without a query. Otherwise the name of the model with that id is
     * returned, or null when none matches.
     */
    public synchronized String getCalibrationModelName(int modelId) throws Exception {
        if(modelId < 0){
            return null;
        }

        final Callable<String> callable =  () -> {
            final QueryBuilder<CalibrationModel, Integer> queryBuilder = mCalibrationModelDao.queryBuilder();
            final Where where = queryBuilder.where();
            where.eq(CalibrationModel.ID_COLUMN, modelId);

            queryBuilder.selectColumns(CalibrationModel.NAME_COLUMN).setWhere(where);

            // Only the name column is selected, so the first raw row holds just the name at index
            // 0.
            final String[] rawModel = queryBuilder.queryRawFirst();
            return (rawModel != null && rawModel.length > 0) ? rawModel[0] : null;
        };

        return executeCallableInTransaction(mCalDataDb, "GetCalibrationModelName", callable);

    }

    /**
     * Returns the id of the model with this type and name, or -1 when the name is null or no row
     * matches.
     */
    public synchronized int getCalibrationModelId(int type, String modelName) throws Exception {
        if(modelName == null) {
            return -1;
        }
        final Callable<Integer> callable =  () -> {
            final QueryBuilder<CalibrationModel, Integer> queryBuilder = mCalibrationModelDao.queryBuilder();
            final Where where = queryBuilder.where();
            where.and(where.eq(CalibrationModel.TYPE_COLUMN, type), where.eq(CalibrationModel.NAME_COLUMN, modelName));

            queryBuilder.selectColumns(CalibrationModel.ID_COLUMN).setWhere(where);

            final String[] iDs = queryBuilder.queryRawFirst();
            // The raw id arrives as text and is parsed. A missing row, an empty row or a null
            // value all give -1.
            return (iDs != null && iDs.length > 0 && iDs[0] != null) ? Integer.valueOf(iDs[0]): -1;
        };

        return executeCallableInTransaction(mCalDataDb, "GetCalibrationModelId", callable);
    }

    /**
     * Same as the two-argument form with factory models included and only calibrated models kept.
     */
    public synchronized List<Integer> getAllCalibrationModelTypes() throws Exception {
        return getAllCalibrationModelTypes(true, true);
    }

    /**
     * Returns the distinct model types, with the same factory and calibration filters as the name
     * queries.
     */
    public synchronized List<Integer> getAllCalibrationModelTypes(final boolean includeFactoryModels, final boolean calibratedOnly) throws Exception{
        final Callable<List<Integer>> callable =  () -> {
            final QueryBuilder<CalibrationModel, Integer> queryBuilder = mCalibrationModelDao.queryBuilder();
            queryBuilder.distinct().selectColumns(CalibrationModel.TYPE_COLUMN);

            // The where clause is added only when factory models are excluded; otherwise every
            // model row counts.
            if (!includeFactoryModels) {
                final Where where = queryBuilder.where();
                where.eq(CalibrationModel.FACTORY_MODEL_COLUMN_NAME, false);
                queryBuilder.setWhere(where);
            }
            if(calibratedOnly){
                queryBuilder.join(mStandardDao.queryBuilder().selectColumns(Standard.MODELID_COLUMN_NAME).join(mStdsToAcqsDao.queryBuilder()));
            }
            final GenericRawResults<String[]> rawResults = queryBuilder.queryRaw();
            final List<String[]> types = rawResults.getResults();
            final List<Integer> modelTypes = new ArrayList<>();

            if(types != null){
                for(String[] type: types){
                    // The type column comes back as text and is parsed to an Integer.
                    modelTypes.add(Integer.valueOf(type[0])); // only one column do type[0]
                }
            }

            return modelTypes;
        };
        return executeCallableInTransaction(mCalDataDb,"GetAllCalibrationModelTypes", callable);
    }

    /**
     * The count methods from here on run on the worker thread without a transaction and only
     * return a table's row count.
     */
    long getModelCount() throws Exception{
        Callable<Long> callable =  () -> mCalibrationModelDao.countOf();
        return executeCallable(callable);
    }

    long getStandardsCount() throws Exception{
        Callable<Long> callable =  () -> mStandardDao.countOf();
        return executeCallable(callable);
    }

    long getAssaysCount() throws Exception{
        Callable<Long> callable =  () -> mAssayDao.countOf();
        return executeCallable(callable);
    }

    long getIRCurvesCount() throws Exception{
        Callable<Long> callable =  () -> mIRCurveDao.countOf();
        return executeCallable(callable);
    }

    long getRegionsCount() throws Exception{
        Callable<Long> callable =  () -> mRegionDao.countOf();
        return executeCallable(callable);
    }

    long getDriftCorrectionsCount() throws Exception{
        Callable<Long> callable =  () -> mDriftCorrectionDao.countOf();
        return executeCallable(callable);
    }

    long getTypeStandardizationsCount() throws Exception{
        Callable<Long> callable =  () -> mTypeStandardizationDao.countOf();
        return executeCallable(callable);
    }

    private void createTestInfoTemplateFields(TestInfoTemplate template) throws SQLException {
        // create/insert test template fields
        Collection<TestInfoTemplateField> templateFieldList = template.getTestInfoTemplateFields();
        // Each field is linked to the template before insert. The template row must exist first,
        // and a null field collection is not checked here.
        for( TestInfoTemplateField templateField : templateFieldList){
            templateField.testInfoTemplate = template;
            mTestInfoTemplateFieldDao.create(templateField);
        }
    }

    /**
     * Saves a new template with its fields. A null template, no fields or invalid test-info fields
     * are logged and nothing is saved.
     */
    public synchronized void createTestInfoTemplate(TestInfoTemplate template) throws Exception{
        Collection<TestInfoTemplateField> templateFields = (template != null ? template.getTestInfoTemplateFields() : null);

        // If the template is null, templateFields is null too, so the first clause is true and the
        // template's fields are never read.
        if((templateFields == null || templateFields.isEmpty()) || !StorageUtils.hasValidTestInfoFields(template.getTestInfoFields())){
            LOGGER.warn("unable to save template - null template or no/invalid template fields");
            return;
        }

        // mark the template as in use
        template.setInUse(true);

        // The template row is created before its fields so each field row can refer to it.
        Callable<Void> saveTemplateCallable = () -> {
            // create/insert the template
            mTestInfoTemplateDao.create(template);

            createTestInfoTemplateFields(template);

            return null;
        };
        executeCallableInTransaction(mUserDataDb, "CreateTestInfoTemplate", saveTemplateCallable);
    }

    /**
     * Returns the template row count without a transaction.
     */
    public synchronized long getTestInfoTemplateCount() throws Exception {
        Callable<Long> callable =  () -> mTestInfoTemplateDao.countOf();
        return executeCallable(callable);
    }

    synchronized long getTestInfoTemplateFieldCount() throws Exception {
        Callable<Long> callable =  () -> mTestInfoTemplateFieldDao.countOf();
        return executeCallable(callable);
    }

    /**
     * Looks up a template by primary key, including templates marked as not in use.
     */
    public synchronized TestInfoTemplate readTestInfoTemplate(final int templateId) throws Exception{
        Callable<TestInfoTemplate> callable =  () -> mTestInfoTemplateDao.queryForId(templateId);
        return  executeCallableInTransaction(mUserDataDb, "ReadTestInfoTemplateById", callable);
    }

    /**
     * Finds the template with this name and originator flag that is marked in use. A null name
     * returns null.
     */
    public synchronized TestInfoTemplate readTestInfoTemplate(String templateName, boolean originatedInAnalyzer) throws Exception {
        if(templateName == null){
            LOGGER.info("template name is null");
            return null;
        }

        Callable<TestInfoTemplate> callable =  () -> {
            HashMap<String, Object> fields = new HashMap<>();
            fields.put(TestInfoTemplate.TEMPLATE_NAME_COLUMN, templateName);
            fields.put(TestInfoTemplate.TEMPLATE_ORIGINATOR_COLUMN, originatedInAnalyzer);
            // Templates that were soft-deleted have this column set to 0 and so never match.
            fields.put(TestInfoTemplate.TEMPLATE_IN_USE_COLUMN, true); // only fetch if the template is marked as in use.

            List<TestInfoTemplate> results = mTestInfoTemplateDao.queryForFieldValues(fields);
            // Only a single match is returned. Zero matches, or two or more, give null.
            return (((results != null) && (results.size() == 1)) ? results.get(0) : null);
        };

        return  executeCallableInTransaction(mUserDataDb, "ReadTestInfoTemplateByName", callable);
    }

    /**
     * Counts saved results that refer to the template id. The template callers use this to choose
     * between changing the template and keeping it for those results.
     */
    private long getNoOfMatchingResults(final int templateId) throws SQLException{
        QueryBuilder<AnalysisResult, Integer> queryBuilder = mAnalysisResultDao.queryBuilder();
        Where<AnalysisResult, Integer> where = queryBuilder.where();
        where.eq(AnalysisResult.TEST_INFO_TEMPLATE_ID_COLUMN, templateId);
        return where.countOf();
    }

    /**
     * Rewrites a template: it deletes all its field rows, updates the template row, then inserts
     * its current fields. Callers run this inside a transaction.
     */
    private void updateTemplate(final TestInfoTemplate template) throws Exception{
        // delete all the fields associated with the template
        DeleteBuilder<TestInfoTemplateField, Void> deleteBuilder = mTestInfoTemplateFieldDao.deleteBuilder();
        Where where = deleteBuilder.where();
        where.eq("TestInfoTemplate_id", template.getId());
        deleteBuilder.setWhere(where);

        deleteBuilder.delete();

        // update the template
        mTestInfoTemplateDao.update(template);

        // add the updated fields
        createTestInfoTemplateFields(template);
    }

    /**
     * Updates a template with valid fields. When saved results depend on an old form of it, the
     * old row is kept but marked unused, and the template is saved again with its fields.
     */
    public synchronized void updateTestInfoTemplate(final TestInfoTemplate template) throws Exception {
        Collection<TestInfoTemplateField> templateFields = (template != null ? template.getTestInfoTemplateFields() : null);
        if((templateFields == null || templateFields.isEmpty()) || !StorageUtils.hasValidTestInfoFields(template.getTestInfoFields())){
            LOGGER.warn("unable to update template - null template or no/invalid template fields");
            return;
        }

        // The template is rewritten in place when no result uses it, or when
        // StorageUtils.canTemplateBeUpdated accepts the change against the stored copy.
        Callable<Void> callable =  () -> {
            // first check if the template exists in the DB and/or if there are results
            // associated with this template
            if(getNoOfMatchingResults(template.getId()) == 0 || StorageUtils.canTemplateBeUpdated(template, mTestInfoTemplateDao.queryForId(template.getId()))){
                // update
                updateTemplate(template);
            } else {
                //soft delete - the template is not up to date but has test results associated with this old template
                //save a new template

                //first soft delete the old one
                String updateExpression = String.format(Locale.US,"0  WHERE `id` = %d",template.getId());
                // The expression follows "column =" in the UPDATE. Example: id 7 gives SET column
                // = 0 WHERE `id` = 7, which clears the in-use flag of that row only.
                mTestInfoTemplateDao.updateBuilder().updateColumnExpression(TestInfoTemplate.TEMPLATE_IN_USE_COLUMN,updateExpression).update();

                // second create the new one
                mTestInfoTemplateDao.create(template);

                // add the fields for the new template
                createTestInfoTemplateFields(template);
            }
            return null;
        };

        executeCallableInTransaction(mUserDataDb, "UpdateTestInfoTemplate", callable);
    }

    /**
     * Deletes a template when no result uses it; otherwise it only clears its in-use flag so the
     * results still refer to an existing row.
     */
    public synchronized void deleteTestInfoTemplate(final int templateId) throws Exception {
        Callable<Void> callable =  () -> {
            //only delete if no results correspond to this template id
            // else soft delete. set the inUse field to false
            if(getNoOfMatchingResults(templateId) == 0){
                // Hard delete, taken only when the count of referring results is zero.
                mTestInfoTemplateDao.deleteById(templateId);
            } else { // soft delete
                // Same expression trick as in updateTestInfoTemplate: the text after the column's
                // "=" gives the value 0 and limits the update to this id.
                String updateExpression = String.format(Locale.US,"0  WHERE `id` = %d",templateId);
                mTestInfoTemplateDao.updateBuilder().updateColumnExpression(TestInfoTemplate.TEMPLATE_IN_USE_COLUMN,updateExpression).update();
            }
            return null;
        };

        executeCallableInTransaction(mUserDataDb, "DeleteTestInfoTemplate", callable);
    }

    

    /**
     * Links each region to the IR ratio before insert. It uses the same region table as IR curve
     * regions.
     */
    private void saveFeatureRegions(IRRatio irRatio, Collection<Region> regions) throws SQLException {
        if(regions != null) {
            for (Region region : regions) {
                // set the IR ratio, again to ensure we have a valid foreign key
                region.setIrRatio(irRatio);
                mRegionDao.create(region);
            }
        }
    }

    /**
     * Inserts each IR ratio of the library, followed by its numerator and denominator regions, so
     * each parent row is created before its regions.
     */
    private void saveIRRatio(FingerprintLibrary fpLibrary) throws Exception{
        Collection<IRRatio> featureRegions = fpLibrary.getFeatureRegions();
        if(featureRegions != null) {
            for (IRRatio featureRegion : featureRegions) {
                // set the fingerprint library, again to ensure we have a valid foreign key
                featureRegion.setFingerprintLibrary(fpLibrary);
                mIRRatioDao.create(featureRegion);
                saveFeatureRegions(featureRegion, featureRegion.getNumerator());
                saveFeatureRegions(featureRegion, featureRegion.getDenominator());
            }
        }
    }

    /**
     * Inserts each example linked to the library. A null collection inserts nothing.
     */
    private void saveExamples(FingerprintLibrary fpLibrary) throws Exception{
        Collection<Example> examples = fpLibrary.getExamples();
        if(examples != null){
            for(Example example : examples){
                example.setFingerprintLibrary(fpLibrary);
                mExampleDao.create(example);
            }
        }
    }

    /**
     * Creates the library row, then its examples and IR ratios with their regions, all in one
     * transaction. A null library is logged and ignored.
     */
    public synchronized void createFingerprintLibrary(FingerprintLibrary fpLibrary) throws Exception {
        if(fpLibrary == null){
            LOGGER.info("finger print library is null. Nothing to save");
            return;
        }

        Callable<Void> callable =  () -> {
            // create the fp library
            mFingerprintLibraryDao.create(fpLibrary);
            // save the examples
            saveExamples(fpLibrary);
            // save the feature rgions
            saveIRRatio(fpLibrary);
            return null;
        };
        executeCallableInTransaction(mCalDataDb, "CreateFingerprintLibrary",callable);
    }

    /**
     * Returns the first library whose name column matches, or null for a null name or no match.
     */
    public synchronized FingerprintLibrary readFingerprintLibrary(String fpLibraryName) throws Exception {
        if(fpLibraryName == null){
            LOGGER.info("invalid finger print library name. Nothing to read");
            return null;
        }

        Callable<FingerprintLibrary> callable =  () -> {
            QueryBuilder<FingerprintLibrary, String> queryBuilder = mFingerprintLibraryDao.queryBuilder();
            Where where = queryBuilder.where();
            where.eq(FingerprintLibrary.NAME_COLUMN, fpLibraryName);
            queryBuilder.setWhere(where);

            return queryBuilder.queryForFirst();
        };

        return executeCallableInTransaction(mCalDataDb, "ReadFingerPrintLibrary",callable);
    }

    /**
     * Replaces a library's contents in one transaction. It deletes its examples and IR ratios by
     * library id, updates the library row, then re-inserts both from the object.
     */
    public synchronized void updateFingerprintLibrary(FingerprintLibrary fpLibrary) throws Exception {
        if(fpLibrary == null){
            LOGGER.info("finger print library is null. Nothing to update");
            return;
        }

       // Deletes happen before the update and inserts after it, so entries removed from the object
       // are gone from the database afterwards.
       Callable<Void> callable =  () -> {
            // delete the examples/excitation,emission entries assoc. with this fingerprint library
            DeleteBuilder<Example, Void> deleteBuilder = mExampleDao.deleteBuilder();
            Where where = deleteBuilder.where();
           where.eq(Example.LIBRARY_COLUMN_NAME + "_id", fpLibrary.getId());
            deleteBuilder.setWhere(where);

            deleteBuilder.delete();

            // delete the feature regions
            DeleteBuilder<IRRatio, Void> deleteFeatureRegionsBuilder = mIRRatioDao.deleteBuilder();
            where = deleteFeatureRegionsBuilder.where();
            where.eq(IRRatio.LIBRARY_COLUMN_NAME + "_id", fpLibrary.getId());
            deleteFeatureRegionsBuilder.setWhere(where);

            deleteFeatureRegionsBuilder.delete();

            // update the fingerprint library
            mFingerprintLibraryDao.update(fpLibrary);

           // add the examples for this fingerprint library
            saveExamples(fpLibrary);
           // addd feature regions
            saveIRRatio(fpLibrary);
            return null;
        };

        executeCallableInTransaction(mCalDataDb, "UpdateFingerPrintLibrary", callable);
    }

    /**
     * Deletes the library row in a transaction; a null library is logged and ignored.
     */
    public synchronized void deleteFingerprintLibrary(FingerprintLibrary fpLibrary) throws Exception{
        if(fpLibrary == null){
            LOGGER.info("finger print library is null. Nothing to delete");
            return;
        }

        Callable<Void> callable =  () -> {
            // delete the finger print libs
            mFingerprintLibraryDao.delete(fpLibrary);
            return null;
        };

        executeCallableInTransaction(mCalDataDb, "DeleteFingerprintLibrary", callable);
    }

    /**
     * Returns the library row count without a transaction.
     */
    synchronized long getFingerprintLibraryCount() throws Exception{
        Callable<Long> callable =  () -> mFingerprintLibraryDao.countOf();
        return executeCallable(callable);
    }

    /**
     * Same as the three-argument form with factory libraries included.
     */
    public synchronized FingerprintLibrary getFingerprintLibrary(int type, String libName) throws Exception{
        return getFingerprintLibrary(type, libName, true);
    }

    /**
     * Finds one library by type and name. When factory libraries are excluded, the factory flag
     * must also be false. A null name returns null.
     */
    public synchronized FingerprintLibrary getFingerprintLibrary(final int type,final String libName, final boolean includeFactoryLibs) throws Exception{
        if(libName == null){
            LOGGER.info("invalid finger print library name. Nothing to read");
            return null;
        }

        final Callable<FingerprintLibrary> callable =  () -> {
            final QueryBuilder<FingerprintLibrary, String> queryBuilder = mFingerprintLibraryDao.queryBuilder();
            final Where where = queryBuilder.where();
            if (includeFactoryLibs) {
                where.and(where.eq(FingerprintLibrary.TYPE_COLUMN, type), where.eq(FingerprintLibrary.NAME_COLUMN, libName));
            } else {
                where.and(where.eq(FingerprintLibrary.FACTORY_LIBRARY_COLUMN_NAME, false), where.eq(FingerprintLibrary.TYPE_COLUMN, type), where.eq(FingerprintLibrary.NAME_COLUMN, libName));
            }
            queryBuilder.setWhere(where);

            return queryBuilder.queryForFirst();
        };

        return executeCallableInTransaction(mCalDataDb, "GetFingerprintLibrary",callable);
    }

    /**
     * Same as the two-argument form with factory libraries included.
     */
    public synchronized List<String> getFingerprintLibraryNames(int type) throws Exception{
        return getFingerprintLibraryNames(type, true);
    }

    /**
     * Returns the names of libraries of one type. There is no distinct, so every matching row adds
     * its name.
     */
    public synchronized List<String> getFingerprintLibraryNames(final int type, final boolean includeFactoryLibs) throws Exception{
        final Callable<List<String>> callable =  () -> {
            final QueryBuilder<FingerprintLibrary, String> queryBuilder = mFingerprintLibraryDao.queryBuilder();
            queryBuilder.selectColumns(FingerprintLibrary.NAME_COLUMN);
            final Where where = queryBuilder.where();
            // In the else branch includeFactoryLibs is false, so the factory flag is matched
            // against false.
            if (includeFactoryLibs) {
                where.eq(FingerprintLibrary.TYPE_COLUMN, type);
            } else {
                where.and(where.eq(FingerprintLibrary.FACTORY_LIBRARY_COLUMN_NAME, includeFactoryLibs), where.eq(FingerprintLibrary.TYPE_COLUMN,type));
            }
            queryBuilder.setWhere(where);

            final GenericRawResults<String[]> rawResults = queryBuilder.queryRaw();
            final List<String[]> models = rawResults.getResults();
            final List<String> modelNames = new ArrayList<>();

            if(models != null) {
                for (String[] name : models) {
                    modelNames.add(name[0]); // getting column 0 because we only asked for one column
                }
            }

            return modelNames;
        };

        return executeCallableInTransaction(mCalDataDb, "GetFingerprintLibraryNames", callable);
    }

    /**
     * Returns each distinct library type, with no factory or other filter.
     */
    public synchronized List<Integer> getAllFingerprintLibraryTypes() throws Exception{
        final Callable<List<Integer>> callable =  () -> {
            final QueryBuilder<FingerprintLibrary, String> queryBuilder = mFingerprintLibraryDao.queryBuilder();
            queryBuilder.distinct().selectColumns(FingerprintLibrary.TYPE_COLUMN);

            final GenericRawResults<String[]> rawResults = queryBuilder.queryRaw();
            final List<String[]> types = rawResults.getResults();
            final List<Integer> modelTypes = new ArrayList<>();

            if(types != null){
                for(String[] type: types){
                    modelTypes.add(Integer.valueOf(type[0])); // only one column do type[0]
                }
            }

            return modelTypes;
        };

        return executeCallableInTransaction(mCalDataDb, "GetAllFingerprintLibraryTypes", callable);
    }

    /**
     * Returns the example row count without a transaction.
     */
    synchronized long getExampleCount() throws Exception{
        Callable<Long> callable =  () -> mExampleDao.countOf();
        return executeCallable(callable);
    }

    synchronized long getIRRatioCount() throws Exception{
        Callable<Long> callable =  () -> mIRRatioDao.countOf();
        return executeCallable(callable);
    }

    /**
     * Returns the id of the library with this name and type, or -1 for a null name or no match.
     */
    public synchronized int getFingerprintLibraryId(int type, String libraryName) throws Exception{
        if(libraryName == null){
            return -1;
        }

        Callable<Integer> getIdCallable = () -> {
            QueryBuilder<FingerprintLibrary, String> queryBuilder = mFingerprintLibraryDao.queryBuilder();
            // Both conditions are chained with and(), so a library is matched only on name and
            // type together.
            queryBuilder.where().eq(FingerprintLibrary.NAME_COLUMN, libraryName).and().eq(FingerprintLibrary.TYPE_COLUMN, type);
            List<Integer> ids = getIds(queryBuilder, FingerprintLibrary.ID_COLUMN);
            // Only the first id is used when several libraries share the name and type.
            return (((ids != null) && !ids.isEmpty())? ids.get(0) : -1);
        };

        return executeCallableInTransaction(mCalDataDb, "getFingerprintLibraryId", getIdCallable);
    }

    /**
     * Fills the result's test-info fields from its stored values using its template. A null
     * result, or a template id with no template, changes nothing.
     */
    public synchronized void populateTestInfoFields(AnalysisResult result) throws Exception{
        if(result == null){
            LOGGER.info("nothing to populate from. Not populating test info fields");
            return;
        }
        Callable<Void> callable = () -> {
            // The template is looked up with the id stored on the result, as in
            // insertTestInfoValue.
            TestInfoTemplate template = mTestInfoTemplateDao.queryForId(result.getTestInfoTemplateId());

            if(template != null){
                StorageUtils.convertTestInfoValueToField(template, result);
            }
            return null;
        };

        executeCallableInTransaction(mUserDataDb, "populateTestInfoFields", callable);
    }

    synchronized long getTestInfoValueCount() throws Exception {
        Callable<Long> callable =  () -> mTestInfoValueDao.countOf();
        return executeCallable(callable);
    }

    /**
     * Returns the standards linked to the acquisition through the link table, or null for a null
     * acquisition.
     */
    public synchronized List<Standard> getStandardsForAcquisition(final Acquisition acquisition) throws Exception {
        if(acquisition == null){
            LOGGER.info("null Acquisition");
            return null;
        }
        Callable<List<Standard>> getStandardsCallable = () -> {
         QueryBuilder<StandardsToAcquisitions, Void> stdsToAcqsQueryBuilder = mStdsToAcqsDao.queryBuilder();
          stdsToAcqsQueryBuilder.where().eq(StandardsToAcquisitions.ACQUISITION_ID_COLUMN_NAME, acquisition.getId());

          // The join keeps only standards that have a link row for this acquisition id.
          return mStandardDao.queryBuilder().join(stdsToAcqsQueryBuilder).query();
        };

        return executeCallableInTransaction(mCalDataDb, "getStandardsForAcquisition" ,getStandardsCallable);
    }

    /**
     * Inserts one link row tying the acquisition to the standard; both rows are expected to exist
     * with their ids set.
     */
    private void createAcqToStdLink(Acquisition acquisition,final Standard standard) throws Exception{
        StandardsToAcquisitions std2Acq = new StandardsToAcquisitions();
        std2Acq.setAcquisition(acquisition);
        std2Acq.setStandard(standard);
        mStdsToAcqsDao.create(std2Acq);
    }

    /**
     * Saves a new acquisition and links it to the standard it carries. An acquisition without a
     * standard is not saved.
     */
    public synchronized void saveAcquisition(final Acquisition acquisition) throws Exception{
        // The link row needs the standard, so a missing standard is rejected along with a null
        // acquisition.
        if(acquisition == null || acquisition.getStandard() == null){
            LOGGER.info("null Acquisition. Not saving");
            return;
        }
        Callable<Void> saveAcquisitionCallable = () -> {

            // create/insert testCal into the db
            mAcquisitionDao.create(acquisition);

            // create the linking table entry
            createAcqToStdLink(acquisition,acquisition.getStandard());

            return null;
        };

        executeCallableInTransaction(mCalDataDb, "saveAcquisition" ,saveAcquisitionCallable);
    }

    /**
     * Links each listed acquisition id to the standard in one transaction. A null or empty list,
     * or a null standard, does nothing.
     */
    public synchronized void shareAcquisitionsWithStandard(final List<Integer> acqIds, final Standard standard) throws Exception{
          if(acqIds == null || acqIds.isEmpty() || standard == null){
              LOGGER.info("invalid arguments. Nothing to share");
              return;
          }

        executeCallableInTransaction(mCalDataDb, "shareAcquisitionsWithStandard", ()->{

            // One placeholder Acquisition is reused with only its id set, which is all a link row
            // needs for the foreign key. Each create writes its row at once, so changing the id
            // for the next loop leaves earlier rows as written.
            Acquisition acquisition = new Acquisition();
            for(Integer acqId : acqIds){
                StandardsToAcquisitions std2Acq = new StandardsToAcquisitions();
                acquisition.setId(acqId);

                std2Acq.setAcquisition(acquisition);
                std2Acq.setStandard(standard);

                mStdsToAcqsDao.create(std2Acq);
            }
            return null;
        });
    }

    /**
     * Links an existing acquisition to another standard in a transaction; null arguments are
     * logged and ignored.
     */
    public synchronized void shareAcquisitionWithStandard(final Acquisition acquisition, final Standard standard) throws Exception{
        if(acquisition == null || standard == null){
            LOGGER.info("invalid arguments. Nothing to share");
            return;
        }

        executeCallableInTransaction(mCalDataDb, "shareAcquisitionWithStandard", ()->{
            createAcqToStdLink(acquisition, standard);
            return null;
        });
    }

    /**
     * Removes the link between the acquisition and the standard. If no other standard still links
     * to the acquisition, the acquisition row is also deleted.
     */
    public synchronized void unshareAcquisitionFromStandard(final Acquisition acquisition, final Standard standard) throws Exception{
        if(acquisition == null || standard == null){
            LOGGER.info("invalid arguments. Nothing to un-share");
            return;
        }
        executeCallableInTransaction(mCalDataDb, "unshareAcquisitionFromStandard", ()->{
            final DeleteBuilder<StandardsToAcquisitions, Void> deleteBuilder = mStdsToAcqsDao.deleteBuilder();
            deleteBuilder.where().eq(StandardsToAcquisitions.ACQUISITION_ID_COLUMN_NAME, acquisition.getId()).and().eq(StandardsToAcquisitions.STANDARD_ID_COLUMN_NAME, standard.getId());

            // Only links matching both the acquisition id and the standard id are deleted.
            int numRowsDeleted = deleteBuilder.delete();

            // check if there are any other mappings using this test id
            // if not delete the actual test from the Acquisition table
            if(numRowsDeleted > 0) {
                // Example: an acquisition linked to standards 1 and 2 that is unshared from 1
                // keeps one link and is kept. Unsharing it from 2 as well leaves zero links, and
                // the acquisition is deleted.
                long noOfMappings = mStdsToAcqsDao.queryBuilder().where().eq(StandardsToAcquisitions.ACQUISITION_ID_COLUMN_NAME, acquisition.getId()).countOf();
                if (noOfMappings == 0) {
                    mAcquisitionDao.deleteById(acquisition.getId());
                }
            }

            return null;
        });

    }

    /**
     * Deletes the acquisition row by id in a transaction; an id with no row deletes nothing.
     */
    public synchronized void deleteAcquisition(final int acquisitionId) throws Exception{

        executeCallableInTransaction(mCalDataDb, "deleteAcquisition", ()->mAcquisitionDao.deleteById(acquisitionId));

    }

    /**
     * Updates the acquisition row matched by its id; a null acquisition is logged and ignored.
     */
    public synchronized void updateAcquisition(final Acquisition acquisition) throws Exception {
        if(acquisition == null){
            LOGGER.info("null Acquisition. Not updating");
            return;
        }

        Callable<Integer> updateAcquisitionCallable = () -> {
            return mAcquisitionDao.update(acquisition);
        };

        executeCallableInTransaction(mCalDataDb, "updateAcquisition" , updateAcquisitionCallable);
    }

    /**
     * Returns the acquisition with this id, or null when there is none.
     */
    public synchronized Acquisition getAcquisition(final int acquisitionId) throws Exception {
        Callable<Acquisition> getAcquisitionCallable = () -> {
            return mAcquisitionDao.queryForId(acquisitionId);
        };

        return executeCallableInTransaction(mCalDataDb, "getAcquisition", getAcquisitionCallable);
    }


    /**
     * Returns the link-table row count without a transaction.
     */
    synchronized long getStdsToAcqsCount() throws Exception{
        Callable<Long> callable =  () -> mStdsToAcqsDao.countOf();
        return executeCallable(callable);
    }

    synchronized long getAcquisitionCount() throws Exception{
        Callable<Long> callable =  () -> mAcquisitionDao.countOf();
        return executeCallable(callable);
    }

    /**
     * Passing 0 for both bounds turns off the time filter, so every acquisition id is returned.
     */
    public synchronized List<Integer> getAllAcquisitionsId() throws Exception{
        return getAllAcquisitionsId(0, 0);
    }

    /**
     * Selects one column through a raw query and parses each value as an Integer. Rows that are
     * null or empty are skipped.
     */
    private static <T, T1> List<Integer> getIds(QueryBuilder<T, T1> queryBuilder, String columnName) throws Exception {
        List<Integer> ids = new ArrayList<>();
        // selectColumns changes the builder that was passed in, so the caller's builder selects
        // only this column afterwards.
        GenericRawResults<String[]> result = queryBuilder.selectColumns(columnName).queryRaw();

        for (Iterator<String[]> it = result.iterator(); it.hasNext(); ) {
            String[] value = it.next();
            if (value != null && value.length > 0) {
                ids.add(Integer.valueOf(value[0]));
            }
        }
        // The raw results are closed only after iteration, so their database cursor is released
        // before the ids are returned.
        result.close();

        return ids;
    }

    /**
     * Returns acquisition ids, filtered by an inclusive time range only when start and end are
     * both positive.
     */
    public synchronized List<Integer> getAllAcquisitionsId(final long start, final long end) throws Exception{
        Callable<List<Integer>> getIdsCallable = () -> {
            QueryBuilder<Acquisition, Integer> queryBuilder = mAcquisitionDao.queryBuilder();

            // Example: start 0 with end 500 turns off the filter, so every acquisition id comes
            // back.
            if(start > 0 && end > 0) {
                Where<Acquisition, Integer> acqWhere = queryBuilder.where();
                acqWhere.between(Acquisition.TIME_COLUMN_NAME, start, end);
                queryBuilder.setWhere(acqWhere);
            }

            return getIds(queryBuilder, Acquisition.ID_COLUMN_NAME);
        };

        return executeCallableInTransaction(mCalDataDb, "getAllAcquisitionsId", getIdsCallable);
    }

    /**
     * Returns the ids of acquisitions linked to the given standard id through the link table.
     */
    public synchronized List<Integer> getAllAcquisitionsId(final int stdId) throws Exception{
        Callable<List<Integer>> getIdsCallable = () -> {
            QueryBuilder<StandardsToAcquisitions, Void> queryBuilder = mStdsToAcqsDao.queryBuilder();
            queryBuilder.setWhere(queryBuilder.where().eq(StandardsToAcquisitions.STANDARD_ID_COLUMN_NAME, stdId));
            return getIds(queryBuilder, StandardsToAcquisitions.ACQUISITION_ID_COLUMN_NAME);
        };

        return executeCallableInTransaction(mCalDataDb, "getAllAcquisitionsIdUsingStdName", getIdsCallable);
    }

    /**
     * Rewrites a standard: it deletes its assays by standard id, updates the standard row, then
     * inserts its current assays. Callers run this inside a transaction.
     */
    private void updateStd(final Standard standard) throws Exception {
        DeleteBuilder<Assay, Void> deleteBuilder = mAssayDao.deleteBuilder();
        Where where = deleteBuilder.where();
        where.eq(Assay.STANDARD_COLUMN_NAME, standard.getId());
        deleteBuilder.setWhere(where);

        deleteBuilder.delete();

        mStandardDao.update(standard);
        saveAssays(standard);
    }

    /**
     * Runs updateStd in a transaction; a null standard is logged and ignored.
     */
    public synchronized void updateStandard(final Standard standard) throws Exception{
        if(standard == null){
            LOGGER.info("null standard. Not updated");
            return;
        }

        Callable<Void> updateCallable = () -> {
            updateStd(standard);
            return null;
        };

        executeCallableInTransaction(mCalDataDb, "updateStandard", updateCallable);
    }

    /**
     * Inserts the given standards with their assays and links them to the model. Null arguments
     * are logged and ignored.
     */
    public synchronized void addStandardsToModel(final CalibrationModel model,final Collection<Standard> standards) throws Exception {
        if(model == null || standards == null){
            LOGGER.info("null standard or model. Standards not added");
            return;
        }

        Callable<Void> addStandardsCallable = () -> {
            saveStandards(model,standards);
            return null;
        };

        executeCallableInTransaction(mCalDataDb, "addStandardsToModel", addStandardsCallable);

    }

    /**
     * Deletes the given standards in one batch delete inside a transaction; a null collection does
     * nothing.
     */
    public synchronized void removeStandards(final Collection<Standard> standards) throws Exception{
        if(standards == null){
            LOGGER.info("no standards to remove");
            return;
        }

        Callable<Void> removeStandardsCallable = () -> {
            mStandardDao.delete(standards);
            return null;
        };

        executeCallableInTransaction(mCalDataDb, "removeStandards", removeStandardsCallable);
    }

    /**
     * Returns result ids, filtered by an inclusive date range only when both bounds are positive;
     * otherwise all ids come back.
     */
    public synchronized List<Integer> getAllResultsId(final long start, final long end) throws Exception{
        Callable<List<Integer>> getIdsCallable = () -> {
            QueryBuilder<AnalysisResult, Integer> queryBuilder = mAnalysisResultDao.queryBuilder();

            if(start > 0 && end > 0) {
                Where<AnalysisResult, Integer> acqWhere = queryBuilder.where();
                acqWhere.between(AnalysisResult.DATE, start, end);
                queryBuilder.setWhere(acqWhere);
            }

            return getIds(queryBuilder, AnalysisResult.ID_COLUMN);
        };

        return executeCallableInTransaction(mUserDataDb, "getAllResultsId", getIdsCallable);
    }

    /**
     * Builds a standards query matching the type and one boolean flag column. The same builder
     * serves both list and count queries.
     */
    private QueryBuilder<Standard, Void> getStandardsQueryBuilder(int standardType, String flagColumnName,boolean flagValue) throws Exception{
        QueryBuilder<Standard, Void> queryBuilder = mStandardDao.queryBuilder();
        Where where = queryBuilder.where();
        where.eq(Standard.TYPE_COLUMN_NAME, standardType).and().eq(flagColumnName, flagValue);
        queryBuilder.setWhere(where);

        return queryBuilder;
    }

    /**
     * Wraps the type-and-flag query in a callable so it can be run on the worker thread.
     */
    private Callable<List<Standard>> getStandardsForTypeAndFlagCallable(final int standardType, String flagColumnName, boolean flagValue){
        Callable<List<Standard>> callable = ()->{
          QueryBuilder<Standard, Void> queryBuilder = getStandardsQueryBuilder(standardType, flagColumnName, flagValue);
          return queryBuilder.query();
        };

        return callable;
    }

    /**
     * Returns standards of this type whose type-cal flag is true, in a transaction.
     */
    public synchronized List<Standard> getTypeCalStandardsForType(final int standardType) throws Exception{

        return executeCallableInTransaction(mCalDataDb, "getTypeCalStandardsForType", getStandardsForTypeAndFlagCallable(standardType, Standard.TYPE_CAL_STANDARD_COLUMN_NAME,true));
    }

    /**
     * Counts standards of the type with the drift-correction flag set. Unlike
     * getDriftCorrectionStandardsForType there is no join, so standards with no acquisition are
     * counted too.
     */
    synchronized long getDriftCorrectionStandardsCount(final int standardType) throws Exception{

        Callable<Long> callable = () -> {
            QueryBuilder<Standard, Void> queryBuilder = getStandardsQueryBuilder(standardType, Standard.DRIFT_CORRECTION_STANDARD_COLUMN_NAME, true);
            return queryBuilder.countOf();
        };

        return executeCallable(callable);
    }

    /**
     * Returns standards of the type with the drift-correction flag set that have at least one
     * acquisition link.
     */
    public synchronized List<Standard> getDriftCorrectionStandardsForType(final int standardType) throws Exception{

        Callable<List<Standard>> callable = () -> {
            QueryBuilder<Standard, Void> queryBuilder = getStandardsQueryBuilder(standardType, Standard.DRIFT_CORRECTION_STANDARD_COLUMN_NAME,true);
            // The join drops standards without a link row. distinct keeps a standard with several
            // acquisitions from appearing more than once.
            queryBuilder.distinct().join(mStdsToAcqsDao.queryBuilder());

            return queryBuilder.query();
        };

        return executeCallableInTransaction(mCalDataDb, "getDriftCorrectionStandardsForType", callable);
    }

    /**
     * Inserts all values in one batch inside a transaction. A null or empty list is only logged.
     */
    public synchronized void createDriftCorrectionValues(final List<DriftCorrectionValue> values) throws Exception{
        if(values != null && !values.isEmpty()) {
            executeCallableInTransaction(mCalDataDb, "createDriftCorrectionValues", () -> {
                mDriftCorrectionValueDao.create(values);
                return null;
            });
        }else{
            LOGGER.info("no drift correction values to save");
        }
    }

    /**
     * Returns every drift correction value stored with this type.
     */
    public synchronized List<DriftCorrectionValue> readDriftCorrectionValues(final int type) throws Exception{
       Callable<List<DriftCorrectionValue>> callable = () -> {
         QueryBuilder<DriftCorrectionValue, Void> queryBuilder = mDriftCorrectionValueDao.queryBuilder();
         queryBuilder.where().eq(DriftCorrectionValue.TYPE_COLUMN, type);

         return queryBuilder.query();
       };

       return executeCallableInTransaction(mCalDataDb, "readDriftCorrectionValues", callable);
    }

    /**
     * Deletes every drift correction value stored with this type in a transaction.
     */
    public synchronized void deleteDriftCorrectionValues(final int type) throws Exception{
        Callable<Void> callable = () -> {
            DeleteBuilder<DriftCorrectionValue, Void> deleteBuilder = mDriftCorrectionValueDao.deleteBuilder();
            deleteBuilder.where().eq(DriftCorrectionValue.TYPE_COLUMN, type);

             deleteBuilder.delete();
            return null;
        };

        executeCallableInTransaction(mCalDataDb, "deleteDriftCorrectionValues", callable);

    }

    /**
     * Returns the drift correction value row count without a transaction.
     */
    synchronized long getDriftCorrectionValuesCount() throws Exception{
        final Callable<Long> callable = () -> {
            return mDriftCorrectionValueDao.countOf();
        };

        return executeCallable(callable);
    }


    /**
     * Returns the standard whose id column equals id, or null when none matches. If several rows
     * match, only the first one in the list is returned.
     */
    public synchronized Standard getStandard(final long id) throws Exception{
        final Callable<Standard> callable = () -> {
            QueryBuilder<Standard, Void> queryBuilder = mStandardDao.queryBuilder();
            queryBuilder.where().eq(Standard.ID_COLUMN_NAME, id);
            List<Standard> standards = queryBuilder.query();
            return (((standards != null) && !standards.isEmpty()) ? standards.get(0) : null);
        };
        
        return executeCallableInTransaction(mCalDataDb, "getStandard", callable);
    }


}
