/* Stand-in for the persistence framework's PostgreSQL initializer: it keeps the PostgreSQL home (db.home) it is given. */
package com.adventnet.db.adapter.postgres;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultPostgresDBInitializer {

    private static final Logger LOGGER = Logger.getLogger(DefaultPostgresDBInitializer.class.getName());

    private String dbHome;

    public void initialize(Properties props) {
        dbHome = props.getProperty("db.home");
        LOGGER.log(Level.INFO, "PostgreSQL home :: {0}", dbHome);
    }
}
