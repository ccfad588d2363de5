/*
 * Stand-in for the persistence framework (outside code): a small working replacement over H2 through JDBC.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A WHERE condition. Each side of and/or is kept in parentheses, so the order of the calls is the
 * grouping. Values are bound as parameters, in the order they appear in the text.
 */
public class Criteria {

    private final String sql;
    private final List<Object> values;

    public Criteria (Column column, Object value, int comparator) {
        String name = column.getColumnName();
        values = new ArrayList<>();
        if (comparator == QueryConstants.IN) {
            Object[] items = (Object[]) value;
            // An IN over no value is no valid SQL, so it is never built; callers leave it out.
            if (items.length == 0) {
                throw new IllegalArgumentException("IN over no value for " + name);
            }
            sql = name + " IN (" + String.join(", ", Collections.nCopies(items.length, "?")) + ")";
            values.addAll(Arrays.asList(items));
        } else if (value == null && comparator == QueryConstants.EQUAL) {
            sql = name + " IS NULL";
        } else if (value == null && comparator == QueryConstants.NOT_EQUAL) {
            sql = name + " IS NOT NULL";
        } else {
            String operator = switch (comparator) {
                case QueryConstants.EQUAL -> "=";
                case QueryConstants.NOT_EQUAL -> "<>";
                case QueryConstants.GREATER_EQUAL -> ">=";
                default -> throw new IllegalArgumentException("Unknown comparator " + comparator);
            };
            sql = name + " " + operator + " ?";
            values.add(value);
        }
    }

    private Criteria (String sql, List<Object> values) {
        this.sql = sql;
        this.values = values;
    }

    public Criteria and (Criteria criteria) {
        return combine("AND", criteria);
    }

    public Criteria or (Criteria criteria) {
        return combine("OR", criteria);
    }

    private Criteria combine (String operator, Criteria criteria) {
        List<Object> combined = new ArrayList<>(values);
        combined.addAll(criteria.values);
        return new Criteria("(" + sql + ") " + operator + " (" + criteria.sql + ")", combined);
    }

    String getSQL (List<Object> parameters) {
        parameters.addAll(values);
        return sql;
    }
}
