/* Replacement for the PostgreSQL migration framework's outcome of a successful upgrade. */
package com.zoho.postgres.migrate;

public class MigrationResult {

    private final MigrationStatus status;

    public MigrationResult(MigrationStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "Migration succeeded from PostgreSQL " + status.getOldVersion() + " to " + status.getNewVersion()
                + ": " + status.getTables().size() + " tables migrated, " + status.getSkipTables().size()
                + " skipped, in " + (status.getEndTime() - status.getStartTime()) + " ms";
    }
}
