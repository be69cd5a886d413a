/* Replacement for the course that the PostgreSQL migration framework's handlers share: timing, both server
   versions, the pre-invoke hook and the new database's DB handler, around the data move of a subclass. */
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.DefaultDataSourcePlugIn;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.postgres.exception.MigrationFailureException;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractMigrationHandler implements MigrationHandler {

    private static final Logger LOGGER = Logger.getLogger(AbstractMigrationHandler.class.getName());

    @Override
    public MigrationResult upgrade(MigrationConfig config) throws Exception {
        MigrationStatus status = MigrationStatus.getStatus();
        status.setStartTime(System.currentTimeMillis());
        String home = config.getServerHome();
        String backupDir = System.getProperty("12.7.mig.bkp.dir");
        if (backupDir == null) {
            throw new MigrationFailureException("System property 12.7.mig.bkp.dir (backup folder under Patch) is not set");
        }
        Properties oldDBProps = dbProps(Paths.get(home, "Patch", backupDir, "conf", "database_params.conf"));
        Properties newDBProps = dbProps(Paths.get(home, "conf", "database_params.conf"));
        status.setOldVersion(serverVersion(oldDBProps));
        status.setNewVersion(config.getNewVersion() != null ? config.getNewVersion() : serverVersion(newDBProps));
        LOGGER.log(Level.INFO, "{0} :: upgrading PostgreSQL {1} ({2}) to {3} ({4})", new Object[]{getClass().getName(),
                status.getOldVersion(), oldDBProps.getProperty("url"), status.getNewVersion(), newDBProps.getProperty("url")});
        preInvokeMigration(config);
        migrate(config, oldDBProps, newDBProps);
        status.setEndTime(System.currentTimeMillis());
        verify(config, oldDBProps, newDBProps);
        DBHandler dbHandler = config.newInstance("db.handler", DBHandler.class);
        if (dbHandler != null) {
            LOGGER.log(Level.INFO, "Invoking DB handler {0}", dbHandler.getClass().getName());
            dbHandler.postHandle(PersistenceInitializer.createDBAdapter(newDBProps), PersistenceInitializer
                    .createDataSourcePlugIn(DefaultDataSourcePlugIn.class.getName(), newDBProps).getDataSource());
        }
        MigrationResult result = new MigrationResult(status);
        LOGGER.log(Level.INFO, "{0}", result);
        return result;
    }

    @Override
    public void preInvokeMigration(MigrationConfig config) throws Exception {
        MigrationStatus.getStatus().setNewDBExtractedLocation(new File(config.getServerHome(), "pgsql"));
    }

    /* Moves the data of the old database into the new one; here nothing. */
    protected void migrate(MigrationConfig config, Properties oldDBProps, Properties newDBProps) throws Exception {
    }

    /* Checks the moved data, after the end time is taken; here nothing. */
    protected void verify(MigrationConfig config, Properties oldDBProps, Properties newDBProps) throws Exception {
    }

    /* The database_params.conf properties, with Server, Port (Integer) and DBName from the url. */
    private static Properties dbProps(Path file) throws Exception {
        Properties props = PersistenceInitializer.getDBProps(file.toString());
        props.putAll(new DBAdapter().splitConnectionURL(props.getProperty("url")));
        return props;
    }

    private static PGVersion serverVersion(Properties props) throws Exception {
        try (Connection conn = DriverManager.getConnection(props.getProperty("url"), props.getProperty("username"), props.getProperty("password"));
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SHOW server_version")) {
            rs.next();
            return new PGVersion(rs.getString(1));
        }
    }
}
