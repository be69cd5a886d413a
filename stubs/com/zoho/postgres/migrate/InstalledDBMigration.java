/* Replacement for the PostgreSQL migration framework's migration of an installed (not bundled) database:
   the database stays where it is, so no data moves; versions, timing and the DB handler only. */
package com.zoho.postgres.migrate;

public class InstalledDBMigration extends AbstractMigrationHandler {
}
