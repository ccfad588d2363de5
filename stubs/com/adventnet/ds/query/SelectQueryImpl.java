/*
 * Stand-in for the persistence framework (outside code): a small working replacement over H2 through JDBC.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private boolean distinct;
    private Range range;

    public SelectQueryImpl (Table table) {
        this.table = table;
    }

    @Override
    public void addSelectColumn (Column column) {
        selectColumns.add(column);
    }

    @Override
    public void setCriteria (Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public void addSortColumn (SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void setDistinct (boolean distinct) {
        this.distinct = distinct;
    }

    @Override
    public void setRange (Range range) {
        this.range = range;
    }

    @Override
    public String getSQL (List<Object> parameters) {
        StringJoiner columns = new StringJoiner(", ");
        selectColumns.forEach(column -> columns.add(column.getColumnName()));
        StringBuilder sql = new StringBuilder("SELECT ").append(distinct ? "DISTINCT " : "").append(columns).append(" FROM ").append(table.getTableName());
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.getSQL(parameters));
        }
        if (!sortColumns.isEmpty()) {
            StringJoiner sorts = new StringJoiner(", ", " ORDER BY ", "");
            sortColumns.forEach(sortColumn -> sorts.add(sortColumn.getSQL()));
            sql.append(sorts);
        }
        if (range != null) {
            sql.append(" OFFSET ? ROWS FETCH NEXT ? ROWS ONLY");
            parameters.add(range.startIndex - 1);
            parameters.add(range.count);
        }
        return sql.toString();
    }
}
