/* Replacement for the persistence framework's Table: a table named in a query. */
package com.adventnet.ds.query;

public class Table {

    private final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    String getTableName() {
        return tableName;
    }
}
