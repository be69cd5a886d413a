/*
 * Before migration runs, the parent's file-migration setup is completed, then the extracted new
 * PostgreSQL home gets its ext_conf standardized and its CStore installation files and properties
 * prepared through PGMigrateUtil.
 */
package com.calvodex.itom.postgres.migrate;

import com.zlabs.cstore.migrate.CStoreFileMigration;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationStatus;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BundledDBFileDumpMigrationHandler extends CStoreFileMigration
{
    private static final Logger LOGGER = Logger.getLogger(BundledDBFileDumpMigrationHandler.class.getName());


    @Override
    public void preInvokeMigration(MigrationConfig migrationConfig) throws Exception
    {
        LOGGER.log(Level.INFO, "BundledDBFileDumpMigrationHandler.preInvokeMigration() :: Invoking super");
        super.preInvokeMigration(migrationConfig);

        LOGGER.log(Level.INFO, "BundledDBFileDumpMigrationHandler.preInvokeMigration() :: ext_conf standardization starts for new PG home");
        String newPgPath = MigrationStatus.getStatus().getNewDBExtractedLocation().getAbsolutePath();
        PGMigrateUtil.getInstance().standardizeExtConf(newPgPath);
        LOGGER.log(Level.INFO, "BundledDBFileDumpMigrationHandler.preInvokeMigration() :: ext_conf standardization ends for new PG home");

        // Both PGMigrateUtil calls use the same absolute path of the new database's extracted
        // location, taken from MigrationStatus after the parent setup has returned.
        PGMigrateUtil.getInstance().prepareCStoreInstallationFilesAndProperties(migrationConfig.getServerHome(), newPgPath);
    }
}
