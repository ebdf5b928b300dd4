package com.jalradex.ngdata;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBUpgradeUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(DBUpgradeUtils.class.getSimpleName());

    static final String TURN_ON_FOREIGN_KEY_STATEMENT = "PRAGMA foreign_keys=1";
    static final String TURN_OFF_FOREIGN_KEY_STATEMENT = "PRAGMA foreign_keys=0";
    static final String TURN_ON_LEGACY_ALTER_TABLE = "PRAGMA legacy_alter_table=1";
    static final String TURN_OFF_LEGACY_ALTER_TABLE = "PRAGMA legacy_alter_table=0";
    static final String BEGIN_TRANSACTION = "BEGIN TRANSACTION";
    static final String END_TRANSACTION = "COMMIT";
    static final String ROLLBACK_TRANSACTION = "ROLLBACK";

    /**
     * Renames the live table to tableName plus "tmp" (for example "Standard" becomes
     * "Standardtmp"), then creates a fresh table from the annotations on tableClazz. It then runs
     * copyStatement, which must read from the renamed table into the new one, and finally drops
     * the renamed table. It must run between startUpgrade and finishUpgrade so that a failure can
     * be rolled back and foreign keys are not enforced mid-copy.
     */
    static <T> void renameAndCopyTable(DatabaseConnection connection, ConnectionSource connectionSource, String tableName, Class<T> tableClazz, String copyStatement) throws SQLException {
        String renamedTableName = tableName + "tmp";

        String renameTable = String.format("ALTER TABLE %s RENAME TO %s", tableName, renamedTableName);
        connection.executeStatement(renameTable, DatabaseConnection.DEFAULT_RESULT_FLAGS);

        TableUtils.createTable(connectionSource, tableClazz);

        connection.executeStatement(copyStatement, DatabaseConnection.DEFAULT_RESULT_FLAGS);

        String dropTable = String.format("DROP TABLE %s", renamedTableName);
        connection.executeStatement(dropTable, DatabaseConnection.DEFAULT_RESULT_FLAGS);

    }

    static void startUpgrade(DatabaseConnection connection) throws SQLException {
        connection.executeStatement(TURN_OFF_FOREIGN_KEY_STATEMENT, DatabaseConnection.DEFAULT_RESULT_FLAGS);
        connection.executeStatement(TURN_ON_LEGACY_ALTER_TABLE, DatabaseConnection.DEFAULT_RESULT_FLAGS);
        connection.executeStatement(BEGIN_TRANSACTION, DatabaseConnection.DEFAULT_RESULT_FLAGS);
    }

    /**
     * Runs the start steps in reverse. It commits first, so that turning foreign keys back on
     * takes effect outside the transaction.
     */
    static void finishUpgrade(DatabaseConnection connection) throws SQLException {
        connection.executeStatement(END_TRANSACTION, DatabaseConnection.DEFAULT_RESULT_FLAGS);
        connection.executeStatement(TURN_OFF_LEGACY_ALTER_TABLE, DatabaseConnection.DEFAULT_RESULT_FLAGS);
        connection.executeStatement(TURN_ON_FOREIGN_KEY_STATEMENT, DatabaseConnection.DEFAULT_RESULT_FLAGS);
    }

    /**
     * Any failure of the rollback is only logged and never thrown, so the caller can still report
     * the error that caused the rollback.
     */
    static void rollbackTransaction(DatabaseConnection connection){
        try {
            connection.executeStatement(ROLLBACK_TRANSACTION, DatabaseConnection.DEFAULT_RESULT_FLAGS);
        } catch (Exception e) {
            LOGGER.error("unable to rollback transaction: ", e);
        }
    }
}
