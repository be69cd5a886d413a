/* Replacement for the PostgreSQL migration framework's hook run on the new database after the migration. */
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;

import javax.sql.DataSource;

public interface DBHandler {

    void postHandle(DBAdapter dbAdapter, DataSource dataSource);
}
