/*
 * Runs as a patch-installer post-process step around a PostgreSQL migration, through the install
 * and revert hooks of PrePostProcessInterface. install first loads patch, build and persistence
 * settings into fields that every later step reads, so initializeProps must run before anything
 * else. When the base build is older than the major migration release, it records regional probe
 * rows (central server role only), a migration properties file and a PPM details file. It then
 * branches on the database type: nothing for mssql, a version check for remote PostgreSQL, and for
 * bundled PostgreSQL (major migration only) a rewritten init script, skip-table rows, metatable
 * copies and a CStore version entry. It ends by restoring initPgsql.bat from a backup, recording
 * success, and stopping the database in all cases; revert marks the patch as failed and removes
 * the CStore version entries that install added.
 */
package com.calvodex.itom.postgres.migrate;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.opmanager.dbmanager.ITOMPostgresDBAdapter;
import com.adventnet.me.opmanager.operations.server.ppmaudit.PPMAuditUtil;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.calvodex.itom.postgres.migrate.listener.PGMigrateListener;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Results go back to the installer as codes: install returns 1 on success and 9 on any caught
 * failure, while revert always returns 1.
 */
public class PGMigrateStatusProcessor implements PrePostProcessInterface {

    private static final Logger LOGGER = Logger.getLogger(PGMigrateStatusProcessor.class.getName());

    /**
     * These are static, so every instance in the same JVM shares the values set by the most recent
     * initializeProps call; they stay 0 and null until that call runs.
     */
    private static int baseBuildNumber, currentBuildNumber;
    private static File serverHome = null;
    /**
     * context falls back to "BE" when the patch properties lack it; statusMessage is sent as the
     * status text with every progress update, and revert replaces it before its first update.
     */
    private String patchVersion, context, dbName, statusMessage = "Performing PG Migrate Status";
    /**
     * startDBServer false together with dbName "postgres" selects the remote branch in install;
     * isPPMInvokedUsingGUI chooses between dialog and console output and between GUI and console
     * progress.
     */
    private boolean startDBServer, isPPMInvokedUsingGUI, allowDBChanges;

    /**
     * Initializes the patch, build and database details from the given properties.
     *
     * @param properties the properties from patch and patch definition file
     * @throws Exception if the details could not be read
     **/
    private void initializeProps(Properties properties) throws Exception {
        patchVersion = properties.getProperty("patchversion");
        context = properties.getProperty("context", "BE");
        // The previous build is looked up by context and patch version; install compares it with
        // PGMigrateUtil.CURRENT_ITOM_MAJOR_PG_MIGRATE_RELEASE_VERSION to decide whether the
        // major-migration audit steps run.
        baseBuildNumber = PostInvocationUtil.getInstance().getPreviousBuildNumber(context, patchVersion);
        currentBuildNumber = PostInvocationUtil.getInstance().getCurrentBuildNumber();
        serverHome = new File(UpdateManagerUtil.getServerDir());
        // Resolves to <serverHome>/conf/Persistence/persistence-configurations.xml; DBName and
        // StartDBServer are the only values read from it.
        Path confFilePath = Paths.get(serverHome.getPath(), "conf", "Persistence", "persistence-configurations.xml");
        ConfigurationParser cp = new ConfigurationParser(confFilePath.toString());
        dbName = cp.getConfigurationValue("DBName");
        // parseBoolean yields false for null or for anything other than "true" in any case, so a
        // missing StartDBServer entry with DBName "postgres" takes the remote branch.
        startDBServer = Boolean.parseBoolean(cp.getConfigurationValue("StartDBServer"));
        // Boolean.valueOf treats only "true" (any case) as GUI mode; a missing "mode" property
        // means console mode.
        isPPMInvokedUsingGUI = Boolean.valueOf(properties.getProperty("mode"));
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.initializeProps() :: baseBuildNumber :: {0}, currentBuildNumber :: {1}, serverHome :: {2}, dbName :: {3}, startDBServer :: {4}, isPPMInvokedUsingGUI :: {5}", new Object[]{baseBuildNumber, currentBuildNumber, serverHome.getAbsolutePath(), dbName, startDBServer, isPPMInvokedUsingGUI});
    }

