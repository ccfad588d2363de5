/*
 * Stand-in for the persistence framework (outside code): a small working replacement over H2 through JDBC.
 */
package com.adventnet.ds.query;

public class Table {

    private final String tableName;

    private Table (String tableName) {
        this.tableName = tableName;
    }

    public static Table getTable (String tableName) {
        return new Table(tableName);
    }

    public String getTableName () {
        return tableName;
    }
}
