/* Replacement for the PostgreSQL migration framework's sanity test: the row counts of the migrated tables
   match between the old and the new database, and the skipped tables are empty in the new one. */
package com.zoho.postgres.migrate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultSanityTester {

    private static final Logger LOGGER = Logger.getLogger(DefaultSanityTester.class.getName());

    public boolean testSanity(Properties oldDBProps, Properties newDBProps) throws Exception {
        MigrationStatus status = MigrationStatus.getStatus();
        List<String> tables = status.getTables();
        if (tables == null || tables.isEmpty()) {
            tables = getTableNamesForSanity(oldDBProps.getProperty("url"), oldDBProps.getProperty("username"), oldDBProps.getProperty("password"));
        }
        List<String> failed = new ArrayList<>();
        try (Connection oldConn = DriverManager.getConnection(oldDBProps.getProperty("url"), oldDBProps.getProperty("username"), oldDBProps.getProperty("password"));
             Connection newConn = DriverManager.getConnection(newDBProps.getProperty("url"), newDBProps.getProperty("username"), newDBProps.getProperty("password"));
             Statement oldSt = oldConn.createStatement();
             Statement newSt = newConn.createStatement()) {
            for (String table : tables) {
                if (count(oldSt, table) != count(newSt, table)) {
                    failed.add(table);
                }
            }
            for (String table : status.getSkipTables()) {
                if (count(newSt, table) != 0) {
                    failed.add(table);
                }
            }
        }
        LOGGER.log(failed.isEmpty() ? Level.INFO : Level.SEVERE, "Sanity failed for tables :: {0}", failed);
        status.setSanityFailedTables(failed);
        return failed.isEmpty();
    }

    protected List<String> getTableNamesForSanity(String url, String username, String password) throws SQLException {
        try (Connection conn = DriverManager.getConnection(url, username, password)) {
            return MigrationUtil.getTables(conn);
        }
    }

    private long count(Statement st, String table) throws SQLException {
        try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM \"" + table.replace("\"", "\"\"") + "\"")) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
