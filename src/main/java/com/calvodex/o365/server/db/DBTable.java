/*
 * Holds a registered table's columns twice, as a list in table order and as a map by exact name,
 * both built once in the constructor. A column's index is its list position, and DBTableRow values
 * are read by that index. A run sets column types and the list of updating columns, attaches a
 * DBTableUpdater, and then hands it rows through addRowDBUpdater, so setDbTableUpdater must come
 * first.
 */
package com.calvodex.o365.server.db;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** A database table registered for one run, with its columns in table order. */
public class DBTable {

    public DBTableUpdater dbTableUpdater;

    private final String name;
    private final String instanceId;
    private final List<DBTableColumn> dbTableColumns = new ArrayList<>();
    private final Hashtable<String, DBTableColumn> dbTableColumnsMap = new Hashtable<>();
    private final Hashtable<String, Object> properties = new Hashtable<>();
    private final DBTableColumn pkDBColumn;
    private List<DBTableColumn> updatingColumns = new ArrayList<>();

    DBTable (String name, String instanceId, List<String> columnNames, String pkColumnName) {
        this.name = name;
        this.instanceId = instanceId;
        for (String columnName : columnNames) {
            // The index is the list size taken before the add, so the k-th metadata column gets
            // index k.
            DBTableColumn dbTableColumn = new DBTableColumn(dbTableColumns.size(), columnName);
            dbTableColumns.add(dbTableColumn);
            dbTableColumnsMap.put(columnName, dbTableColumn);
        }
        // pkColumnName must not be null, because a Hashtable rejects a null key. A name that is
        // not among the columns gives null.
        this.pkDBColumn = dbTableColumnsMap.get(pkColumnName);
    }

    public String getName () {
        return name;
    }

    public String getInstanceId () {
        return instanceId;
    }

    public Hashtable<String, DBTableColumn> getDbTableColumnsMap () {
        return dbTableColumnsMap;
    }

    public List<DBTableColumn> getDbTableColumns () {
        return dbTableColumns;
    }

    /** The columns, in table order. */
    public List<DBTableColumn> getColumns () {
        // Returns the same list as getDbTableColumns.
        return dbTableColumns;
    }

    public DBTableColumn getPkDBColumn () {
        return pkDBColumn;
    }

    public void setColumnType (String columnName, ColumnDataType columnDataType) {
        // The name must match the metadata spelling exactly, or the map gives null and this throws
        // NullPointerException.
        dbTableColumnsMap.get(columnName).columnDataType = columnDataType;
    }

    /** The columns that rows of this run write; the other columns of a row are left as they are. */
    public void setUpdatingColumn (List<DBTableColumn> updatingColumns) {
        // FileToDBUpdater writes and reads values in this list's order. Replacing the list between
        // the first addRow and the load would misalign the row file.
        this.updatingColumns = updatingColumns;
    }

    public List<DBTableColumn> getUpdatingColumns () {
        return updatingColumns;
    }

    public void setProperty (String propertyName, Object value) {
        properties.put(propertyName, value);
    }

    public void setDbTableUpdater (DBTableUpdater dbTableUpdater) {
        this.dbTableUpdater = dbTableUpdater;
    }

    public void addRowDBUpdater (DBTableRow dbTableRow, Object guid) {
        // Throws NullPointerException until setDbTableUpdater has been called.
        dbTableUpdater.addRow(dbTableRow, guid);
    }

    public static class DBTableColumn {

        /** The column's position in the table, from 0. */
        public final int index;
        private final String name;
        private String attribute;
        /**
         * Package-private. FileToDBUpdater uses it to turn the text back into a value, so every
         * updating column needs a type before a load.
         */
        ColumnDataType columnDataType;

        DBTableColumn (int index, String name) {
            this.index = index;
            this.name = name;
        }

        public String getName () {
            return name;
        }

        public void setAttribute (String attribute) {
            this.attribute = attribute;
        }
    }

    /** One row: a value per table column, at the column's index. */
    public static class DBTableRow {

        final Object guid;
        /**
         * Read at DBTableColumn.index, so the array must be long enough to reach every updating
         * column's index.
         */
        final Object[] values;

        public DBTableRow (Object guid, Object[] values) {
            this.guid = guid;
            this.values = values;
        }
    }
}
