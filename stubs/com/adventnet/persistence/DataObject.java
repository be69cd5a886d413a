/* Replacement for the persistence framework's DataObject: rows grouped by table (names case-insensitive). */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataObject {

    private final Map<String, List<Row>> rowsByTable = new LinkedHashMap<>();

    public void addRow(Row row) {
        rowsByTable.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>()).add(row);
    }

    public Iterator<Row> getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    /** The rows of the table that the criteria matches, tested in memory. */
    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        List<Row> matching = new ArrayList<>();
        for (Row row : rows(tableName)) {
            if (criteria == null || criteria.matches(row)) {
                matching.add(row);
            }
        }
        return matching.iterator();
    }

    public Row getRow(String tableName) {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean isEmpty() {
        return rowsByTable.values().stream().allMatch(List::isEmpty);
    }

    /** Every row, table by table in the order the tables were first added. */
    List<Row> allRows() {
        List<Row> all = new ArrayList<>();
        rowsByTable.values().forEach(all::addAll);
        return all;
    }

    private List<Row> rows(String tableName) {
        return rowsByTable.getOrDefault(key(tableName), Collections.emptyList());
    }

    private static String key(String tableName) {
        return tableName.toLowerCase(Locale.ENGLISH);
    }

    @Override
    public String toString() {
        return rowsByTable.toString();
    }
}
