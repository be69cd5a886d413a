/*
 * Checks a finished migration by comparing row counts table by table between the old and new
 * PostgreSQL databases. First both URLs are checked to contain their configured port. Then each
 * migrated table's counts are compared. On a mismatch the old table is reindexed and recounted
 * once before the table is marked as failed. Skipped tables must be empty in the new database. The
 * failed table names are stored in MigrationStatus, and the method returns true only when that
 * list is empty.
 */
package com.calvodex.itom.postgres.migrate;

import com.zoho.postgres.migrate.DefaultSanityTester;
import com.zoho.postgres.migrate.MigrationStatus;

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

public class ITOMSanityTester extends DefaultSanityTester
{
    private static final Logger LOGGER = Logger.getLogger(ITOMSanityTester.class.getName());

    public boolean testSanity(Properties oldDBProps, Properties newDBProps) throws Exception
    {
        String oldURL = oldDBProps.getProperty("url");
        String oldPort = String.valueOf(oldDBProps.get("Port"));
        if (oldURL.contains(oldPort) == false)
        {
            throw new RuntimeException("Port mismatch in URL for Old DB");
        }

        String newURL = newDBProps.getProperty("url");
        String newPort = String.valueOf(newDBProps.get("Port"));
        if (newURL.contains(newPort) == false)
        {
            throw new RuntimeException("Port mismatch in URL for New DB");
        }

        Class.forName("org.postgresql.Driver");

        // The table list from MigrationStatus is used when it is non-empty. Otherwise the names
        // are read from the old database with its own credentials.
        List<String> migratedTables = MigrationStatus.getStatus().getTables();
        List<String> skipTables = MigrationStatus.getStatus().getSkipTables();
        if (migratedTables == null || migratedTables.isEmpty())
        {
            migratedTables = getTableNamesForSanity(oldURL, oldDBProps.getProperty("username"), oldDBProps.getProperty("password"));
        }

        List<String> failedTableNames = new ArrayList<>();
        // An absent or empty new-database password falls back to the superuserpassword property
        // for the new connection.
        String newPassword = (newDBProps.getProperty("password") != null && !newDBProps.getProperty("password").isEmpty()) ? newDBProps.getProperty("password") : newDBProps.getProperty("superuserpassword");
        // One statement per database is reused for every count and reindex. This works because
        // getCount closes each ResultSet before the next query runs.
        try (Connection oldConnection = DriverManager.getConnection(oldURL, oldDBProps.getProperty("username"), oldDBProps.getProperty("password"));
             Connection newConnection = DriverManager.getConnection(newURL, newDBProps.getProperty("username"), newPassword);
             Statement oldStatement = oldConnection.createStatement();
             Statement newStatement = newConnection.createStatement())
        {
            for (String tableName : migratedTables)
            {
                long oldCount = getCount(oldStatement, tableName);
                long newCount = getCount(newStatement, tableName);
                // Only the old side is reindexed and recounted; newCount keeps its first value.
                // For example, old 98 and new 100 become old 100 and new 100 after the reindex, so
                // the table passes.
                if (newCount != oldCount)
                {
                    // In the format string, argument 2 is the old count, argument 3 is the new
                    // count, and argument 1 is the table name. Both counts are padded to ten
                    // characters.
                    LOGGER.log(Level.SEVERE, String.format("[Before reindex] [O] :: %2$10s, [N] :: %3$10s, [T] :: %1$s", tableName, oldCount, newCount));
                    LOGGER.log(Level.SEVERE, "Going to reindex table {0}, in old database", tableName); // NO I18N
                    reindexTable(oldStatement, tableName);
                    oldCount = getCount(oldStatement, tableName);

                    LOGGER.log(Level.SEVERE, String.format("[After reindex] [O] :: %2$10s, [N] :: %3$10s, [T] :: %1$s", tableName, oldCount, newCount));

                    if (newCount != oldCount)
                    {
                        LOGGER.log(Level.SEVERE, String.format("[Migrated] [O] :: %2$10s, [N] :: %3$10s, [T] :: %1$s", tableName, oldCount, newCount));
                        failedTableNames.add(tableName);
                    }
                    else
                    {
                        LOGGER.log(Level.INFO, String.format("[Migrated] [O] :: %2$10s, [N] :: %3$10s, [T] :: %1$s", tableName, oldCount, newCount));
                    }
                }
                else
                {
                    LOGGER.log(Level.INFO, String.format("[Migrated] [O] :: %2$10s, [N] :: %3$10s, [T] :: %1$s", tableName, oldCount, newCount));
                }
            }

            // A skipped table passes only when it has zero rows in the new database, whatever it
            // holds in the old one.
            for (String tableName : skipTables)
            {
                long newCount = getCount(newStatement, tableName);
                if (newCount != 0)
                {
                    LOGGER.log(Level.SEVERE, String.format("[Skipped] [N] :: %2$10s, [T] :: %1$s", tableName, newCount));
                    failedTableNames.add(tableName);
                }
                else
                {
                    LOGGER.log(Level.INFO, String.format("[Skipped] [N] :: %2$10s, [T] :: %1$s", tableName, newCount));
                }
            }

        }

        if (!failedTableNames.isEmpty())
        {
            LOGGER.log(Level.SEVERE, "Sanity failed for tables :: {0}", failedTableNames);
        }

        // The list is stored even when it is empty, so MigrationStatus always reflects this run's
        // result.
        MigrationStatus.getStatus().setSanityFailedTables(failedTableNames);
        return failedTableNames.isEmpty();
    }

    /**
     * The quoted name keeps its case as stored. COUNT(*) always returns exactly one row, so
     * calling next() once positions the result set on it.
     */
    private long getCount(Statement statement, String tableName) throws SQLException
    {
        try (ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM \"" + tableName + "\"")) // NO I18N
        {
            resultSet.next();
            return resultSet.getLong(1);
        }
    }

    /**
     * Any failure is logged and swallowed, so the caller still recounts the table and decides pass
     * or fail by the counts alone. The table name is not quoted in this query.
     */
    private void reindexTable(Statement statement, String tableName)
    {
        try
        {
            LOGGER.log(Level.INFO, "Going to reindex the table in old DB Server :: {0}", tableName); // NO I18N
            String query = "REINDEX TABLE " + tableName; // NO I18N
            LOGGER.log(Level.INFO, "ReindexQuery :: {0}", query); // NO I18N
            statement.execute(query);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while trying to reindex for the table ", e); // NO I18N
        }
    }
}
