/* Replacement for the persistence framework's PersistenceInitializer: DB parameters and persistence configurations
   read from the server home, the DB adapter and data source they describe, and the stop of the bundled database. */
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.DefaultDataSourcePlugIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PersistenceInitializer {

    private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());

    private static volatile ConfigurationParser configurations;

    private PersistenceInitializer() {
    }

    public static Properties getDBProps(String file) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    /** Reads <server.dir>/conf/Persistence/persistence-configurations.xml. */
    public static void loadPersistenceConfigurations() throws Exception {
        configurations = new ConfigurationParser(new File(UpdateManagerUtil.getServerDir(),
                "conf" + File.separator + "Persistence" + File.separator + "persistence-configurations.xml").getPath());
    }

    /** The value of the named configuration; null when unknown or not loaded yet. */
    public static String getConfigurationValue(String name) {
        ConfigurationParser parser = configurations;
        return parser == null ? null : parser.getConfigurationValue(name);
    }

    /** The properties of the named configuration; empty when it has none or nothing is loaded. */
    public static Properties getConfigurationProps(String name) {
        ConfigurationParser parser = configurations;
        return parser == null ? new Properties() : parser.getConfigurationProps(name);
    }

    public static DBAdapter createDBAdapter(Properties dbProps) throws Exception {
        return new DBAdapter();
    }

    public static DefaultDataSourcePlugIn createDataSourcePlugIn(String className, Properties props) throws Exception {
        return Class.forName(className).asSubclass(DefaultDataSourcePlugIn.class)
                .getConstructor(Properties.class).newInstance(props);
    }

    /** Stops the bundled database (sh bin/stopPgSQL.sh <server.dir>/pgsql) when StartDBServer is true. */
    public static void stopDB() throws Exception {
        loadPersistenceConfigurations();
        if (!Boolean.parseBoolean(getConfigurationValue("StartDBServer"))) {
            LOGGER.log(Level.INFO, "StartDBServer is not true, the database is not stopped");
            return;
        }
        File serverDir = new File(UpdateManagerUtil.getServerDir());
        ProcessBuilder builder = new ProcessBuilder("sh", new File(serverDir, "bin" + File.separator + "stopPgSQL.sh").getPath(),
                new File(serverDir, "pgsql").getPath());
        builder.directory(serverDir).redirectErrorStream(true);
        LOGGER.log(Level.INFO, "Stopping the database :: {0}", builder.command());
        Process process = builder.start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
            for (String line = out.readLine(); line != null; line = out.readLine()) {
                LOGGER.log(Level.INFO, "stopPgSQL :: {0}", line);
            }
        }
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new Exception("stopPgSQL.sh exited with " + exitCode);
        }
    }
}
