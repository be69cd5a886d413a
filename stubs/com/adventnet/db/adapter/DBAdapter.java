/* Replacement for the persistence framework's DBAdapter (PostgreSQL): splits a JDBC url into its parts and holds
   the PostgreSQL initializer. */
package com.adventnet.db.adapter;

import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;

import java.net.URI;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAdapter {

    private static final Logger LOGGER = Logger.getLogger(DBAdapter.class.getName());
    private static final int DEFAULT_PORT = 5432;

    private final DefaultPostgresDBInitializer dbInitializer = new DefaultPostgresDBInitializer();

    public void initialize(Properties dbProps) {
        LOGGER.log(Level.INFO, "DB adapter initialized for {0}", dbProps.getProperty("url"));
    }

    /** Splits jdbc:postgresql://host[:port]/dbname[?...] into Server (String), Port (Integer) and DBName (String). */
    public Properties splitConnectionURL(String url) {
        URI uri = url == null || !url.startsWith("jdbc:") ? null : URI.create(url.substring("jdbc:".length()));
        if (uri == null || uri.getHost() == null || uri.getPath() == null) {
            throw new IllegalArgumentException("Not a jdbc:postgresql://host:port/dbname url :: " + url);
        }
        Properties split = new Properties();
        split.put("Server", uri.getHost());
        split.put("Port", uri.getPort() == -1 ? DEFAULT_PORT : uri.getPort());
        split.put("DBName", uri.getPath().replaceFirst("^/", ""));
        return split;
    }

    public DefaultPostgresDBInitializer getDBInitializer() {
        return dbInitializer;
    }
}
