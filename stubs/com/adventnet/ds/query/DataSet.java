/*
 * Stand-in for the persistence framework (outside code): a small working replacement over H2 through JDBC.
 */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** The rows of one executed query. close() closes its statement, not the connection. */
public class DataSet {

    private final Statement statement;
    private final ResultSet resultSet;

    public DataSet (Statement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next () throws SQLException {
        return resultSet.next();
    }

    public String getAsString (String columnName) throws SQLException {
        return resultSet.getString(columnName);
    }

    public boolean getAsBoolean (String columnName) throws SQLException {
        return resultSet.getBoolean(columnName);
    }

    public Long getAsLong (String columnName) throws SQLException {
        Object value = resultSet.getObject(columnName);
        return value == null ? null : ((Number) value).longValue();
    }

    public void close () throws SQLException {
        statement.close();
    }
}
