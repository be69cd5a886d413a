/* Replacement for the PostgreSQL migration framework's configuration of an upgrade: the install properties
   of the service pack, the server home and the new PostgreSQL version. */
package com.zoho.postgres.migrate;

import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.UpdateManagerUtil;
import com.zoho.postgres.exception.MigrationFailureException;

import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MigrationConfig {

    private static final Logger LOGGER = Logger.getLogger(MigrationConfig.class.getName());

    private final Properties installProps;
    private PGVersion newVersion;

    public MigrationConfig(Properties installProps) {
        this.installProps = installProps;
    }

    public String getServerHome() {
        String home = installProps.getProperty("home");
        return home != null ? home : UpdateManagerUtil.getServerDir();
    }

    /* The handler named by bundled.db.migration.handler for a bundled PostgreSQL, else by installed.db.migration.handler. */
    public MigrationHandler getMigrationHandler() throws Exception {
        ConfigurationParser parser = new ConfigurationParser(
                Paths.get(getServerHome(), "conf", "Persistence", "persistence-configurations.xml").toString());
        boolean bundled = "postgres".equalsIgnoreCase(parser.getConfigurationValue("DBName"))
                && Boolean.parseBoolean(parser.getConfigurationValue("StartDBServer"));
        String property = bundled ? "bundled.db.migration.handler" : "installed.db.migration.handler";
        MigrationHandler handler = newInstance(property, MigrationHandler.class);
        if (handler == null) {
            throw new MigrationFailureException("Install property " + property + " names no migration handler");
        }
        LOGGER.log(Level.INFO, "Bundled PostgreSQL :: {0}, migration handler :: {1}", new Object[]{bundled, handler.getClass().getName()});
        return handler;
    }

    public void setNewVersion(PGVersion version) {
        newVersion = version;
    }

    public PGVersion getNewVersion() {
        return newVersion;
    }

    /* An instance of the class named by the install property, null when the property is not set. */
    public <T> T newInstance(String property, Class<T> type) throws Exception {
        String className = installProps.getProperty(property);
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        return type.cast(Class.forName(className.trim()).getDeclaredConstructor().newInstance());
    }
}
