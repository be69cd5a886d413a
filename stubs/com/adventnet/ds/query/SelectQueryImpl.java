/* Replacement for the persistence framework's SelectQueryImpl: SELECT columns (or *) FROM a table WHERE criteria. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private final List<Column> columns = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    @Override
    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public String getTableName() {
        return table.getTableName();
    }

    @Override
    public String toSQL(List<Object> params) {
        String selected = "*";
        if (!columns.isEmpty() && columns.stream().noneMatch(c -> "*".equals(c.getColumnName()))) {
            StringJoiner names = new StringJoiner(", ");
            columns.forEach(c -> names.add(c.toSQL()));
            selected = names.toString();
        }
        String sql = "SELECT " + selected + " FROM " + table.getTableName();
        return criteria == null ? sql : sql + " WHERE " + criteria.toSQL(params);
    }
}
