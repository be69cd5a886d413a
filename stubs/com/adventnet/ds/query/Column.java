/* Replacement for the persistence framework's Column: a table's column ("*" for all columns). */
package com.adventnet.ds.query;

public class Column {

    private final String tableName;
    private final String columnName;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    String getColumnName() {
        return columnName;
    }

    /** The column as SQL: table-qualified, unquoted (PostgreSQL folds it to lower case). */
    String toSQL() {
        return tableName == null ? columnName : tableName + "." + columnName;
    }
}
