/*
 * Extends the parent's pre-migration step for an installed database by running two PGMigrateUtil
 * steps on the new PostgreSQL home's ext_conf. Both steps run only after the parent step returns
 * without throwing.
 */
package com.calvodex.itom.postgres.migrate;

import com.zoho.postgres.migrate.InstalledDBMigration;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationStatus;

import java.util.logging.Level;
import java.util.logging.Logger;

public class InstalledDBMigrationHandler extends InstalledDBMigration {

    private static final Logger LOGGER = Logger.getLogger(InstalledDBMigrationHandler.class.getName());

    @Override
    public void preInvokeMigration(MigrationConfig migrationConfig) throws Exception {
        LOGGER.log(Level.INFO, "InstalledDBMigrationHandler.preInvokeMigration() :: Invoking super");
        super.preInvokeMigration(migrationConfig);
        LOGGER.log(Level.INFO, "InstalledDBMigrationHandler.preInvokeMigration() :: ext_conf standardization starts for new PG home");
        // The absolute path of the new database's extracted location is read from the shared
        // MigrationStatus.
        String newPgPath = MigrationStatus.getStatus().getNewDBExtractedLocation().getAbsolutePath();
        // The delete runs before standardizeExtConf, and both steps receive the same path.
        PGMigrateUtil.getInstance().delete_cstrore_ext_conf_ForMsSQL_installation(newPgPath);
        PGMigrateUtil.getInstance().standardizeExtConf(newPgPath);
        LOGGER.log(Level.INFO, "InstalledDBMigrationHandler.preInvokeMigration() :: ext_conf standardization ends for new PG home");
    }
}
