/* Stand-in for NetFlow's probe data migration scheduler (server service): it logs the request. */
package com.adventnet.opmeenfa.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ProbeDataMigrationHandler {

    private static final Logger LOGGER = Logger.getLogger(ProbeDataMigrationHandler.class.getName());

    private static final ProbeDataMigrationHandler INSTANCE = new ProbeDataMigrationHandler();

    public static ProbeDataMigrationHandler getInstance() {
        return INSTANCE;
    }

    public void checkAndStartMigrationSchedule() {
        LOGGER.log(Level.INFO, "checkAndStartMigrationSchedule() :: probe data migration schedule requested");
    }
}
