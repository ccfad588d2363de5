/*
 * Stand-in for the persistence framework (outside code): a small working replacement over H2 through JDBC.
 */
package com.adventnet.ds.query;

import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {

    private final String tableName;
    private Criteria criteria;

    public DeleteQueryImpl (String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void setCriteria (Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public String getSQL (List<Object> parameters) {
        return "DELETE FROM " + tableName + (criteria == null ? "" : " WHERE " + criteria.getSQL(parameters));
    }
}
