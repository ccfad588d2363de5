/*
 * Looks a table up in the database's metadata by name, ignoring case, and builds a DBTable from
 * its columns and primary key column. The DBTable is kept under the run's instance id until
 * deRegisterTableWithInstance removes it. Each registration opens and closes its own connection.
 * An unknown name raises IllegalArgumentException, and a SQL failure is wrapped in
 * IllegalStateException.
 */
package com.calvodex.o365.server.db;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The tables registered for writing, each under the instance id of the run that writes it. */
public class DBQueue {

    /**
     * Keyed by instance id, so a second registration under the same id replaces the first.
     */
    private final Hashtable<String, DBTable> tables = new Hashtable<>();

    /** Builds the DBTable from the database's own metadata; table names compare case-insensitively. */
    public DBTable registerTableWithInstance (String tableName, String instanceId) {
        Connection connection = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            DatabaseMetaData metaData = connection.getMetaData();
            String schema = null;
            String name = null;
            try (ResultSet resultSet = metaData.getTables(null, null, null, null)) {
                // Stops at the first name that matches ignoring case and keeps the metadata's own
                // spelling and schema, so the column and key lookups below and the SQL built later
                // use the exact name (H2 reports unquoted names in upper case).
                while (name == null && resultSet.next()) {
                    if (tableName.equalsIgnoreCase(resultSet.getString("TABLE_NAME"))) {
                        schema = resultSet.getString("TABLE_SCHEM");
                        name = resultSet.getString("TABLE_NAME");
                    }
                }
            }
            if (name == null) {
                throw new IllegalArgumentException("No table " + tableName + " in the database");
            }
            List<String> columnNames = new ArrayList<>();
            try (ResultSet resultSet = metaData.getColumns(null, schema, name, null)) {
                while (resultSet.next()) {
                    columnNames.add(resultSet.getString("COLUMN_NAME"));
                }
            }
            String pkColumnName = null;
            try (ResultSet resultSet = metaData.getPrimaryKeys(null, schema, name)) {
                // Only the first key column is read. With no primary key, pkColumnName stays null.
                if (resultSet.next()) {
                    pkColumnName = resultSet.getString("COLUMN_NAME");
                }
            }
            DBTable dbTable = new DBTable(name, instanceId, columnNames, pkColumnName);
            tables.put(instanceId, dbTable);
            return dbTable;
        } catch (SQLException e) {
            throw new IllegalStateException("Table " + tableName + " could not be registered", e);
        } finally {
            // Runs on success and on both failure paths, so the connection is always returned.
            DBUtil.safeClose(connection, null);
        }
    }

    public void deRegisterTableWithInstance (String instanceId) {
        tables.remove(instanceId);
    }
}
