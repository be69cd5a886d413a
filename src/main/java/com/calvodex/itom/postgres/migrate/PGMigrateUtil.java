/*
 * Supports moving a product's PostgreSQL setup to a new installation. It loads migration listeners
 * from an XML file under the server.dir property, records migration progress in the
 * AppManagerPGMigrationDetails table, reads and writes properties files, reorganizes the ext_conf
 * directory and copies CStore extension files into the new PostgreSQL home. The JVM system
 * properties carry state between steps: standardizeExtConf sets isCStoreInstalledInOldPgsql, and
 * prepareCStoreInstallationFilesAndProperties reads it, so the first must run earlier in the same
 * JVM or no CStore files are copied. Failures in most methods are logged rather than thrown.
 */
package com.calvodex.itom.postgres.migrate;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itom.postgres.migrate.listener.PGMigrateListener;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lazily created singleton. It keeps no per-instance state, so every method depends only on its
 * arguments, system properties, the database and the file system.
 */
public class PGMigrateUtil {
	
	private static final Logger LOGGER = Logger.getLogger(PGMigrateUtil.class.getName());
	/**
	 * Set on the first getInstance call; the method is synchronized so concurrent first calls
	 * share a single instance.
	 */
	private static PGMigrateUtil pgMigrateUtil = null;
	public static final int CURRENT_ITOM_MAJOR_PG_MIGRATE_RELEASE_VERSION = 127000;
	public static final int PREVIOUS_ITOM_MAJOR_PG_MIGRATE_RELEASE_VERSION = 125000;
	
	public static synchronized PGMigrateUtil getInstance() {
		if(pgMigrateUtil == null) {
			pgMigrateUtil = new PGMigrateUtil();
		}
		return pgMigrateUtil;
	}
	
	private String getServerDir() {
		return System.getProperty("server.dir");
	}
	