    /**
     * Performs the PG migrate status processing during install and stops the database at the end.
     *
     * @param properties the properties from patch and patch definition file
     * @return 1 if processed successfully 9 in case of error
     * @see com.adventnet.tools.update.PrePostProcessInterface#install(java.util.Properties)
     */
    @Override
    public int install(Properties properties) {
        OpmPostInvocationUtil.writeToCSV("PGMigrateStatusProcessor.install() :: Started.");
        // The initial 0 never reaches the caller for an Exception: the body sets 1 on success, and
        // the catch block or a failed DB stop sets 9.
        int returnVal = 0;
        try {
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Entered");
            // Every showStatus call in this class passes false for the progress flag, so only the
            // message changes and the percentage stays where the installer left it.
            showStatus(true, false, "Preparing...");
            // Must run first, because the build comparison, file paths and database branch below
            // all read the fields it fills.
            initializeProps(properties);

            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Initializing properties"); // No I18N
            showStatus(true, false, "Initializing Database"); // No I18N

            // Both initialization calls come before any database access in this method; the
            // finally block later calls PersistenceInitializer.stopDB() for whatever they started.
            UpdateManagerUtil.init(properties);
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Initializing mickey"); // No I18N
            UpdateManagerUtil.initializeForInstall(properties);
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Initializing mickey completed"); // No I18N

            // Boolean.getBoolean reads a JVM system property, not the patch properties, and is
            // true only when that property equals "true" ignoring case.
            allowDBChanges = Boolean.getBoolean("allowDBChangesForPGMigrate");
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: allowDBChanges :: {0}", allowDBChanges);
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: serverRoleForPGMigrate :: {0}", System.getProperty("serverRoleForPGMigrate"));
            // For example, a base build below the release constant runs the audit steps, while a
            // base build equal to or above it skips straight to the DB-specific changes.
            if (baseBuildNumber < PGMigrateUtil.CURRENT_ITOM_MAJOR_PG_MIGRATE_RELEASE_VERSION) {
                showStatus(true, false, "Auditing PG Migrate details"); // No I18N
                // Because of the short-circuit, the role is parsed only when allowDBChanges is
                // true; a missing or non-numeric serverRoleForPGMigrate then makes parseInt throw,
                // and install returns 9.
                if(allowDBChanges && Integer.parseInt(System.getProperty("serverRoleForPGMigrate")) == 1) {
                    LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Going to insert probe details in PostgresMigrationRegionalStatus for Central Server Case");
                    // For Central we need to insert all probe details in PostgresMigrationRegionalStatus
                    updatePostgresMigrationRegionalStatus();
                }
                // Both calls build paths from the 12.7.mig.bkp.dir system property, and
                // storePPMDetails measures total time up to this point, so it runs last.
                storeMigrationProps(); // auditing PG 12.7 migrate props
                storePPMDetails(); // storing the PPM details to store as a file for ME Track.
            } else {
                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Current is not major migration, hence not going to process major changes"); // No I18N
            }
         

            showStatus(true, false, "Performing DB specific changes"); // No I18N
            // The branches are checked in order: "mssql" does nothing, "postgres" with
            // StartDBServer false is treated as remote, and every other case, including "postgres"
            // with StartDBServer true, falls to the bundled branch.
            if (dbName.equalsIgnoreCase("mssql")) {
                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: MSSQL database, hence skipping other DB type changes"); // No I18N
            } else if (dbName.equalsIgnoreCase("postgres") && startDBServer == false) {	//remote PG
                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Remote PG changes starts"); // No I18N
                doRemotePGChanges();
                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Remote PG changes ends"); // No I18N
            } else { // bundled PG
                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Bundled PG changes starts"); // No I18N
                doBundledPGChanges(properties);
                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Bundled PG changes ends"); // No I18N
            }
            // Restoring initPgsql.bat from its backup, if the backup exists.
            revokeInitPgsqltmpChanges();
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Going to update server status as migration completed"); // No I18N
            UpdateManagerUtil.updateStatus(7); // updating server status as migration completed
            // SUCCESS is recorded only when every earlier step returned normally; any exception
            // skips it and goes to the catch block.
            PPMAuditUtil.getInstance().updatePatchEntry("SUCCESS");
            returnVal = 1;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.install() :: Exception occurred while trying to install ", e); // No I18N
            returnVal = 9;
        } finally {
            try {
                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: Going to stop DB"); // No I18N
                showStatus(true, false, "Stopping Database");
                PersistenceInitializer.stopDB();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.install() :: Exception occurred while trying to stop DB ", e); // No I18N
                returnVal = 9;
            }
        }
        OpmPostInvocationUtil.writeToCSV("PGMigrateStatusProcessor.install() :: Completed.");
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.install() :: returnVal :: {0}", returnVal); // No I18N
        return returnVal;
    }

