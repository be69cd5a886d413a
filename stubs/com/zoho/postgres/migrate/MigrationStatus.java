/* Replacement for the PostgreSQL migration framework's status of the running migration (one per JVM). */
package com.zoho.postgres.migrate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MigrationStatus {

    private static final MigrationStatus STATUS = new MigrationStatus();

    private File newDBExtractedLocation;
    private PGVersion oldVersion;
    private PGVersion newVersion;
    private List<String> tables = new ArrayList<>();
    private List<String> skipTables = new ArrayList<>();
    private List<String> sanityFailedTables = new ArrayList<>();
    private long startTime;
    private long endTime;

    public static MigrationStatus getStatus() {
        return STATUS;
    }

    public File getNewDBExtractedLocation() {
        return newDBExtractedLocation;
    }

    public void setNewDBExtractedLocation(File location) {
        newDBExtractedLocation = location;
    }

    public PGVersion getOldVersion() {
        return oldVersion;
    }

    public void setOldVersion(PGVersion version) {
        oldVersion = version;
    }

    public PGVersion getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(PGVersion version) {
        newVersion = version;
    }

    public List<String> getTables() {
        return tables;
    }

    public void setTables(List<String> tables) {
        this.tables = tables;
    }

    public List<String> getSkipTables() {
        return skipTables;
    }

    public void setSkipTables(List<String> skipTables) {
        this.skipTables = skipTables;
    }

    public List<String> getSanityFailedTables() {
        return sanityFailedTables;
    }

    public void setSanityFailedTables(List<String> tables) {
        sanityFailedTables = tables;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long time) {
        startTime = time;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long time) {
        endTime = time;
    }
}