	/**
	 * Reads only two levels: the document's top-level nodes, then their direct children. Each
	 * element child becomes one listener, created through the no-argument constructor of its
	 * classname attribute and tagged with its modulename attribute. Any exception (parse error,
	 * unknown class, failed cast) drops the partly built list and returns null, whereas a config
	 * with no elements gives an empty list.
	 */
	protected List<PGMigrateListener> getPGMigrateListenerList() {
		String fileName = Paths.get(getServerDir(), "conf", "pgmigratelistener-config.xml").toFile().getAbsolutePath();
		List<PGMigrateListener> list = new ArrayList<>();
		try {
			Document doc = XmlUtil.parseXML(fileName);
			NodeList children = doc.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				NodeList subchild = children.item(i).getChildNodes();
				for (int j = 0; j < subchild.getLength(); j++) {
					Node ele = subchild.item(j);
					if (ele.getNodeType() == Node.ELEMENT_NODE) {
						Element attrs = (Element)ele;
				        // Per the DOM standard, a missing attribute reads as an empty string, so a
				        // missing classname makes Class.forName fail and the whole method return
				        // null.
				        String modulename = attrs.getAttribute("modulename");
				        String classname = attrs.getAttribute("classname");
				        LOGGER.log(Level.INFO, "PGMigrateUtil.getPGMigrateListenerList() :: moduleName [ {0} ], classname [ {1} ]", new Object[] {modulename, classname});
				        PGMigrateListener pgMigrateListener = (PGMigrateListener) Class.forName(classname).newInstance();
				        pgMigrateListener.setModuleName(modulename);
				        list.add(pgMigrateListener);
					}
				}
			}
			
			return list;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while trying to parse pgmigratelistener-config.xml ", e);
		}
		return null;
	}
	
	// Resource closure
	public void closeResultSetAndPreparedStatement(ResultSet rs, PreparedStatement stmt) {
		closeResultSet(rs);
		closePreparedStatement(stmt);
	}
	
	public void closeResultSet(ResultSet rs) {
		try {
			if(rs!=null) {
				rs.close();
			}
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "Exception occured while trying to close result set ", e);
		}
	}
	
	public void closePreparedStatement(PreparedStatement stmt) {
		try {
			if(stmt!=null) {
				stmt.close();
			}
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "Exception occured while trying to close statement ", e);
		}
	}
	
	public void closeConnection(Connection con) {
		try {
			if(con!=null) {
				con.close();
			}
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "Exception occured while trying to close connection ", e);
		}
	}
	
	public void updateAPMPGMigrateStatusInDB(int status, String comments) {
		updateAPMPGMigrateStatusInDB(status, comments, LOGGER);
	}
	
	/**
	 * Status 2 starts a fresh record by clearing the table and inserting the single row ID 1 with
	 * a start time. Status 3 changes only STATUS. Every other status also stamps ENDTIME and
	 * COMMENTS. The update queries add no criteria and rely on the row that status 2 left.
	 */
	public void updateAPMPGMigrateStatusInDB(int status, String comments, Logger logger) {
		logger.log(Level.INFO, "PGMigrateUtil.updateAPMPGMigrateStatusInDB() :: Going to update status in AppManagerPGMigrationDetails table. status :: {0}", status);
		try {
			// Keeps the column bounded. A 1500-character comment becomes its first 996 characters
			// plus "...", 999 in total, while exactly 1000 characters pass unchanged.
			if(comments != null && comments.length() > 1000) {
				comments = comments.substring(0,996) + "...";
			}
			if(status==2) {
				// Clean the table if there is already history
				DataAccess.delete("AppManagerPGMigrationDetails",(Row)null);
				Row r = new Row("AppManagerPGMigrationDetails");
				r.set("ID", 1);
				r.set("STATUS",status);
				r.set("STARTTIME", System.currentTimeMillis());
				DataObject obj = DataAccess.constructDataObject();
				obj.addRow(r);
				DataAccess.add(obj);
			}
			else if (status==3) {
				UpdateQuery updateQuery = new UpdateQueryImpl("AppManagerPGMigrationDetails");
				updateQuery.setUpdateColumn("STATUS", status);
				DataAccess.update(updateQuery);
			}
			else {
				UpdateQuery updateQuery = new UpdateQueryImpl("AppManagerPGMigrationDetails");
				updateQuery.setUpdateColumn("STATUS",status);
				updateQuery.setUpdateColumn("ENDTIME", System.currentTimeMillis());
				updateQuery.setUpdateColumn("COMMENTS", comments);
				DataAccess.update(updateQuery);
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "PGMigrateUtil.updateAPMPGMigrateStatusInDB() :: Exception occured while updating the table status from AppManagerPGMigrationDetails table ", e);
		}
	}
	
	public Properties loadFile(File propsFile) {
		return loadFile(propsFile, LOGGER);
	}
	
	/**
	 * Never returns null. A missing file gives empty properties, and a read error is logged and
	 * returns whatever entries were loaded before it.
	 */
	public Properties loadFile(File propsFile, Logger logger) {
		Properties props = new Properties();
		if(propsFile.exists()) {
			try (FileInputStream fis = new FileInputStream(propsFile)) {
				logger.log(Level.INFO, "loadFile() :: Going to load file {0}", propsFile.getAbsolutePath());
				props.load(fis);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception occured while parsing ", e);
			}
		}
		else {
			logger.log(Level.INFO, "loadFile() :: {0} does not exist. Returning empty props", propsFile.getAbsolutePath());
		}
		return props;
	}

	public void storeProps(Properties props, File propsFile, String headerMessage) {
		storeProps(props, propsFile, headerMessage, LOGGER);
	}

	/**
	 * FileOutputStream truncates any existing file, so the file ends up holding only these
	 * properties. Properties.store writes headerMessage as a comment line, and errors are only
	 * logged.
	 */
	public void storeProps(Properties props, File propsFile, String headerMessage, Logger logger) {
		try (FileOutputStream fout = new FileOutputStream(propsFile)){
			logger.log(Level.INFO, "storeProps() :: Going storing details for file :: {0}", propsFile.getAbsolutePath());
			props.store(fout, headerMessage);
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception occured while writing properties ", e);
		}
	}

	/* Standardizes the ext_conf directory:
	1. zz_itom_ext.conf is renamed to customer_ext.conf (created empty if missing)
	2. postgres_ext.conf is renamed to aaproduct_ext.conf
	3. tt_cstore_ext.conf is merged into aaproduct_ext.conf, or renamed to it if postgres_ext.conf is missing
	4. Records in the isCStoreInstalledInOldPgsql system property whether tt_cstore_ext.conf existed
	 * */

	@Deprecated
	protected void standardizeExtConf(String pgHomePath) throws IOException {
		LOGGER.log(Level.INFO, "PGMigrateUtil.standardizeExtConf() :: pgHomePath :: {0}", pgHomePath);

		String extConfPath = pgHomePath + File.separator + "ext_conf";
		LOGGER.log(Level.INFO, "PGMigrateUtil.standardizeExtConf() :: extConfPath :: {0}", extConfPath);

		LOGGER.log(Level.INFO, "PGMigrateUtil.standardizeExtConf() :: customer_ext.conf changes");
		File zzITOMExtConfFile = new File(extConfPath + File.separator + "zz_itom_ext.conf");
		File customerExtConfFile = new File(extConfPath + File.separator + "customer_ext.conf");

		boolean isZzITOMExtConfExist = zzITOMExtConfFile.exists();
		LOGGER.log(Level.INFO, "PGMigrateUtil.standardizeExtConf() :: isZzITOMExtConfExist :: {0}",isZzITOMExtConfExist);

		if (isZzITOMExtConfExist) {
			LOGGER.log(Level.INFO,"PGMigrateUtil.standardizeExtConf().customer_ext :: Going to move [ {0} ] as [ {1} ]", new Object[] {zzITOMExtConfFile.getAbsolutePath(), customerExtConfFile.getAbsolutePath()});
			// REPLACE_EXISTING overwrites a customer_ext.conf that is already present.
			Files.move(Paths.get(zzITOMExtConfFile.getAbsolutePath()), Paths.get(customerExtConfFile.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
		} else {
			// createNewFile runs as a log argument, so it happens even if INFO logging is off. It
			// returns false and leaves content untouched when customer_ext.conf already exists.
			LOGGER.log(Level.INFO,"PGMigrateUtil.standardizeExtConf() :: Status of [ {0} ] creation is [ {1} ], as [ {2} ] does not exist.", new Object[] {customerExtConfFile.getAbsolutePath(), customerExtConfFile.createNewFile(), zzITOMExtConfFile.getAbsolutePath()});
		}


		LOGGER.log(Level.INFO, "PGMigrateUtil.standardizeExtConf() :: aaproduct_ext.conf changes");
		File postgresExtConfFile = new File(extConfPath + File.separator + "postgres_ext.conf");
		File ttCStoreExtConfFile = new File(extConfPath + File.separator + "tt_cstore_ext.conf");
		File aaProductExtConfFile = new File(extConfPath + File.separator + "aaproduct_ext.conf");

		boolean isPostgresExtConfExist = postgresExtConfFile.exists();
		boolean isTtCStoreExtConfExist = ttCStoreExtConfFile.exists();

		// Captured before any file is moved, so it reflects the original layout;
		// prepareCStoreInstallationFilesAndProperties relies on this value later.
		System.setProperty("isCStoreInstalledInOldPgsql", String.valueOf(isTtCStoreExtConfExist));

		LOGGER.log(Level.INFO, "PGMigrateUtil.standardizeExtConf() :: isPostgresExtConfExist :: {0}, isTtCStoreExtConfExist :: {1}",new Object[] {isPostgresExtConfExist, isTtCStoreExtConfExist});

		if (isPostgresExtConfExist) {
			LOGGER.log(Level.INFO,"PGMigrateUtil.standardizeExtConf().aaproduct_ext :: Going to move [ {0} ] as [ {1} ]", new Object[] {postgresExtConfFile.getAbsolutePath(), aaProductExtConfFile.getAbsolutePath()});
			// postgres_ext.conf is moved first so the CStore settings below are appended after its
			// content rather than replacing it.
			Files.move(Paths.get(postgresExtConfFile.getAbsolutePath()), Paths.get(aaProductExtConfFile.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
			if (isTtCStoreExtConfExist) {
				// Read contents of tt_cstore_ext.conf and append to aaproduct_ext.conf
				String ttCStoreExtConfContent = System.lineSeparator() + new String(Files.readAllBytes(Paths.get(ttCStoreExtConfFile.getAbsolutePath())));
				LOGGER.log(Level.INFO,"PGMigrateUtil.standardizeExtConf() :: Going to append [ {0} ] configurations into [ {1} ]", new Object[] {ttCStoreExtConfFile.getAbsolutePath(), aaProductExtConfFile.getAbsolutePath()});
				// The text appended is a blank line, a header comment, another blank line, the
				// tt_cstore content and a final line separator.
				ttCStoreExtConfContent = System.lineSeparator() + "# Appending configurations from tt_cstore_ext.conf" + System.lineSeparator() + ttCStoreExtConfContent;
				// The true argument opens in append mode, keeping the moved postgres_ext.conf
				// content.
				try (FileWriter fw = new FileWriter(aaProductExtConfFile, true)) {
					fw.append(ttCStoreExtConfContent + System.lineSeparator());
					fw.flush();
				}
				// The delete also runs inside the log arguments; its result is only logged, so a
				// failed delete leaves tt_cstore_ext.conf beside the merged file.
				LOGGER.log(Level.INFO,"PGMigrateUtil.standardizeExtConf() :: Going to delete [ {0} ]. Status :: [ {1} ]", new Object[] {ttCStoreExtConfFile.getAbsolutePath(), ttCStoreExtConfFile.delete()});
			}
		} else {
			if(isTtCStoreExtConfExist) {
				LOGGER.log(Level.INFO,"PGMigrateUtil.standardizeExtConf() :: Going to move [ {0} ] as [ {1} ] since postgres_ext.conf does not exist", new Object[] {ttCStoreExtConfFile.getAbsolutePath(), aaProductExtConfFile.getAbsolutePath()});
				// Here the CStore file becomes aaproduct_ext.conf as is, without the header
				// comment added in the merge case.
				Files.move(Paths.get(ttCStoreExtConfFile.getAbsolutePath()), Paths.get(aaProductExtConfFile.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
			} else {
				// With neither source present, an empty aaproduct_ext.conf is created so the file
				// always exists after this method.
				LOGGER.log(Level.INFO,"PGMigrateUtil.standardizeExtConf() :: Status of [ {0} ] creation is [ {1} ], as [ {2} and {3} ] does not exist.", new Object[] {aaProductExtConfFile.getAbsolutePath(), aaProductExtConfFile.createNewFile(), postgresExtConfFile.getAbsolutePath(), ttCStoreExtConfFile.getAbsolutePath()});
			}
		}
	}

	/**
	 * Boolean.getBoolean is true only when the property equals "true", ignoring case. In that case
	 * the CStore files are copied and InstallCstoreExtension is set to "true"; otherwise nothing
	 * changes and InstallCstoreExtension keeps any earlier value.
	 */
	public void prepareCStoreInstallationFilesAndProperties(String serverHome, String newPgPath)
	{
		boolean isCStoreInstalledInOldPgsql = Boolean.getBoolean("isCStoreInstalledInOldPgsql");
		LOGGER.log(Level.INFO,
				"CStore properties :: System.getProperty(isCStoreInstalledInOldPgsql) - {0}, Going to set InstallCstoreExtension with {1}",
				new Object[] { System.getProperty("isCStoreInstalledInOldPgsql"), isCStoreInstalledInOldPgsql });
		if (isCStoreInstalledInOldPgsql) {
			copyCStoreFiles(serverHome, newPgPath);
			System.setProperty("InstallCstoreExtension", "true");
		} 
	}
	
	/**
	 * Mirrors each listed subdirectory from
	 * serverHome/product_package/extensions/CStore/<windows|linux> to the same relative path under
	 * newPgPath. For example, on Linux, .../CStore/linux/lib/postgresql is copied to
	 * newPgPath/lib/postgresql.
	 */
	private void copyCStoreFiles(String serverHome, String newPgPath) {
		boolean isWindows = OSCheckUtil.isWindows();
		LOGGER.log(Level.INFO, "Going to copy cstore files to {0}, isWindows : {1}", new Object[] {newPgPath, isWindows});
		List<String> cStoreCopyDirList = new ArrayList<>();
		String cstoreBackupDir = serverHome + File.separator  + "product_package"+ File.separator + "extensions" + File.separator + "CStore" + File.separator + (isWindows ? "windows" : "linux");
		// Windows and Linux PostgreSQL layouts differ, so Windows copies lib and share/extension,
		// while Linux also copies include and uses the postgresql subfolders.
		if (isWindows) {
			cStoreCopyDirList.add("lib");
			cStoreCopyDirList.add("share" + File.separator + "extension");
		} else {
			cStoreCopyDirList.add("lib" + File.separator + "postgresql");
			cStoreCopyDirList.add("include");
			cStoreCopyDirList.add("share" + File.separator + "postgresql" + File.separator + "extension");
		}

		for (String filePath : cStoreCopyDirList) {
			LOGGER.log(Level.INFO, "Copying {0} to {1}",
					new Object[] { cstoreBackupDir + "/" + filePath, newPgPath + "/" + filePath });
			FileUtils.copyDirectory(new File(cstoreBackupDir, filePath), new File(newPgPath, filePath));
		}
	}
	
	public void delete_cstrore_ext_conf_ForMsSQL_installation(String newPgPath) {
		File ttCStoreExtConfFile = new File(
				newPgPath + File.separator + "ext_conf" + File.separator + "tt_cstore_ext.conf");
		// isFile is false both for a missing path and for a directory; either way nothing is
		// deleted.
		if (!ttCStoreExtConfFile.isFile()) {
			LOGGER.log(Level.INFO, "File {0} doesn't exists", new Object[] { ttCStoreExtConfFile.getAbsolutePath() });
			return;
		}
		// The delete result is only logged, so a failed delete does not stop the caller.
		boolean result = ttCStoreExtConfFile.delete();
		LOGGER.log(Level.INFO, "This is a MSSQL database installation, Deleted the file {0} with status {1}",
				new Object[] { ttCStoreExtConfFile.getAbsolutePath(), result });
	}
}
