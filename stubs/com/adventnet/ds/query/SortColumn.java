/*
 * Stand-in for the persistence framework (outside code): a small working replacement over H2 through JDBC.
 */
package com.adventnet.ds.query;

public class SortColumn {

    private final Column column;
    private final boolean ascending;

    public SortColumn (Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    String getSQL () {
        return column.getColumnName() + (ascending ? " ASC" : " DESC");
    }
}