    /**
     * Updating table PostgresMigrationRegionalStatus with PROBEID and PROBENAME.
     **/
    private void updatePostgresMigrationRegionalStatus() throws SQLException {
        // Called only for the central server role; it copies the region list into
        // PostgresMigrationRegionalStatus with a single INSERT ... SELECT.
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.updatePostgresMigrationRegionalStatus() :: Entered to update PostgresMigrationRegionalStatus");
        PreparedStatement stmt = null;
        try(Connection connection = RelationalAPI.getInstance().getConnection();) { // No I18N
            // Inserts one row for each ManagedObject of TYPE 'Region' whose NAME matches a
            // RegionalServerInfo NAME, storing MOID as PROBEID and NAME as PROBENAME.
            String query = "INSERT INTO PostgresMigrationRegionalStatus(PROBEID, PROBENAME) (SELECT MO.MOID, MO.NAME FROM RegionalServerInfo RSI INNER JOIN ManagedObject MO ON RSI.NAME=MO.NAME AND MO.TYPE='Region')"; // No I18N
            stmt = connection.prepareStatement(query);
            int rows = stmt.executeUpdate();
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.updatePostgresMigrationRegionalStatus() :: PostgresMigrationRegionalStatus affected rows :: {0}", rows);
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.updatePostgresMigrationRegionalStatus() :: Exception occurred while trying to update PostgresMigrationRegionalStatus ", e);
            // The exception is rethrown after logging, so install stops before the properties
            // files are written and returns 9.
            throw e;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while Closing statement ", e);
            }
        }
    }

    /**
     * Performing Remote PG specific changes.
     **/
    private void doRemotePGChanges() {
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doRemotePGChanges() :: Clearing isRemotePgSQL status to get the actually expected PG version");
        // clearProperty returns the previous value, or null if none was set; the finally block
        // uses it to restore the property.
        String oldStatus = System.clearProperty("isRemotePgSQL");
        try (Connection connection = RelationalAPI.getInstance().getConnection();) {
            DatabaseMetaData dbm = connection.getMetaData();
            boolean isCompatiblePGVersion = ITOMPostgresDBAdapter.isCompatiblePGVersion(dbm); // compares the expected PG version (with isRemotePgSQL cleared above) with the actual PG version in db
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doRemotePGChanges() :: expectedPGVersion :: {0}", isCompatiblePGVersion); // No I18N

            // An incompatible version only produces a warning; install continues and can still
            // report success.
            if (!isCompatiblePGVersion) {
                String errorMessage = "Please migrate the Remote PostgreSQL version from version " + dbm.getDatabaseProductVersion() + " to version " + ITOMPostgresDBAdapter.getExpectedPGVersion() + " or above, before starting the product.";
                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doRemotePGChanges() :: errorMessage :: {0}", errorMessage); // No I18N
                messageDisplayer(errorMessage, "Warning", JOptionPane.WARNING_MESSAGE); // No I18N
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.doRemotePGChanges() :: Exception occurred while trying to check Remote PostgreSQL compatibility ", e); // No I18N
        } finally {
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doRemotePGChanges() :: Restoring isRemotePgSQL status with previous value {0} or default value as true", oldStatus); // No I18N
            // The property is restored even after an exception; for example, a previous value of
            // "false" is put back as "false", while no previous value becomes "true".
            System.setProperty("isRemotePgSQL", oldStatus != null ? oldStatus : "true");
        }
        // The delete is outside the try block, so it runs after the property has been restored,
        // whatever the compatibility result; its status is only logged.
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doRemotePGChanges() :: Going to delete remote_pgsql_migration.properties on exist, status :: {0}", FileUtils.deleteFile(serverHome.getAbsolutePath() + File.separator + "conf" + File.separator + "remote_pgsql_migration.properties")); // No I18N
    }

    /**
     * Performing PG Bundled specific changes.
     **/
    private void doBundledPGChanges(Properties properties) throws SQLException, DataAccessException {
        // Without the pg.migrate.major system property set to "true", none of the bundled steps
        // run, including the CStore version update at the end.
        if (!Boolean.getBoolean("pg.migrate.major")) {
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doBundledPGChanges() :: Returning as the current bundled PG migration is not to major PG version");
            return;
        }

        // Script and binary copy errors are caught inside copyInitPGSQLScript, so this step never
        // stops the bundled changes.
        copyInitPGSQLScript(properties);
        boolean isAPMInstalled = CommonUtil.isAppManagerInstalled();
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doBundledPGChanges() :: isAPMInstalled :: {0}", isAPMInstalled);
        if (isAPMInstalled) {
            // If APM is installed, the APM migration status is updated as 2.
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doBundledPGChanges() :: Going to update APM migration status");
            // Runs only when the app manager addon is installed, passing status 2 and a null
            // second argument.
            PGMigrateUtil.getInstance().updateAPMPGMigrateStatusInDB(2, null);
        }

        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doBundledPGChanges() :: dump.db :: {0}", Boolean.getBoolean("dump.db"));
        // When dump.db is true, no skip-table rows or metatable copies are made; only the CStore
        // check below still runs.
        if (Boolean.getBoolean("dump.db")) {
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doBundledPGChanges() :: Not going to perform PG Migration Listener changes as DB to DB dump processed");
        } else {
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doBundledPGChanges() :: Going to perform PG Migration Listener changes as table to table migration done");
            // One connection and one statement are shared by every listener's queries in
            // persistSkipTablesInDB.
            try (Connection connection = RelationalAPI.getInstance().getConnection();) {
                try (Statement stmt = connection.createStatement();) {
                    LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doBundledPGChanges() :: Going to persist skip tables in database");
                    showStatus(true, false, "Auditing Historical Tables"); // No I18N
                    persistSkipTablesInDB(connection, stmt);
                    LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doBundledPGChanges() :: Skip tables list added in database successfully");
                }
            } catch (SQLException e) {
                LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.doBundledPGChanges() :: Exception occurred while trying to add skip tables list ", e);
                // Rethrown after logging, so install returns 9 and the CStore version update is
                // skipped.
                throw e;
            }

            // The message is only logged and is never shown to the user.
            String infoMessage = "Database migration successful. PostgreSQL archive data migration will be completed in the background after the product starts.";
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.doBundledPGChanges() :: infoMessage :: {0}", infoMessage); // No I18N
        }
        checkAndHandleCStoreVersionUpdate();
    }

    /**
     * For each listener in the list order, it records its skip tables, snapshots each of its
     * metatables, then calls removeMetaTableEntries; the copies are therefore made before that
     * removal runs. A rethrown SQL error stops the remaining listeners.
     */
    private void persistSkipTablesInDB(Connection connection, Statement stmt) throws SQLException, DataAccessException {
        List<PGMigrateListener> pgMigrateListenerList = PGMigrateUtil.getInstance().getPGMigrateListenerList();
        for (PGMigrateListener listener : pgMigrateListenerList) {
            String moduleName = listener.getModuleName();

            Map<String, List> tableDetails = listener.getTableDetails(connection);

            // The map's keys are the metatable names, copied into an array so the overload below
            // can walk them alongside the map.
            String metaTables[] = tableDetails.keySet().toArray(new String[0]);
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.persistSkipTablesInDB() :: Going to skip the tables [ {0} ] for module [ {1} ]", new Object[]{tableDetails, moduleName}); // No I18N
            persistSkipTablesInDB(tableDetails, metaTables, moduleName);

            // Doing migration for metatables
            String[] metaTableNames = listener.getMetaTableName();
            for (String table : metaTableNames) {
                // For each table T the four statements drop T_<previous release>, drop any
                // existing T_<current release> so a rerun can rebuild it, create T_<current
                // release> with T's columns, defaults, constraints and indexes, and copy all of
                // T's rows into it.
                String metaTableMigrationQueries[] = { // No I18N
                    "DROP TABLE IF EXISTS " + table + "_" + PGMigrateUtil.PREVIOUS_ITOM_MAJOR_PG_MIGRATE_RELEASE_VERSION, // No I18N
                    "DROP TABLE IF EXISTS " + table + "_" + PGMigrateUtil.CURRENT_ITOM_MAJOR_PG_MIGRATE_RELEASE_VERSION, // No I18N
                    "CREATE TABLE " + table + "_" + PGMigrateUtil.CURRENT_ITOM_MAJOR_PG_MIGRATE_RELEASE_VERSION + " (like " + table + " INCLUDING DEFAULTS INCLUDING CONSTRAINTS INCLUDING INDEXES)", // No I18N
                    "INSERT INTO " + table + "_" + PGMigrateUtil.CURRENT_ITOM_MAJOR_PG_MIGRATE_RELEASE_VERSION + " SELECT * FROM " + table,
                };

                for (String qry : metaTableMigrationQueries) {
                    LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.persistSkipTablesInDB() :: Going to execute query :: {0}", qry);
                    try {
                        stmt.execute(qry);
                    } catch (SQLException e) {
                        LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.persistSkipTablesInDB() :: Exception occurred while trying to execute query ", e);
                        // 42P01 is PostgreSQL's undefined_table state; it is tolerated, so for a
                        // missing T the CREATE and INSERT each log and continue, while any other
                        // SQL error is rethrown.
                        if (!"42P01".equals(e.getSQLState())) { // undefined table: the metatable of a module that is not installed
                            throw e;
                        }
                    }
                }
            }
            // Removing metatable entries of the module
            listener.removeMetaTableEntries(connection);
        }
    }

    /**
     * Builds one Row per listed table, with the table name, module name and owning metatable key,
     * collects them in a single DataObject and persists them with one DataAccess.add call.
     */
    private void persistSkipTablesInDB(Map<String, List> tableDetails, String[] metaTables, String moduleName) throws DataAccessException {
        try {
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.persistSkipTablesInDB() :: Going to persist skip tables list in database"); // No I18N
            DataObject obj = DataAccess.constructDataObject();
            for (String key : metaTables) {
                List tableList = tableDetails.get(key);
                Iterator iterator = tableList.iterator();
                while (iterator.hasNext()) {
                    Row r = new Row("PostgresMigrationStatus"); // No I18N
                    r.set("TABLENAME", iterator.next()); // No I18N
                    r.set("MODULENAME", moduleName); // No I18N
                    r.set("METATABLE", key); // No I18N
                    obj.addRow(r);
                }
            }
            // All rows for the module are added by this one call; a DataAccessException is logged
            // and rethrown to the caller.
            DataAccess.add(obj);
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.persistSkipTablesInDB() :: Persisting skip tables list in database done successfully.");
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.persistSkipTablesInDB() :: Exception occurred while trying to persist skip tables list in database ", e);
            throw e;
        }
    }

    /**
     * Loads conf/pgmigrate_127.properties through PGMigrateUtil, overlays the current run's values
     * on whatever it already holds, and writes it back to the same file.
     */
    private void storeMigrationProps() {
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.storeMigrationProps() :: Going to store migration properties"); // No I18N

        Properties pgMigrateProps;
        File pgMigratePropsFile = Paths.get(serverHome.getPath(), "conf", "pgmigrate_127.properties").toFile();
        pgMigrateProps = PGMigrateUtil.getInstance().loadFile(pgMigratePropsFile);
        // Properties rejects null values with a NullPointerException, so a missing
        // 12.7.mig.bkp.dir system property or a null patch version makes install return 9.
        pgMigrateProps.setProperty("12.7.mig.bkp.dir", System.getProperty("12.7.mig.bkp.dir")); // storing backup dir
        pgMigrateProps.setProperty("patchversion", patchVersion);
        pgMigrateProps.setProperty("context", context);
        // Boolean system properties are stored as the strings "true" or "false"; an unset property
        // is stored as "false".
        pgMigrateProps.setProperty("dump.db", String.valueOf(Boolean.getBoolean("dump.db")));
        pgMigrateProps.setProperty("ignore.chcp", String.valueOf(Boolean.getBoolean("ignore.chcp")));
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.storeMigrationProps() :: pgMigrateProps :: {0}", pgMigrateProps);
        // The header text passed to storeProps is "12.7 PG Migrate status" followed by the default
        // lines below.
        PGMigrateUtil.getInstance().storeProps(pgMigrateProps, pgMigratePropsFile, "12.7 PG Migrate status" + getDefaultPropsValues());
    }
    
    private String getDefaultPropsValues() {
        // Begins with a CRLF so the default keys follow the header on lines of their own; each one
        // is already prefixed with '#', so none of them is an active setting.
        String defaultCommentedPropsStr =  "\r\n" +
        		"#threadpool.count=8\r\n" + 
        		"#initial.delay=600\r\n" + 
        		"#schedule.delay=0\r\n" + 
        		"#pbRetryCount=10\r\n" + 
        		"#oldpg.port.check.count=20\r\n" + 
        		"#parenttable.status.check.interval=30";
        return defaultCommentedPropsStr;
    }
    
    private void storePPMDetails() {
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.storePPMDetails() :: Going to store PPM data / details for ME Track"); // No I18N
        // Resolves to <serverHome>/Patch/<12.7.mig.bkp.dir>/ppmdetails_127.properties; Paths.get
        // throws if the backup-dir property is missing.
        File ppmDetails = Paths.get(serverHome.getPath(), "Patch", System.getProperty("12.7.mig.bkp.dir"), "ppmdetails_127.properties").toFile();
        Properties ppmProps = new Properties();
        ppmProps.setProperty("basebuildnumber", String.valueOf(baseBuildNumber));
        ppmProps.setProperty("ppmbuildnumber", String.valueOf(currentBuildNumber));
        ppmProps.setProperty("mode", String.valueOf(isPPMInvokedUsingGUI));
        ppmProps.setProperty("context", context);
        ppmProps.setProperty("dbname", dbName);
        ppmProps.setProperty("startdbserver", String.valueOf(startDBServer));
        // Measurements that were never published as system properties are recorded as "N/A".
        ppmProps.setProperty("dbanalyzertotaltime", System.getProperty("metrack_dbanalyzertotaltime", "N/A"));
        ppmProps.setProperty("oldpgdatafolsize", System.getProperty("metrack_oldpgdatafolsize", "N/A"));
        // If metrack_ppmstarttime is unset, the default is the current time and the difference is
        // about 0; a non-numeric value makes parseLong throw and install return 9.
        long diffTime = System.currentTimeMillis() - Long.parseLong(System.getProperty("metrack_ppmstarttime", String.valueOf(System.currentTimeMillis())));
        // Whole minutes plus the remaining seconds, for example 125000 ms becomes "2 min 5 sec".
        String diffTimeStr = TimeUnit.MILLISECONDS.toMinutes(diffTime) + " min " + (TimeUnit.MILLISECONDS.toSeconds(diffTime) % 60) + " sec"; // No I18N
        ppmProps.setProperty("ppmtotaltime", diffTimeStr);

        // These version, table-count and dump-time entries are written only for a major PostgreSQL
        // migration.
        if (Boolean.getBoolean("pg.migrate.major")) {
            ppmProps.setProperty("dbtodbdump", String.valueOf(Boolean.getBoolean("dump.db")));
            ppmProps.setProperty("oldpgversion", System.getProperty("metrack_oldpgversion", "N/A"));
            ppmProps.setProperty("newpgversion", System.getProperty("metrack_newpgversion", "N/A"));
            ppmProps.setProperty("tablesmigrated", System.getProperty("metrack_tablesmigrated", "N/A"));
            ppmProps.setProperty("tablesskipped", System.getProperty("metrack_tablesskipped", "N/A"));
            ppmProps.setProperty("ppmpgdumptime", System.getProperty("metrack_ppmpgdumptime", "N/A"));
        }
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.storePPMDetails() :: ppmProps :: {0}", ppmProps);
        PGMigrateUtil.getInstance().storeProps(ppmProps, ppmDetails, "12.7 PPM details");
    }

    /**
     * Method used to print a message to the user using JOptionPane (incase installed using GUI mode) and in console (in case installed using console mode)
     *
     * @param warningMssge the message to be showed.
     * @param title the title for dialog
     * @param jOptionPane the message type from JOptionPane
     */
    private void messageDisplayer(String warningMssge, String title, int jOptionPane) {
        // A null parent component makes the dialog use a default frame; it blocks until the user
        // closes it.
        if (isPPMInvokedUsingGUI) {
            JOptionPane.showMessageDialog(null, warningMssge, title, jOptionPane);
        } else {
            ConsoleOut.println(warningMssge);
        }
    }

    /**
     * Used for displaying the progress status.
     *
     * @param isInstall true is in install mode
     * @param changeProgressBarStatus add one to the current progress bar status
     * @param msg to be set in the status bar
     */
    private void showStatus(boolean isInstall, boolean changeProgressBarStatus, String msg) {
        // The current percentage is read from the installer, so this method holds no progress
        // state of its own and only adds 1 when asked.
        int newProgressBarStatus = getCurrentCompletedPercentage();
        newProgressBarStatus = newProgressBarStatus + (changeProgressBarStatus ? 1 : 0);
        showProgressMessage(isInstall, newProgressBarStatus, msg, statusMessage);
    }

    /**
     * Updates the install/revert progress.
     *
     * @param isInstall install or revert
     * @param percent the progress percentage
     * @param message message to show
     * @param status status to show
     */
    private void showProgressMessage(boolean isInstall, int percent, String message, String status) {
        // In GUI mode the install flag chooses the install or revert progress view; in console
        // mode both go through updateProgress.
        if (isPPMInvokedUsingGUI) {
            if (isInstall) {
                com.adventnet.tools.update.UpdateManagerUtil.updateInstallUIProgress(percent, message, status);
            } else {
                com.adventnet.tools.update.UpdateManagerUtil.updateRevertUIProgress(percent, message, status);
            }
        } else {
            com.adventnet.tools.update.UpdateManagerUtil.updateProgress(percent, message, status);
        }
    }

    private int getCurrentCompletedPercentage() {
        return com.adventnet.tools.update.UpdateManagerUtil.getCurrentCompletedPercentage();
    }

    private void copyInitPGSQLScript(Properties properties) {
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: Going to copy initPgsql script for historical migration"); // No I18N
        // The script extension follows the OS: "bat" on Windows and "sh" elsewhere.
        String scriptExt = OSCheckUtil.isWindows() ? "bat" : "sh"; // No I18N
        File sourceScriptFile = new File(serverHome.getPath() + File.separator + "bin" + File.separator + "initPgsql." + scriptExt);
        // The rewritten copy is placed under <serverHome>/Patch/<12.7.mig.bkp.dir>/bin, next to
        // the migration backup.
        File destScriptFile = new File(serverHome.getPath() + File.separator + "Patch" + File.separator + System.getProperty("12.7.mig.bkp.dir") + File.separator + "bin" + File.separator + "initPgsql." + scriptExt);
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: sourceScriptFile :: {0}", sourceScriptFile.getAbsolutePath());
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: destScriptFile :: {0}", destScriptFile.getAbsolutePath());
        // Both files are opened before the exists check, so FileWriter creates or truncates the
        // destination first, and a missing source makes FileReader throw; the catch block logs it
        // and the timezone copy still runs.
        try (BufferedReader br = new BufferedReader(new FileReader(sourceScriptFile));
                BufferedWriter bw = new BufferedWriter(new FileWriter(destScriptFile));) {
            if (sourceScriptFile.exists()) {
                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: Going to make changes");
                String ln;
                while ((ln = br.readLine()) != null) {
                    // Any line containing "setcommonenv", in any case, is left out of the copy.
                    if(ln.toLowerCase().contains("setcommonenv")) {
                        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: skipped writing setcommonenv line.");
                        continue;
                    }
                    // replaceAll treats "DB_HOME" as a regex, which matches literally here; for
                    // example "set DB_HOME=x" becomes "set DB_HOME_OLD=x", and any "DB_HOME_OLD"
                    // already present becomes "DB_HOME_OLD_OLD".
                    bw.write(ln.replaceAll("DB_HOME", "DB_HOME_OLD"));
                    bw.newLine();
                }
                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: successfully updated the new file path {0}", destScriptFile.getAbsolutePath());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: Exception occurred while trying to copy initPgsql script ", e); // No I18N
        }
        String timezoneFile = OSCheckUtil.isWindows() ? "gettimezone.exe" : "gettimezone"; // No I18N
        File sourceTimezoneFile = new File(serverHome.getPath() + File.separator + "tools" + File.separator + "postgres" + File.separator + "bin" + File.separator + timezoneFile);
        // This destination is built from the patch properties home, patchversion and context
        // rather than from serverHome:
        // <home>/Patch/<patchversion>/<context>/PostInstall/pg_migrate/pgsql_old/bin.
        File destTimezoneFile = new File(properties.getProperty("home") + File.separator + "Patch" + File.separator + properties.getProperty("patchversion") + File.separator + properties.getProperty("context") + File.separator + "PostInstall" + File.separator + "pg_migrate" + File.separator + "pgsql_old" + File.separator + "bin" + File.separator + timezoneFile);
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: sourceTimezoneFile :: {0}", sourceTimezoneFile.getAbsolutePath());
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: destTimezoneFile :: {0}", destTimezoneFile.getAbsolutePath());
        try {
            if (sourceTimezoneFile.exists()) {
                LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: Copying files from {0} to {1}", new Object[]{sourceTimezoneFile.getAbsolutePath(), destTimezoneFile.getAbsolutePath()});
                // REPLACE_EXISTING overwrites any earlier copy; a missing destination folder
                // raises an exception that the catch block only logs.
                Files.copy(sourceTimezoneFile.toPath(), destTimezoneFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: {0} does not exists", sourceTimezoneFile.getAbsolutePath());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PGMigrateStatusProcessor.copyInitPGSQLScript() :: Exception occurred while trying to copy gettimezone binary ", e); // No I18N
        }
    }

    @Override
    public String getErrorMsg() {
        return "Error Occurred...";
    }

    @Override
    public Object[] getFilesToModify() {
        // Returns null, so no files are listed for modification, and the next method declines any
        // file backup.
        return null;
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return false;
    }

    /**
     * Marks the patch entry as failed and reverts the CStore version details.
     *
     * @param properties the properties from patch and patch definition file
     * @return 1
     * @see com.adventnet.tools.update.PrePostProcessInterface#revert(java.util.Properties)
     */
    @Override
    public int revert(Properties properties) {
        OpmPostInvocationUtil.writeToCSV("PGMigrateStatusProcessor.revert() :: Started.");
        LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.revert() :: Entered into revert");
        try {
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.revert() :: Going to updated Failure status in InstalledPatchDetails.");
            // The exception is logged at INFO and swallowed, so revert still updates progress and
            // reverts CStore even when the audit update fails.
            PPMAuditUtil.getInstance().updatePatchEntry("FAILURE");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "PGMigrateStatusProcessor.revert() :: Exception while updating Failure status in InstalledPatchDetails.", e);
        }
        // Set before showStatus so the revert progress view shows the revert status text.
        statusMessage = "Reverting PG Migrate Status";
        showStatus(false, false, "Reverting...");
        OpmPostInvocationUtil.writeToCSV("PGMigrateStatusProcessor.revert() :: Completed.");
        // Runs after the "Completed" CSV line is written; revert returns 1 whatever this step
        // does.
        checkAndHandleCStoreVersionRevert();
        return 1;
    }
    
    /**
     * The same value is written by install and matched by revert, so the XML entries added by
     * install are the ones revert removes.
     */
    private String highperfVersionFor127000 = "50140";
    
    /**
     * Updates the CStore version in System_Properties table and HighperfVersions.xml
     */
    private void checkAndHandleCStoreVersionUpdate() {
        // Read from a JVM system property, so the check is false unless that property equals
        // "true".
        boolean isCStoreInstalledInOldPgsql = Boolean.getBoolean("isCStoreInstalledInOldPgsql");
        if(!isCStoreInstalledInOldPgsql) {
            LOGGER.log( Level.INFO,"checkAndHandleCStoreVersionUpdate : CStore addon is not installed, hence returning");
            return;
        }
       
        LOGGER.log(Level.INFO, "Going to update CStore version");
        // The table update and the XML update each catch their own exceptions, so a failure in one
        // does not prevent the other.
        updateHighPerfVersionInSysPropTable(highperfVersionFor127000);
        updateCStoreVersionInHighPerfXML(highperfVersionFor127000);
    }

    private void updateHighPerfVersionInSysPropTable(String highPerfVer) {
        
        LOGGER.log(Level.INFO, "Going to update HighPerfVersion as {0} in System_Properties table",highPerfVer);
        // Updates only the row with CATEGORY 'Application' and PARAMETER 'HighPerfVersion'; if
        // that row does not exist, nothing is changed and nothing is added.
        String query = "UPDATE System_Properties set PARAMVALUE='"+highPerfVer+
            "' where CATEGORY='Application' and PARAMETER='HighPerfVersion'";

        try (Connection conn = RelationalAPI.getInstance().getConnection();) {
            LOGGER.log(Level.INFO, "Executing : {0}",query);
            try (PreparedStatement stmt = conn.prepareStatement(query);) {
                stmt.execute();
            } catch (Exception e) {
                // Both catch blocks only log, so a failed update never changes the install result.
                LOGGER.log(Level.SEVERE, "Exception1 occurred addHighPerfVersion() : ", e);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception2 occurred in addHighPerfVersion() : ", e);
        }
    }
    
    private void updateCStoreVersionInHighPerfXML(String highPerfVer) {
        try {
            // The date pattern gives two-digit day, short month name, four-digit year and 12-hour
            // time with an AM/PM marker, in the default locale.
            SimpleDateFormat sf = new SimpleDateFormat("dd MMM yyyy hh:mm:ss aaa");
            String installedDate = sf.format(new Date());
            // The path comes from the server.home system property, not from the serverHome field
            // used elsewhere in this class.
            String xmlFilePath = System.getProperty("server.home") + File.separator + "conf" + File.separator +
                "netflow" + File.separator + "HighperfVersions.xml";
            LOGGER.log(Level.INFO, "updateCStoreVersionInHighPerfXML - Going to update HighPerf_version in {0} : ",
                xmlFilePath);
            Document document = XmlUtil.parseXML(xmlFilePath);
            Element rootElement = document.getDocumentElement();
            // A new Version element is appended on every run, so repeated installs leave one entry
            // per run.
            Element version = document.createElement("Version");
            version.setAttribute("Build_version",
                String.valueOf(PostInvocationUtil.getInstance().getCurrentBuildNumber()));
            version.setAttribute("HighPerf_version",highPerfVer);
            version.setAttribute("Installed_date",installedDate);
            rootElement.appendChild(version);
            updateXml(xmlFilePath,document);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in updateCStoreVersionInHighPerfXML() : ",e);
        }
    }
    
    private void removeCStoreVersionInHighPerfXML(String highPerfVer) {
        try {
            String xmlFilePath = System.getProperty("server.home") + File.separator + "conf" + File.separator +
                "netflow" + File.separator + "HighperfVersions.xml";
            LOGGER.log(Level.INFO, "removeCStoreVersionInHighPerfXML - Going to remove HighPerf_version in {0} : ",
                xmlFilePath);
            Document document = XmlUtil.parseXML(xmlFilePath);
            // getElementsByTagName searches the whole document, so Version elements at any depth
            // are checked, not only children of the root.
            NodeList nodes = document.getElementsByTagName("Version");
            // iterating backwards as the node list is live and shrinks on removal
            for(int i=nodes.getLength()-1;i>=0;i--) {
                Element element = (Element) nodes.item(i);
                String attrValue = element.getAttribute("HighPerf_version");
                // Matching is by exact string; getAttribute returns an empty string when the
                // attribute is absent, so such elements are kept.
                if(attrValue.equals(highPerfVer)) {
                    Node parent = element.getParentNode();
                    parent.removeChild(element);
                }
            }
            // The file is rewritten even when no element matched.
            updateXml(xmlFilePath, document);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in removeCStoreVersionInHighPerfXML() : ",e);
        }
    }

    /**
     * Serializes the whole DOM with indentation over the existing file; a TransformerException
     * goes to the caller's catch block, which only logs it.
     */
    private void updateXml(String xmlFilePath,Document document) throws TransformerException {
        
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource domSource = new DOMSource(document);
        StreamResult streamResult = new StreamResult(new File(xmlFilePath));
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");

        // Write to xml
        transformer.transform(domSource, streamResult);
    }
    
    /**
     * The revert path removes only the XML entries; it does not touch the HighPerfVersion value
     * stored in System_Properties.
     */
    private void checkAndHandleCStoreVersionRevert() {
        boolean isCStoreInstalledInOldPgsql = Boolean.getBoolean("isCStoreInstalledInOldPgsql");
        if(!isCStoreInstalledInOldPgsql) {
            LOGGER.log( Level.INFO,"checkAndHandleCStoreVersionRevert : CStore addon is not installed, hence returning");
            return;
        }
       
        LOGGER.log(Level.INFO, "Going to revert CStore version");
        removeCStoreVersionInHighPerfXML(highperfVersionFor127000);
    }

    private void revokeInitPgsqltmpChanges() {
        // Both paths use the .bat names on every OS, so the restore only takes effect where that
        // backup file exists.
        String newInitPgsqlPath = serverHome.getPath() + File.separator + "bin" + File.separator + "initPgsql.bat";
        String oldInitPgsqlPath = serverHome.getPath() + File.separator + "bin" + File.separator + "initPgsql_tmp_per_bkp.bat";
        boolean isInitBkpExists = new File(oldInitPgsqlPath).exists();
        LOGGER.log(Level.INFO, "revokeInitPgsqltmpChanges() :: isInitBkpExists :: {0}", isInitBkpExists);

        if (isInitBkpExists) {
            try {
                LOGGER.log(Level.INFO, "revokeInitPgsqltmpChanges() :: Going revoke the pgsql\\tmp folder permission changes in initPgsql.bat");
                // The backup replaces initPgsql.bat and no longer exists under its own name
                // afterward, so a second call finds no backup and does nothing.
                Files.move(Paths.get(oldInitPgsqlPath), Paths.get(newInitPgsqlPath), StandardCopyOption.REPLACE_EXISTING);
                LOGGER.log(Level.INFO, "revokeInitPgsqltmpChanges() :: Successfully revoked the pgsql\\tmp folder permission changes in initPgsql.bat");
            } catch (Exception e) {
                // The failure is logged without rethrowing, so install still records success after
                // this step.
                LOGGER.log(Level.SEVERE, "revokeInitPgsqltmpChanges() :: Exception occurred while revoking the pgsql\\tmp folder permission changes in initPgsql.bat", e);
            }
        } else {
            LOGGER.log(Level.INFO, "revokeInitPgsqltmpChanges() :: Not going revoke the pgsql\\tmp folder permission changes in initPgsql.bat since isInitBkpExists is false");
        }
    }
}
