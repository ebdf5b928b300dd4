/*
 * Schema upgrade step that adds an integer type column to the table named by ChemInfo.TABLE_NAME
 * and sets it to 0 on every existing row.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;

public class UserDataDBUpgradeUtils {

    static void addTypeToChemistryTable(DatabaseConnection conn, ConnectionSource cs) throws SQLException {

        String addTypeColumn = "ALTER TABLE " + ChemInfo.TABLE_NAME + " ADD COLUMN type INTEGER";
        conn.executeStatement(addTypeColumn, DatabaseConnection.DEFAULT_RESULT_FLAGS);

        // Rows that existed before the ALTER hold NULL in the new column until this runs.
        String fixDefaultValues = "UPDATE " + ChemInfo.TABLE_NAME + " SET type = 0";
        conn.executeStatement(fixDefaultValues, DatabaseConnection.DEFAULT_RESULT_FLAGS);
    }
}
