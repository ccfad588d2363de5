/*
 * Buffers rows to a temporary file, then upserts them in a single transaction. For each updating
 * column in order, addRow writes a presence flag and the value's toString text. load reads the
 * file back in the same order, turns the text into values with each column's ColumnDataType, and
 * tries an UPDATE by primary key before falling back to an INSERT. Only the first failure is
 * recorded, later rows are skipped after it, and callers must check isError() after close().
 */
package com.calvodex.o365.server.db;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.o365.server.db.DBTable.DBTableColumn;
import com.calvodex.o365.server.db.DBTable.DBTableRow;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.StringJoiner;

/**
 * Appends the rows handed to it to a file; close() loads that file into the table, each row by its
 * primary key, updated where it exists and inserted where not, writing the updating columns only.
 * A failure does not throw: isError() turns true and getCustomErrorMessage() says what failed.
 */
public class FileToDBUpdater implements DBTableUpdater {

    private final DBTable dbTable;
    private File rowFile;
    private DataOutputStream out;
    private String customErrorMessage;

    public FileToDBUpdater (DBTable dbTable) {
        this.dbTable = dbTable;
        try {
            // The file goes in the default temporary directory, and its name starts with the
            // instance id and an underscore. The test checks that prefix, for example
            // "7_1_O365NestedGroupMembers_REPORT_1_", to see that the file is gone.
            rowFile = File.createTempFile(dbTable.getInstanceId() + "_", ".rows");
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(rowFile)));
        } catch (IOException e) {
            // If creation fails, out stays null. addRow then returns at once, and close neither
            // flushes nor loads.
            fail("Row file of " + dbTable.getInstanceId() + " could not be created", e);
        }
    }

    @Override
    public void addRow (DBTableRow row, Object guid) {
        if (isError()) {
            return;
        }
        try {
            for (DBTableColumn column : dbTable.getUpdatingColumns()) {
                Object value = row.values[column.index];
                // The flag lets a null survive the round trip, which writeUTF alone cannot do.
                // Text longer than 65535 encoded bytes makes writeUTF throw, and that ends up
                // recorded as a failure.
                out.writeBoolean(value != null);
                if (value != null) {
                    out.writeUTF(value.toString());
                }
            }
        } catch (IOException e) {
            // Once this sets the error, every later addRow returns without writing.
            fail("Row " + guid + " could not be written to " + rowFile, e);
        }
    }

    /** Loads the rows written so far into the table, then deletes the file. */
    public void close () {
        try {
            if (out != null) {
                // Closing flushes the buffered stream, so the file is complete only after this
                // step. That is why the load comes after it.
                out.close();
            }
            if (!isError()) {
                load();
            }
        } catch (IOException | SQLException e) {
            fail("Rows could not be loaded into " + dbTable.getName(), e);
        } finally {
            if (rowFile != null) {
                // The file is deleted whether or not the load worked, so rows from a failed load
                // are not kept anywhere.
                rowFile.delete();
            }
        }
    }

    private void load () throws IOException, SQLException {
        List<DBTableColumn> columns = dbTable.getUpdatingColumns();
        StringJoiner assignments = new StringJoiner(", ");
        StringJoiner names = new StringJoiner(", ");
        StringJoiner marks = new StringJoiner(", ");
        for (DBTableColumn column : columns) {
            assignments.add(column.getName() + " = ?");
            names.add(column.getName());
            marks.add("?");
        }
        // The table must have a primary key column, or this throws NullPointerException.
        String pkName = dbTable.getPkDBColumn().getName();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(rowFile)));
             PreparedStatement update = connection.prepareStatement("UPDATE " + dbTable.getName() + " SET " + assignments + " WHERE " + pkName + " = ?");
             PreparedStatement insert = connection.prepareStatement("INSERT INTO " + dbTable.getName() + " (" + names + ") VALUES (" + marks + ")")) {
            // One transaction covers the whole file. Any failure rolls back every row already
            // sent, so the table ends up with all of the rows or none.
            connection.setAutoCommit(false);
            try {
                // Every row is written whole before the load starts, so each pass consumes exactly
                // one row, and the loop ends at end of file.
                while (in.available() > 0) {
                    Object pkValue = null;
                    for (int i = 0; i < columns.size(); i++) {
                        DBTableColumn column = columns.get(i);
                        // For example, NCHAR text "abc" comes back as is, while BIGINT text "42"
                        // becomes Long 42. A column with no type set throws NullPointerException
                        // here.
                        Object value = in.readBoolean() ? column.columnDataType.read(in.readUTF()) : null;
                        update.setObject(i + 1, value);
                        insert.setObject(i + 1, value);
                        // If the primary key is not among the updating columns, pkValue stays
                        // null. WHERE pk = NULL matches nothing, so every row is inserted.
                        if (column.getName().equals(pkName)) {
                            pkValue = value;
                        }
                    }
                    update.setObject(columns.size() + 1, pkValue);
                    // A count of 0 means no row has this key, so the same bound values are
                    // inserted instead.
                    if (update.executeUpdate() == 0) {
                        insert.executeUpdate();
                    }
                }
                connection.commit();
            } catch (IOException | SQLException e) {
                connection.rollback();
                // The rethrown exception reaches close, which records it as the error message.
                throw e;
            }
        }
    }

    private void fail (String message, Exception e) {
        // Later failures are dropped, so the message always describes the first thing that went
        // wrong.
        if (customErrorMessage == null) {
            customErrorMessage = message + ": " + e.getMessage();
        }
    }

    public boolean isError () {
        return customErrorMessage != null;
    }

    public String getCustomErrorMessage () {
        return customErrorMessage;
    }
}
