/*
 * Extends the Postgres post-processing step of an update with install and revert hooks. install
 * can switch a bundled database to a file-dump migration handler and passes a move-retry count
 * before delegating to the superclass. When an installed, non-bundled database flagged not
 * compatible comes back with status 9, install re-runs the upgrade once with a freshly initialized
 * config and returns 1. revert records a failure entry and, in the PROBE context, extracts a patch
 * zip into lib/fix for bundled databases. It then delegates and hands the status to a backup
 * listener. serverHome is static state read by isBundledPgSQL and unzip, so it must be set before
 * either is called.
 */
package com.zoho.postgres.migrate;

import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.opmanager.dbmanager.ITOMPostgresDBAdapter;
import com.adventnet.me.opmanager.operations.server.ppmaudit.PPMAuditUtil;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.UpdateManagerUtil;
import com.calvodex.itom.backup.VssBackupHandler;
import com.zoho.postgres.PostgresPostProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ITOMPostgresPostProcessor extends PostgresPostProcessor {

	private static final Logger LOGGER = Logger.getLogger(ITOMPostgresPostProcessor.class.getName());
	/**
	 * Set at the start of install and in the PROBE branch of revert. While it is still null,
	 * isBundledPgSQL hits the null inside its try block and returns false.
	 */
	private static File serverHome                                                   = null;
	
	@Override
	public int install(Properties props) {
		OpmPostInvocationUtil.writeToCSV("ITOMPostgresPostProcessor.install() :: Started.");
		OpmPostInvocationUtil.writeToCSV("ITOMPostgresPostProcessor.super.install() :: Started.");
		serverHome = new File(UpdateManagerUtil.getServerDir());
		// Boolean.getBoolean reads a JVM system property, not props, and is true only when that
		// property equals "true", ignoring case.
		boolean isFileDumpMigration = Boolean.getBoolean("file.dump.migration");
		LOGGER.log(Level.INFO,"ITOMPostgresPostProcessor.install() :: isFileDumpMigration :: {0}",new Object[]{isFileDumpMigration});
		// The handler override and the dump.db flag apply only to a bundled database when
		// AppManager is not installed; otherwise super.install runs with props unchanged here.
		if (isFileDumpMigration && isBundledPgSQL() && !CommonUtil.isAppManagerInstalled()) {
			LOGGER.log(Level.WARNING,"ITOMPostgresPostProcessor.install() :: Going to reset properties for FileDumpMigration before calling super.install()");
			props.setProperty("bundled.db.migration.handler", "com.calvodex.itom.postgres.migrate.BundledDBFileDumpMigrationHandler");
			LOGGER.log(Level.WARNING,"ITOMPostgresPostProcessor.install() :: Going to set dump type as DB to DB");
			System.setProperty("dump.db","true");
		}
		// Overwrites any move.retries already in props; with no pg.directory.move.retry system
		// property, the value is "75".
		props.setProperty("move.retries", System.getProperty("pg.directory.move.retry", "75"));
		int status = super.install(props);
		OpmPostInvocationUtil.writeToCSV("ITOMPostgresPostProcessor.super.install() :: Completed.");
		LOGGER.log(Level.INFO,"ITOMPostgresPostProcessor.install() :: status :: {0}",new Object[]{status});
		LOGGER.log(Level.INFO,"ITOMPostgresPostProcessor.install() :: installed.db.pg.migrate.not.compatible :: {0}",new Object[]{Boolean.getBoolean("installed.db.pg.migrate.not.compatible")});
		// For an installed (non-bundled) DB flagged as not compatible, a failed upgrade (status 9) is retried once
		if(Boolean.getBoolean("installed.db.pg.migrate.not.compatible") && status == 9 && !isBundledPgSQL()) {
			OpmPostInvocationUtil.writeToCSV("ITOMPostgresPostProcessor.install() :: Going to retry PgSQL migration.");
			LOGGER.log(Level.WARNING,"ITOMPostgresPostProcessor.install() :: Going to retry migration for installed DB as the not compatible flag is set");
			try {
				LOGGER.log(Level.WARNING,"ITOMPostgresPostProcessor.install() :: disabling 'init.data.dir.installed.db' in recall flow");
				// Set before initialize so the retry config built from props carries the disabled
				// flag rather than the one used in the first attempt.
				props.setProperty("init.data.dir.installed.db", "false");
				MigrationConfig upgradeConfig = initialize(props, 1);
				// The target version comes from the adapter's patch version and is mirrored into
				// the shared MigrationStatus so both agree during the retried upgrade.
				upgradeConfig.setNewVersion(new PGVersion(ITOMPostgresDBAdapter.getPGPatchVersion()));
				MigrationStatus.getStatus().setNewVersion(upgradeConfig.getNewVersion());
				MigrationHandler mh = upgradeConfig.getMigrationHandler();
				MigrationResult migrationResult = mh.upgrade(upgradeConfig);
				LOGGER.log(Level.WARNING,"ITOMPostgresPostProcessor.install() :: migrationResult for retry migration for installed DB :: {0}",new Object[]{migrationResult});
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE,"ITOMPostgresPostProcessor.install() :: Exception occurred while trying to retry migration for installed DB ", e);
			}
			// Returns 1 whether the retry succeeds, fails or throws; migrationResult is only
			// logged and never inspected.
			return 1;
		}
		OpmPostInvocationUtil.writeToCSV("ITOMPostgresPostProcessor.install() :: Completed.");
		return status;
	}

	@Override
	public int revert(Properties props) {
		OpmPostInvocationUtil.writeToCSV("ITOMPostgresPostProcessor.revert() :: Started.");
		LOGGER.log(Level.INFO,"ITOMPostgresPostProcessor.revert() :: context :: {0}",new Object[]{props.getProperty("context")});
		try {
			LOGGER.log(Level.INFO,"ITOMPostgresPostProcessor.revert() :: Going to update Failure status in InstalledPatchDetails.");
			PPMAuditUtil.getInstance().updatePatchEntry("FAILURE");
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE,"ITOMPostgresPostProcessor.revert() :: Exception while updating Failure status in InstalledPatchDetails.",e);
		}
		// A missing context property makes equals throw a NullPointerException, which revert does
		// not catch.
		if(props.getProperty("context").equals("PROBE")) {
			LOGGER.log(Level.INFO,"ITOMPostgresPostProcessor.revert() :: Current server is PROBE context, hence going to make ee communication disable changes");
			serverHome = new File(UpdateManagerUtil.getServerDir());
			// For example, with patchversion P this resolves to
			// <serverHome>/Patch/P/PROBE/PostInstall/ee_comm_disable_patch_12_7_zip.
			File eeCommDisablePatchFile = new File (serverHome.getAbsolutePath() + File.separator + "Patch" + File.separator + props.getProperty("patchversion") + File.separator + props.getProperty("context") + File.separator + "PostInstall" + File.separator + "ee_comm_disable_patch_12_7_zip");
			LOGGER.log(Level.INFO,"ITOMPostgresPostProcessor.revert() :: ee_comm_disable_patch_12_7_zip path :: {0}, exists :: {1}",new Object[]{eeCommDisablePatchFile.getAbsolutePath(), eeCommDisablePatchFile.exists()});
			if(eeCommDisablePatchFile.exists() && isBundledPgSQL()) {
				LOGGER.log(Level.INFO,"ITOMPostgresPostProcessor.revert() :: Performing ee communication disable changes");
				unzip(eeCommDisablePatchFile);
				LOGGER.log(Level.INFO,"ITOMPostgresPostProcessor.revert() :: ee communication disable changes completed");
			}
		} else {
			LOGGER.log(Level.INFO,"ITOMPostgresPostProcessor.revert() :: Current server is not PROBE context, hence not going to make ee communication disable changes");
		}
		OpmPostInvocationUtil.writeToCSV("ITOMPostgresPostProcessor.super.revert() :: Started.");
		int status = super.revert(props);
		// The listener receives the superclass status and may return a different value, which
		// becomes the result of revert.
		status = VssBackupHandler.getInstance().upgradeRevertListener(status, ITOMPostgresPostProcessor.class.getName());
		return status;
	}
	
	/**
	 * Parses persistence-configurations.xml afresh on every call. Returns true only when DBName
	 * equals "postgres" ignoring case and StartDBServer parses as true. Any exception, such as a
	 * missing file or a null DBName, yields false.
	 */
	private boolean isBundledPgSQL() {
		boolean isBundledPgSQL = false;
		try {
			Path confFilePath = Paths.get(serverHome.getPath(), "conf", "Persistence", "persistence-configurations.xml");
			ConfigurationParser cp = new ConfigurationParser(confFilePath.toString());
			String dbName = cp.getConfigurationValue("DBName");
			boolean startDBServer = Boolean.parseBoolean(cp.getConfigurationValue("StartDBServer"));
			if (dbName.equalsIgnoreCase("postgres") && startDBServer) {
				isBundledPgSQL = true;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"ITOMPostgresPostProcessor.isBundledPgSQL() :: Exception occurred while trying to check isBundledPgSQL ",e);
		}
		LOGGER.log(Level.INFO,"ITOMPostgresPostProcessor.isBundledPgSQL() :: isBundledPgSQL :: {0}",new Object[]{isBundledPgSQL});
		return isBundledPgSQL;
	}
	
	private void unzip(File zipFile) {
		// Entries are extracted under <serverHome>/lib/fix. mkdir creates only that last
		// directory, so it fails silently if lib is absent.
		String outputFolder = serverHome.getAbsolutePath() + File.separator + "lib" + File.separator + "fix";
		File folder = new File(outputFolder);
		if(!folder.exists()){
			folder.mkdir();
		}
		ZipInputStream zis = null;
		FileInputStream is = null;
		try {
			is = new FileInputStream(zipFile);
			zis = new ZipInputStream(is);
			ZipEntry entry;
			String canonicalDestDirPath = folder.getCanonicalPath();
			while((entry = zis.getNextEntry()) != null){
				String fileName = entry.getName();
				String newFilePath = outputFolder + File.separator + fileName;
				LOGGER.log(Level.INFO,"ITOMPostgresPostProcessor.unzip() :: file unzip :: {0}",new Object[]{newFilePath});
				String canonicalDestFilePath = new File(newFilePath).getCanonicalPath();
				// Rejects entries that resolve outside the target. For example, "../x.jar"
				// canonicalizes to <serverHome>/lib/x.jar, which lacks the ".../lib/fix/" prefix.
				// The appended separator also keeps a sibling such as lib/fixed from matching. The
				// thrown exception is caught below, which stops extraction while leaving files
				// already written in place.
				if(!canonicalDestFilePath.startsWith(canonicalDestDirPath + File.separator)) {
					throw new Exception("Entry is outside of the target directory :: " + fileName);
				}
				if(entry.isDirectory()){
					new File(canonicalDestFilePath).mkdirs();
				} else {
					// Writes to the canonical path that was just checked, not the raw entry name,
					// so the checked and written locations are the same.
					try (FileOutputStream fos = new FileOutputStream(canonicalDestFilePath)) {
						int len;
						byte[] buffer = new byte[1024];
						// ZipInputStream.read returns -1 at the end of the current entry, so each
						// file receives exactly its own bytes in 1024-byte chunks.
						while ((len = zis.read(buffer)) > 0){
							fos.write(buffer, 0, len);
						}
					}
				}
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE,"ITOMPostgresPostProcessor.unzip() :: Exception occurred while trying to unzip ",e);
		} finally {
			try { 
				if(zis != null) {
					// closeEntry runs before close so the stream is closed even if extraction
					// stopped partway through an entry. A failure in either call is logged and
					// does not skip closing the FileInputStream below.
					zis.closeEntry();
					zis.close();
				}
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE,"ITOMPostgresPostProcessor.unzip() :: Exception occurred while trying to close ZipInputStream ",e);
			}
			try { 
				if(is != null) {
					is.close(); 
				}
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE,"ITOMPostgresPostProcessor.unzip() :: Exception occurred while trying to close FileInputStream ",e);
			}
		}
	}
}
