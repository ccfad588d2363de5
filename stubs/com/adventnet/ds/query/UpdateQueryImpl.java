/*
 * Stand-in for the persistence framework (outside code): a small working replacement over H2 through JDBC.
 */
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringJoiner;

public class UpdateQueryImpl implements UpdateQuery {

    private final String tableName;
    private final LinkedHashMap<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl (String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void setCriteria (Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public void setUpdateColumn (String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    @Override
    public String getSQL (List<Object> parameters) {
        StringJoiner assignments = new StringJoiner(", ");
        updateColumns.forEach((columnName, value) -> {
            assignments.add(columnName + " = ?");
            parameters.add(value);
        });
        return "UPDATE " + tableName + " SET " + assignments + (criteria == null ? "" : " WHERE " + criteria.getSQL(parameters));
    }
}
