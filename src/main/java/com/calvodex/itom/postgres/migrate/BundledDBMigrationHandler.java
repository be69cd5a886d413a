/*
 * Runs the dump-based migration of the bundled database with a per-table fallback for data.
 * preInvokeMigration does the same new-home preparation as the file-dump handler, and
 * getDataMigrationClass names the nested ITOMCStoreDumpMigrationHandler as the handler for data.
 * That handler wraps the parent's section migration. When the DATA section fails and a table list
 * is present, it empties those tables in the destination and copies each table again through its
 * own temporary text file using PostgreSQL COPY. Each table is handled by one DataMigrator task in
 * a shared worker pool.
 */
package com.calvodex.itom.postgres.migrate;

import com.adventnet.ds.DefaultDataSourcePlugIn;
import com.adventnet.persistence.PersistenceInitializer;
import com.zlabs.cstore.migrate.CStoreDumpMigration;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.migrate.DeleteUtil;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationStatus;
import com.zoho.postgres.migrate.Section;
import com.zoho.postgres.process.ParallelProcessExecutor;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class BundledDBMigrationHandler extends CStoreDumpMigration
{
    private static final Logger LOGGER = Logger.getLogger(BundledDBMigrationHandler.class.getName());

    @Override
    public void preInvokeMigration(MigrationConfig migrationConfig) throws Exception
    {
        LOGGER.log(Level.INFO, "BundledDBMigrationHandler.preInvokeMigration() :: Invoking super");
        super.preInvokeMigration(migrationConfig);

        LOGGER.log(Level.INFO, "BundledDBMigrationHandler.preInvokeMigration() :: ext_conf standardization starts for new PG home");
        String newPgPath = MigrationStatus.getStatus().getNewDBExtractedLocation().getAbsolutePath();
        PGMigrateUtil.getInstance().standardizeExtConf(newPgPath);
        LOGGER.log(Level.INFO, "BundledDBMigrationHandler.preInvokeMigration() :: ext_conf standardization ends for new PG home");

        PGMigrateUtil.getInstance().prepareCStoreInstallationFilesAndProperties(migrationConfig.getServerHome(), newPgPath);
    }

    /**
     * Returns the binary name of the nested class, with a '$' between outer and inner class, which
     * is the form Class.forName accepts.
     */
    protected String getDataMigrationClass(MigrationConfig migrationConfig)
    {
        return ITOMCStoreDumpMigrationHandler.class.getName();
    }

    /**
     * Keeps the parent's behaviour and adds two things: a Windows code-page flag after commands
     * run, and a file-based retry when bulk data migration fails.
     */
    public static class ITOMCStoreDumpMigrationHandler extends CStoreDumpMigrationHandler
    {
        @Override
        protected void execute(List<String> commandList, String password, boolean writeToFile) throws MigrationFailureException
        {
            super.execute(commandList, password, writeToFile);
            // Reached only when super.execute returned without throwing. Boolean.getBoolean reads
            // a system property, so once ignore.chcp is set to true this block is skipped for all
            // later commands in the JVM.
            if (OSCheckUtil.isWindows() && !Boolean.getBoolean("ignore.chcp")) // NO I18N
            {
                // Any command that is not exactly "chcp 65001" in its first two elements sets the
                // flag. For example, a first element of "pg_dump" short-circuits the check without
                // reading the second element.
                if (!"chcp".equals(commandList.get(0)) || !"65001".equals(commandList.get(1))) // NO I18N
                {
                    System.setProperty("ignore.chcp", "true"); // NO I18N
                    LOGGER.log(Level.INFO, "Setting ignore.chcp=true, since CHCP command execution was unsuccessful."); // NO I18N
                }
            }
        }

        /**
         * Only a MigrationFailureException from the parent is intercepted; any other exception
         * type propagates unchanged.
         */
        @Override
        protected void migrateSection(MigrationConfig migrationConfig, File scriptDir, Section section, Properties srcDbParams, Properties destDbParams, List<String> sortedTableList, List<String> excludeTableList, boolean excludeCatalog, String database) throws Exception
        {
            try
            {
                super.migrateSection(migrationConfig, scriptDir, section, srcDbParams, destDbParams, sortedTableList, excludeTableList, excludeCatalog, database);
            }
            catch (MigrationFailureException ex)
            {
                // The fallback needs the table list to know what to truncate and copy, so it is
                // limited to DATA with a non-null list. Every other section is rethrown, wrapped
                // with the section name.
                if (section == Section.DATA && sortedTableList != null)
                {
                    LOGGER.log(Level.SEVERE, "Data migration failed with exception ", ex); //NO I18N
                    LOGGER.log(Level.INFO, "Retrying with filedump migration");

                    try
                    {
                        // Emptying the destination tables first removes rows that the failed
                        // attempt may already have loaded, so the COPY FROM below starts from
                        // empty tables instead of adding rows on top of them.
                        truncateTables(sortedTableList, destDbParams);
                        migrateSectionUsingFileDump(scriptDir, section, srcDbParams, destDbParams, sortedTableList);
                    }
                    catch (MigrationFailureException e)
                    {
                        // If the retry fails, only its exception becomes the cause. The first
                        // failure is kept only in the SEVERE log line above.
                        throw new MigrationFailureException("Migration failed for " + section, e); //NO I18N
                    }

                    LOGGER.log(Level.INFO, "Filedump migration completed successfully");
                }
                else
                {
                    throw new MigrationFailureException("Migration failed for " + section, ex); //NO I18N
                }
            }
        }

        /**
         * Streams every listed table from the source to the destination through one temporary file
         * per table. The tasks run in parallel, and the first failure stops the section.
         */
        private void migrateSectionUsingFileDump(File scriptDir, Section section, Properties srcDbParams, Properties destDbParams, List<String> sortedTableList) throws Exception
        {
            // Removes any leftover <section>.sql file in the script directory, for example
            // DATA.sql, so it does not remain next to the per-table .txt files.
            Path dataFile = Paths.get(scriptDir.getAbsolutePath(), section + ".sql");
            if (dataFile.toFile().exists())
            {
                DeleteUtil.delete(dataFile);
            }

            if (sortedTableList == null)
            {
                throw new IllegalStateException("Table list cannot be null");
            }

            ParallelProcessExecutor executorPool = new ParallelProcessExecutor(10);
            try
            {
                for (String table : sortedTableList)
                {
                    // Each task gets the path scriptDir/<table>.txt, so parallel tasks never write
                    // to the same file unless the list holds the same table name twice.
                    executorPool.submitTaskForWorker(new ITOMCStoreDumpMigrationHandler.DataMigrator(srcDbParams, destDbParams, table, scriptDir.getAbsolutePath() + File.separator + table + ".txt"));
                }
                executorPool.waitForTaskCompletion();
            }
            catch (Exception e)
            {
                // After a failure the method waits for the workers to stop before wrapping the
                // error, so no task is still copying when the exception leaves this method.
                executorPool.waitForWorkerPoolShutdown();
                throw new MigrationFailureException("Migration failed", e);
            }
            finally
            {
                // Runs on both success and failure, so the pool is closed on every path out of the
                // method.
                executorPool.close();
            }
        }

        /**
         * Uses one destination connection, built from destDbParams through the default data-source
         * plug-in, for all TRUNCATE statements. The tables are processed in list order, and the
         * first failing table stops the loop and propagates the error.
         */
        private void truncateTables(List<String> sortedTableList, Properties destDbParams) throws Exception
        {
            LOGGER.log(Level.INFO, "Truncating Tables {0}", sortedTableList); //NO I18N
            DataSource destDataSource = PersistenceInitializer.createDataSourcePlugIn(DefaultDataSourcePlugIn.class.getName(), destDbParams).getDataSource();
            try (Connection connection = destDataSource.getConnection())
            {
                for (String tableName : sortedTableList)
                {
                    LOGGER.log(Level.INFO, "Going to truncate table if exists :: " + tableName); //NO I18N
                    // The table name is not quoted here, whereas the COPY commands quote it.
                    // PostgreSQL folds unquoted identifiers to lower case and keeps quoted
                    // identifiers as written.
                    String query = "TRUNCATE TABLE " + tableName; // NO I18N
                    // Each statement is closed in the finally block before the next table is
                    // processed, so failures do not leave statements open on the shared
                    // connection.
                    final PreparedStatement ps = connection.prepareStatement(query);
                    try
                    {
                        LOGGER.log(Level.SEVERE, "TruncateQuery :: " + query); //NO I18N
                        ps.execute();
                    }
                    finally
                    {
                        if (ps != null)
                        {
                            ps.close();
                        }
                    }
                }
            }
        }

        /**
         * A worker task for a single table. The fields are set once in the constructor and then
         * read by call().
         */
        static class DataMigrator implements Callable<Boolean>
        {
            Properties srcDbParams;
            Properties destDbParams;
            String tableName;
            String fileLocation;

            public DataMigrator(Properties srcDbParams, Properties destDbParams, String tableName, String fileLocation)
            {
                this.srcDbParams = srcDbParams;
                this.destDbParams = destDbParams;
                this.tableName = tableName;
                this.fileLocation = fileLocation;
            }

            @Override
            public Boolean call() throws Exception
            {
                Path dataFile = new File(fileLocation).toPath();
                try
                {
                    // Each task opens its own source and destination connections from the url,
                    // username and password properties. This keeps parallel tasks from sharing a
                    // JDBC connection, and both connections close when the task ends.
                    try (Connection sourceConnection = DriverManager.getConnection(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), srcDbParams.getProperty("password"));
                         Connection destConnection = DriverManager.getConnection(destDbParams.getProperty("url"), destDbParams.getProperty("username"), destDbParams.getProperty("password"));)
                    {
                        // CopyManager requires the PostgreSQL driver's BaseConnection, so both
                        // URLs must resolve to PostgreSQL JDBC connections or this cast throws
                        // ClassCastException.
                        CopyManager sourceCopyManager = new CopyManager((BaseConnection) sourceConnection);
                        CopyManager destCopyManager = new CopyManager((BaseConnection) destConnection);

                        LOGGER.log(Level.INFO, "Migrating {0}", tableName); //NO I18N
                        // The writer is closed before the file is reopened for reading, so all
                        // buffered COPY output is flushed to disk first. Both directions use UTF-8
                        // so the bytes read back match the bytes written.
                        try (OutputStreamWriter fWriter = new OutputStreamWriter(Files.newOutputStream(dataFile), StandardCharsets.UTF_8))
                        {
                            // The double quotes keep the table name's case and special characters
                            // exactly as listed.
                            sourceCopyManager.copyOut("COPY \"" + tableName + "\" TO STDOUT;", fWriter);
                        }

                        try (InputStreamReader freader = new InputStreamReader(Files.newInputStream(dataFile), StandardCharsets.UTF_8))
                        {
                            destCopyManager.copyIn("COPY \"" + tableName + "\" FROM STDIN;", freader);
                        }

                        LOGGER.log(Level.INFO, "Migrated {0}", tableName); //NO I18N
                        // The temporary file is deleted on success, and the finally block deletes
                        // it again if an exception left it on disk.
                        DeleteUtil.delete(dataFile);
                        return true;
                    }
                }
                finally
                {
                    if (dataFile.toFile().exists())
                    {
                        DeleteUtil.delete(dataFile);
                    }
                }
            }
        }
    }
}
