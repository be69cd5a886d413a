/* Replacement for the persistence framework's UpdateManagerUtil: the server home, the product database made ready
   for the install (this module's tables from /conf/pgmigrate-schema.sql), and the server status file. */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class UpdateManagerUtil {

    private static final Logger LOGGER = Logger.getLogger(UpdateManagerUtil.class.getName());
    private static final String SCHEMA = "/conf/pgmigrate-schema.sql";
    private static final int VALID_TIMEOUT_SECONDS = 10;

    private UpdateManagerUtil() {
    }

    public static String getServerDir() {
        return System.getProperty("server.dir");
    }

    /** Checks that the DB parameters can be read and the product database answers. */
    public static void init(Properties props) throws Exception {
        String paramsFile = getServerDir() + File.separator + "conf" + File.separator + "database_params.conf";
        String url = PersistenceInitializer.getDBProps(paramsFile).getProperty("url");
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            if (!connection.isValid(VALID_TIMEOUT_SECONDS)) {
                throw new SQLException("The product database " + url + " does not answer");
            }
        }
        LOGGER.log(Level.INFO, "Product database {0} is reachable", url);
    }

    /** Runs each ;-separated statement of /conf/pgmigrate-schema.sql on the product database, in one transaction. */
    public static void initializeForInstall(Properties props) throws Exception {
        String schema;
        try (InputStream in = UpdateManagerUtil.class.getResourceAsStream(SCHEMA)) {
            if (in == null) {
                throw new FileNotFoundException("Classpath resource " + SCHEMA);
            }
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        schema = schema.replaceAll("(?m)^\\s*--.*$", "");
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             Statement statement = connection.createStatement()) {
            connection.setAutoCommit(false);
            try {
                for (String sql : schema.split(";")) {
                    if (!sql.isBlank()) {
                        LOGGER.log(Level.FINE, "Schema :: {0}", sql.trim());
                        statement.execute(sql);
                    }
                }
                connection.commit();
            } catch (SQLException e) {
                connection.rollback();
                throw e;
            }
        }
        LOGGER.log(Level.INFO, "Schema {0} applied to the product database", SCHEMA);
    }

    /** Stores status=<n> in <server.dir>/conf/server_status.properties (other entries kept). */
    public static void updateStatus(int status) throws Exception {
        File statusFile = new File(getServerDir(), "conf" + File.separator + "server_status.properties");
        Properties props = new Properties();
        if (statusFile.exists()) {
            try (InputStream in = new FileInputStream(statusFile)) {
                props.load(in);
            }
        }
        props.setProperty("status", String.valueOf(status));
        try (OutputStream out = new FileOutputStream(statusFile)) {
            props.store(out, "Server status");
        }
        LOGGER.log(Level.INFO, "Server status updated to {0}", status);
    }
}
