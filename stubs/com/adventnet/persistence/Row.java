/* Replacement for the persistence framework's Row: one table row as column values, column names case-insensitive. */
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Row {

    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public void set(String column, Object value) {
        values.put(column.toLowerCase(Locale.ENGLISH), value);
    }

    public Object get(String column) {
        return values.get(column.toLowerCase(Locale.ENGLISH));
    }

    String getTableName() {
        return tableName;
    }

    /** The columns that were set (lower-cased names), in the order set. */
    Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
