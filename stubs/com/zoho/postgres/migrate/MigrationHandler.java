/* Replacement for the PostgreSQL migration framework's migration handler contract. */
package com.zoho.postgres.migrate;

public interface MigrationHandler {

    MigrationResult upgrade(MigrationConfig config) throws Exception;

    void preInvokeMigration(MigrationConfig config) throws Exception;
}
