/* Replacement for the persistence framework's UpdateQueryImpl: UPDATE a table SET columns WHERE criteria (all rows without one). */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class UpdateQueryImpl implements UpdateQuery {

    private final String tableName;
    private final Map<String, Object> updates = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void setUpdateColumn(String column, Object value) {
        updates.put(column, value);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public String toSQL(List<Object> params) {
        StringJoiner sets = new StringJoiner(", ");
        for (Map.Entry<String, Object> update : updates.entrySet()) {
            sets.add(update.getKey() + " = ?");
            params.add(update.getValue());
        }
        String sql = "UPDATE " + tableName + " SET " + sets;
        return criteria == null ? sql : sql + " WHERE " + criteria.toSQL(params);
    }

    @Override
    public String toString() {
        List<Object> params = new ArrayList<>();
        return toSQL(params) + " " + params;
    }
}
