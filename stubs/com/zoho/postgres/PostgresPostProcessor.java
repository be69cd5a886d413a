/* Replacement for the PostgreSQL migration framework's service-pack post-processor: install upgrades
   the product database with the migration handler that the install properties name. */
package com.zoho.postgres;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationResult;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostgresPostProcessor implements PrePostProcessInterface {

    private static final Logger LOGGER = Logger.getLogger(PostgresPostProcessor.class.getName());

    private String errorMsg;

    @Override
    public int install(Properties props) {
        try {
            MigrationConfig config = initialize(props, 1);
            MigrationResult result = config.getMigrationHandler().upgrade(config);
            LOGGER.log(Level.INFO, "PostgresPostProcessor.install() :: {0}", result);
            return 1;
        } catch (Exception e) {
            errorMsg = "PostgreSQL migration failed: " + e.getMessage();
            LOGGER.log(Level.SEVERE, "PostgresPostProcessor.install() :: PostgreSQL migration failed", e);
            return 9;
        }
    }

    @Override
    public int revert(Properties props) {
        LOGGER.log(Level.INFO, "PostgresPostProcessor.revert() :: the upgrade leaves the old database untouched, nothing to undo");
        return 1;
    }

    @Override
    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public Object[] getFilesToModify() {
        return new Object[0];
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return false;
    }

    protected MigrationConfig initialize(Properties props, int operation) throws Exception {
        LOGGER.log(Level.INFO, "PostgresPostProcessor.initialize() :: operation {0}, install properties {1}", new Object[]{operation, props});
        return new MigrationConfig(props);
    }
}
