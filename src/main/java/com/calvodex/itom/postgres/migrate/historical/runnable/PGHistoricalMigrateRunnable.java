/*
 * Dumps one table through the PGHistoricalMigrateUtil singleton and then sleeps for the configured
 * interval before the run ends.
 */
package com.calvodex.itom.postgres.migrate.historical.runnable;

import com.calvodex.itom.postgres.migrate.historical.PGHistoricalMigrateUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PGHistoricalMigrateRunnable implements Runnable {

    private Logger logger;
    private String tableName = null;
    private long interval;

    public PGHistoricalMigrateRunnable(String tableName, long interval) {
        logger = Logger.getLogger("pghistoricalmigrate");
        this.tableName = tableName;
        // The interval is given in seconds and stored in milliseconds, so 30 becomes 30000.
        this.interval = interval * 1000;
    }

    @Override
    public void run() {
        try {
            PGHistoricalMigrateUtil.getInstance().dump(tableName);
            // The sleep comes after the dump and is skipped if the dump throws.
            Thread.sleep(interval);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "run() :: Exception occurred while running the thread ", ex);
        }
    }

}
