/*
 * Stand-in for the persistence framework (outside code): a small working replacement over H2 through JDBC.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface UpdateQuery {

    void setCriteria (Criteria criteria);

    void setUpdateColumn (String columnName, Object value);

    /** The SQL text; the values to bind are appended to parameters in order. */
    String getSQL (List<Object> parameters);
}
