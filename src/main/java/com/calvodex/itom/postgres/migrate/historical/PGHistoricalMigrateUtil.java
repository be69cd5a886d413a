/*
 * Copies historical table data from a preserved older PostgreSQL installation into the running
 * one, one table per scheduled task. scheduleFetcher loads pending rows (status 2 or 3) from
 * PostgresMigrationStatus, checks the preserved folders, and starts the old server on a free port
 * above the new one. It then schedules tasks that reach dump, which pipes pg_dump from the old
 * server into psql on the new one through execute, retries, falls back to a COPY backup, writes
 * status 0 or 1, and drops the migrated table from the old server. Tasks share the singleton's
 * static state, chiefly the synchronized tablesToMigrate list. When that list drains, the last
 * task stops the old server and runs the log backup, zip, notification and summary steps. A plugin
 * database goes through the same dump and restore commands in three sections via
 * checkForAPMPGMigrateStatus, sharing the old server with the table flow.
 */
package com.calvodex.itom.postgres.migrate.historical;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.MetaTableCache;
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.opmanager.dbmanager.ITOMPostgresDBAdapter;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.mfw.Starter;
import com.adventnet.netflow.cstore.CstoreUtil;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.InputEvent;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.opmeenfa.util.ProbeDataMigrationHandler;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.itom.postgres.migrate.PGMigrateUtil;
import com.calvodex.itom.postgres.migrate.historical.runnable.PGHistoricalMigrateRunnable;
import com.calvodex.itom.postgres.migrate.listener.PGMigrateListener;
import com.calvodex.server.pns.PNSProvider;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.tools.zcutil.METrack;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.migrate.DeleteUtil;
import com.zoho.postgres.migrate.MigrationUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import jdbc.dbanalyze.DBAnalyzerAction;

import org.json.JSONObject;
import org.postgresql.copy.CopyIn;
import org.postgresql.copy.CopyManager;
import org.postgresql.copy.CopyOut;
import org.postgresql.core.BaseConnection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Only one instance is built, through getInstance. Most state is static yet reset by the private
 * constructor, so the first getInstance call configures logging, the thread pool and listeners,
 * and replaces any earlier static values.
 */
public class PGHistoricalMigrateUtil {
	private static PGHistoricalMigrateUtil pgHistoricalMigrateUtil;
	private static Logger logger;
	private static boolean isWindows;
	private static String serverHome;
	private static String patchDir;
	private static String pgHome;
	private static String pgOldHome;
	private static String pgMigrateBkpDirName;
	private static String pgMigrateBkpDir;
	/**
	 * Empty on Linux and a double quote on Windows. It is concatenated around paths in every
	 * command list, so on Linux paths reach ProcessBuilder or the shell unquoted.
	 */
	private static String quote;
	private static File pgMigratePropsFile;
	/**
	 * Settings and one-shot flags from conf/pgmigrate_127.properties. Flags such as
	 * pg.mig.regional.status.to.central and pgfolder.missing.mailalert.sent are written back with
	 * storeProps, so they survive restarts.
	 */
	private static Properties pgMigrateProps;
	/**
	 * Connection settings of the new server. They are later extended with Server and Port entries
	 * split from its url, and Port is read back as an int.
	 */
	private static Properties newDbParamsProps;
	private static DBAdapter srcDbAdapter;
	/**
	 * Connection settings of the old server, read from the backup folder's database_params.conf.
	 * Its url and Port are rewritten to the port chosen for the old server, and its password is
	 * decrypted with CryptoUtil on every connect.
	 */
	private static Properties oldDbParamsProps;
	/**
	 * Holds only db.home, pointing at the old installation. It is given to the adapter's Postgres
	 * initializer before the old server is started and again before it is stopped.
	 */
	private static Properties oldPGProps;
	/**
	 * Set once the old server is up and the test connection passes, and cleared only when the stop
	 * script runs without an exception. While it is false, dump returns without doing work and
	 * migrateAPMPGDB keeps waiting.
	 */
	private static boolean isOldDBStarted;
	private static boolean isOldDBStartFailed;
	/**
	 * Scheduled pool sized in initialize. scheduleFetcher shuts it down on every path, so each
	 * instance accepts only one round of scheduling.
	 */
	private ScheduledExecutorService executor;
	/**
	 * Listeners keyed by module name from pgmigratelistener-config.xml. One is looked up by a
	 * status row's MODULENAME after a table succeeds, and all are iterated when per-module results
	 * are reported to central.
	 */
	private static Map<String, PGMigrateListener> pgMigrateListener;
	/**
	 * Tables still pending in this run, shared by all tasks. Each execute call removes its table
	 * in a finally block, dump polls the list to wait for parent tables, and the list becoming
	 * empty marks the last table and triggers the completion steps.
	 */
	private static List<String> tablesToMigrate;
	/**
	 * Tables whose status row was 3 at start, meaning an earlier run had begun them. execute
	 * truncates such a table in the new database before dumping it again, then removes it from
	 * this list.
	 */
	private static List<String> tablesToMigrateInProgress;
	/**
	 * Set when the table flow ends, including when it gives up early. migrateAPMPGDB uses it to
	 * decide whether to start the old server itself instead of waiting for the table flow to start
	 * it.
	 */
	private boolean isOPMMigrationCompleted;
	/**
	 * True while migrateAPMPGDB runs. stopDBServer(true) leaves the old server running while this
	 * flag is set.
	 */
	private boolean isAPMMigrationInProgress;
	/**
	 * Output and error text of the plugin database steps, joined by newlines, and stored with the
	 * plugin migration status.
	 */
	private String apmOutStream;
	/**
	 * Epoch milliseconds of the first dump call, set only once. generatePgMigSummary measures the
	 * total time from this value.
	 */
	private long startTime;
	/**
	 * Details merged into the ppmdetails file and pushed as one string to the tracking record. It
	 * is filled by initialize, scheduleFetcher and generatePgMigSummary.
	 */
	private static Map<String, String> meTrackDataMap;

	/**
	 * Resets every static field before initialize reads them, so a new instance never sees values
	 * left by an earlier one. initialize then fills in the paths, the logger, the pool and the
	 * listeners.
	 */
	private PGHistoricalMigrateUtil() {
		serverHome = null;
		patchDir = null;
		pgHome = null;
		pgOldHome = null;
		pgMigrateBkpDirName = null;
		pgMigrateBkpDir = null;
		quote = "";
		pgMigratePropsFile = null;
		pgMigrateProps = new Properties();
		newDbParamsProps = new Properties();
		srcDbAdapter = null;
		oldDbParamsProps = new Properties();
		oldPGProps = new Properties();
		isOldDBStarted = false;
		isOldDBStartFailed = false;
		pgMigrateListener = new HashMap<>();
		tablesToMigrate = Collections.synchronizedList(new ArrayList<>());
		tablesToMigrateInProgress = Collections.synchronizedList(new ArrayList<>());
		isOPMMigrationCompleted = false;
		isAPMMigrationInProgress = false;
		apmOutStream = "";
		startTime = 0;
		meTrackDataMap = new HashMap<>();
		initialize();
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance. The constructor's side
	 * effects (log folder, thread pool, listener parsing) therefore happen once.
	 */
	public static synchronized PGHistoricalMigrateUtil getInstance() {
		if (pgHistoricalMigrateUtil == null) {
			pgHistoricalMigrateUtil = new PGHistoricalMigrateUtil();
		}
		return pgHistoricalMigrateUtil;
	}

	/**
	 * Derives every path from the server.dir system property. Nearly every other method reads
	 * these static paths and the logger, so initialize must complete first.
	 */
	private void initialize() {
		isWindows = OSCheckUtil.isWindows();
		serverHome = new File(System.getProperty("server.dir")).getAbsolutePath();
		File file = new File(serverHome + File.separator + "logs" + File.separator + "pghistoricalmigrate");
		if (!file.exists()) {
			file.mkdirs();
		}
		// The log folder is created first because FileHandler fails when the folder in its pattern
		// is missing. %g in the pattern numbers the rotated files.
		logger = getLogger("pghistoricalmigrate", serverHome + File.separator + "logs" + File.separator + "pghistoricalmigrate" + File.separator + "pghistoricalmigrate_%g.txt", true);
		// Properties are loaded only when still empty and when the file exists. Otherwise every
		// later getProperty falls back to its default, and paths built from patchversion and
		// context contain the text null.
		if (pgMigrateProps.isEmpty()) {
			pgMigratePropsFile = new File(serverHome + File.separator + "conf" + File.separator + "pgmigrate_127.properties");
			if (pgMigratePropsFile.exists()) {
				pgMigrateProps = PGMigrateUtil.getInstance().loadFile(pgMigratePropsFile, logger);
			}
		}
		logger.log(Level.INFO, "--------------------------------------------------------------------------------");
		logger.log(Level.INFO, "                  PG Historical Migration Initialization Values");
		logger.log(Level.INFO, "");
		logger.log(Level.INFO, "pgMigrateProps      :: {0}", pgMigrateProps);
		patchDir = serverHome + File.separator + "Patch";
		pgHome = serverHome + File.separator + "pgsql";
		// Example: with patchversion P and context C, the old home is
		// <serverHome>/Patch/P/C/PostInstall/pg_migrate/pgsql_old. doPreCheck stops the migration
		// when this folder is missing.
		pgOldHome = new File(patchDir + File.separator + pgMigrateProps.getProperty("patchversion") + File.separator + pgMigrateProps.getProperty("context") + File.separator + "PostInstall" + File.separator + "pg_migrate" + File.separator + "pgsql_old").getAbsolutePath();
		pgMigrateBkpDirName = pgMigrateProps.getProperty("12.7.mig.bkp.dir", "12_7_Migration_Backup");
		pgMigrateBkpDir = patchDir + File.separator + pgMigrateBkpDirName;
		logger.log(Level.INFO, "isWindows           :: {0}", isWindows);
		logger.log(Level.INFO, "serverHome          :: {0}", serverHome);
		logger.log(Level.INFO, "patchDir            :: {0}", patchDir);
		logger.log(Level.INFO, "pgHome              :: {0}", pgHome);
		logger.log(Level.INFO, "pgOldHome           :: {0}", pgOldHome);
		logger.log(Level.INFO, "pgMigrateBkpDirName :: {0}", pgMigrateBkpDirName);
		logger.log(Level.INFO, "pgMigrateBkpDir     :: {0}", pgMigrateBkpDir);
		// Windows commands go through cmd /c and need quoted paths. Linux commands pass each
		// argument separately, so no quoting is added there.
		if (isWindows) {
			quote = "\"";
		}
		// The pool size defaults to half the cores, the threadpool.count property overrides it,
		// and the result is then clamped. Example: 12 cores give 6; 1 core gives 0, which is
		// raised to 1; a property value of 20 is lowered to 8.
		int systemCores = Runtime.getRuntime().availableProcessors();
		logger.log(Level.INFO, "systemCores         :: {0}", systemCores);
		int threadPool = systemCores / 2;
		/*
		 * Thread pool size is kept between 1 and 8
		 */
		threadPool = Integer.parseInt(pgMigrateProps.getProperty("threadpool.count",String.valueOf(threadPool)));
		if (threadPool < 1) {
			threadPool = 1;
		} else if (threadPool > 8) {
			threadPool = 8;
		}
		logger.log(Level.INFO, "threadPool          :: {0}", threadPool);
		meTrackDataMap.put("systemcores", String.valueOf(systemCores));
		meTrackDataMap.put("threadpool", String.valueOf(threadPool));
		// All table tasks share this pool, so at most threadPool tables are dumped at once; the
		// others wait in its queue.
		executor = Executors.newScheduledThreadPool(threadPool);
		// A parse failure is only logged. It leaves the listener map empty or partly filled, which
		// later limits the modules reported by sendPGMigrateStatustoCentral.
		constructPGMigrationListener();
		logger.log(Level.INFO, "pgMigrateListener   :: {0}", pgMigrateListener);
		logger.log(Level.INFO, "--------------------------------------------------------------------------------");
		logger.log(Level.INFO, "");
	}

	/**
	 * For each element child of each top-level node, instantiates the class named by classname
	 * through its no-argument constructor and registers it under modulename. A later element with
	 * the same modulename replaces the earlier one. Any failure stops parsing at that point and
	 * keeps the listeners registered so far.
	 */
	private void constructPGMigrationListener() {
		try {
			Document doc = XmlUtil.parseXML(Paths.get(serverHome, "conf", "pgmigratelistener-config.xml").toFile());
			NodeList children = doc.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				NodeList subchild = children.item(i).getChildNodes();
				for (int j = 0; j < subchild.getLength(); j++) {
					Node ele = subchild.item(j);
					if (ele.getNodeType() == Node.ELEMENT_NODE) {
						Element attrs = (Element) ele;
						String moduleName = attrs.getAttribute("modulename");
						String classname = attrs.getAttribute("classname");
						PGMigrateListener listener = (PGMigrateListener) Class.forName(classname).newInstance();
						listener.setModuleName(moduleName);
						pgMigrateListener.put(moduleName, listener);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "constructPGMigrationListener() :: Exception occured while trying to parse pgmigratelistener-config.xml ", e);
		}
	}

	public boolean isOldDBStartFailed() {
		return isOldDBStartFailed;
	}

	/**
	 * True only when the running server reports POSTGRESQL as its database name. Unlike
	 * isBundledPGSQL, it does not check whether the server starts its own database.
	 */
	public static boolean isPGMigrationApplicable() {
		if (!PureServerUtils.getDatabaseName().equals("POSTGRESQL")) {
			return false;
		}
		return true;
	}

	/**
	 * Entry point for the table flow: it checks bundling, loads pending tables, runs the prechecks
	 * and the old server start, then schedules one task per table. The finally block shuts the
	 * executor down on every path, early returns included. Tasks already scheduled still run, but
	 * nothing new can be submitted.
	 */
	public void scheduleFetcher() {
		try {
			logger.log(Level.INFO, "scheduleFetcher() :: Entered");
			// An external PostgreSQL has no preserved installation to copy from, so only the
			// status report and the tracking push run.
			if (!isBundledPGSQL()) {
				sendPGMigrateStatustoCentral();
				updateMETrackData();
				logger.log(Level.INFO, "scheduleFetcher() :: Not bundled PgSQL. Hence returning.");
				return;
			}

			getTablesToMigrateList();
			logger.log(Level.INFO, "scheduleFetcher() :: Count of tables to be migrated :: {0}", tablesToMigrate.size());
			logger.log(Level.INFO, "scheduleFetcher() :: tablesToMigrate :: {0}", tablesToMigrate);
			// An empty list means every row is already 0 or 1, or the lookup failed. The run then
			// ends with the same reporting as the external case.
			if (tablesToMigrate.isEmpty()) {
				isOPMMigrationCompleted = true;
				sendPGMigrateStatustoCentral();
				updateMETrackData();
				logger.log(Level.INFO, "scheduleFetcher() :: Migration has been completed already. Hence returning.");
				return;
			}
			// Marking the table flow as finished here lets a waiting migrateAPMPGDB start the old
			// server itself instead of polling for it.
			if (!doPreCheck()) {
				logger.log(Level.SEVERE, "scheduleFetcher() :: Due to some error/missing files, historical data will not be migrated.");
				isOPMMigrationCompleted = true;
				return;
			}
			if (!initializePropsAndStartOldDBServer()) {
				logger.log(Level.SEVERE, "scheduleFetcher() :: Initialization of properties or starting of old DB server was not done successfully and hence historical data will not be migrated.");
				isOPMMigrationCompleted = true;
				return;
			}
			// The delay before every table task starts has a floor of 300 seconds and defaults to
			// 600. The interval defaults to 0, negative values are raised to 0, and it is passed
			// unchanged to each runnable. Example: initial.delay=120 becomes 300.
			long initialDelay = Long.parseLong(pgMigrateProps.getProperty("initial.delay", "600"));
			if (initialDelay < 300) {
				initialDelay = 300;
			}
			long interval = Long.parseLong(pgMigrateProps.getProperty("schedule.delay", "0"));
			if (interval < 0) {
				interval = 0;
			}
			logger.log(Level.INFO, "scheduleFetcher() :: schedule time in seconds of scheduleFetcher :: initialDelay :: {0}, interval :: {1}", new Object[] {
				initialDelay,
				interval
			});
			logger.log(Level.INFO, "scheduleFetcher() :: Count of tables to be migrated that is already in progress :: {0}", tablesToMigrateInProgress.size());
			logger.log(Level.INFO, "scheduleFetcher() :: tablesToMigrateInProgress :: {0}", tablesToMigrateInProgress);
			meTrackDataMap.put("histmiginterval", String.valueOf(interval));
			// Both lookups must finish before the sort and before any task starts. execute, dump
			// and dropTableFromOldDB read the CStore list and the parent/child maps without
			// filling them.
			initializeCStoreForeignTableList();
			setChildParentTableReference();
			// containsKey puts false before true, so tables with no parent mapping come first. The
			// sort is stable, so each group keeps its query order. Example: [child, a, b] becomes
			// [a, b, child].
			tablesToMigrate.sort(Comparator.comparing(childParentTableReference::containsKey));	// Parent tables ahead of the child tables that wait for them.
			for (String tableName: tablesToMigrate) {
				// Every task gets the same delay, so the order only affects queue position within
				// the pool.
				PGHistoricalMigrateRunnable pgHisMigRunnable = new PGHistoricalMigrateRunnable(tableName, interval);
				executor.schedule(pgHisMigRunnable, initialDelay, TimeUnit.SECONDS);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "scheduleFetcher() :: Exception occured in scheduleFetcher ", e);
		} finally {
			logger.log(Level.INFO, "scheduleFetcher() :: Going to shutdown the executor");
			executor.shutdown();	// Not using executor.shutdownNow() to wait for the already submitted tasks in the thread to be completed.
			logger.log(Level.INFO, "scheduleFetcher() :: Executor shutdown is done successfully");
		}
	}

	/**
	 * Stops all work immediately: shutdownNow interrupts running tasks and drops queued ones, and
	 * the old server is stopped without checking for migrations in progress. The log handlers are
	 * then closed, so later logging from this class no longer reaches the file.
	 */
	public void stopDBServerExternally() {
		executor.shutdownNow();
		stopDBServer(false);
		if (logger != null) {
			for (Handler handler : logger.getHandlers()) {
				handler.close();
			}
		}
	}
	
	/**
	 * Bundled means persistence-configurations.xml names postgres as DBName (in any case) and sets
	 * StartDBServer to true. A parse error or a missing DBName gives false.
	 */
	private boolean isBundledPGSQL() {
		String persistencePath = serverHome + File.separator + "conf" + File.separator + "Persistence" + File.separator + "persistence-configurations.xml";
		try {
			ConfigurationParser cp = new ConfigurationParser(persistencePath);
			String dbName = cp.getConfigurationValue("DBName");
			boolean startDBServer = Boolean.valueOf(cp.getConfigurationValue("StartDBServer"));
			logger.log(Level.INFO, "isBundledPGSQL() :: dbName :: [ {0} ], startDBServer :: [ {1} ]", new Object[] {
				dbName,
				startDBServer
			});
			if (dbName.equalsIgnoreCase("postgres") && startDBServer) {
				return true;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "isBundledPGSQL() :: Exception occured while trying to parse persistence-configurations.xml ", e);
		}
		return false;
	}

	/**
	 * Runs only on a server whose role is 2, and only until the pg.mig.regional.status.to.central
	 * flag is stored as true, so each such server reports once. The update targets this server's
	 * PROBEID row. The flag is set only after sendData returns without an exception.
	 */
	private void sendPGMigrateStatustoCentral() {
		logger.log(Level.INFO, "sendPGMigrateStatustoCentral() :: Server Role :: [ {0} ], pg.mig.regional.status.to.central :: [ {1} ]", new Object[] {
			NmsUtil.getServerRole(),
			pgMigrateProps.getProperty("pg.mig.regional.status.to.central","false")
		});
		// parseBoolean of a missing property gives false, so on a role 2 server the first run
		// always passes this check.
		if (NmsUtil.getServerRole() == 2 && !Boolean.parseBoolean(pgMigrateProps.getProperty("pg.mig.regional.status.to.central"))) {
			logger.log(Level.INFO, "sendPGMigrateStatustoCentral() :: Going to update the postgres migration regional status for the probe in central server");
			try {
				SelectQuery sq = new SelectQueryImpl(new Table("PostgresMigrationStatus"));
				sq.setCriteria(new Criteria(new Column("PostgresMigrationStatus", "STATUS"), 1, QueryConstants.EQUAL));
				sq.addSelectColumn(new Column("PostgresMigrationStatus", "*"));
				DataObject dObj = DataAccess.get(sq);
				UpdateQuery upQ = new UpdateQueryImpl("PostgresMigrationRegionalStatus");
				Properties p = NmsWrapperUtil.getRegionIDProps(NOCServerCommAPI.getInstance().getRegionID());
				long moid = Long.parseLong(p.getProperty("moID"));
				logger.log(Level.INFO, "sendPGMigrateStatustoCentral() :: moid :: {0}", moid);
				upQ.setCriteria(new Criteria(new Column("PostgresMigrationRegionalStatus", "PROBEID"), moid, QueryConstants.EQUAL));
				for (String moduleName: pgMigrateListener.keySet()) {
					if (moduleName.equalsIgnoreCase("NCM")) {
						logger.log(Level.INFO, "sendPGMigrateStatustoCentral() :: moduleName [ {0} ] is skipped from updating status", moduleName);
						continue;
					}
					Iterator rows = dObj.getRows("PostgresMigrationStatus", new Criteria(new Column("PostgresMigrationStatus", "MODULENAME"), moduleName, QueryConstants.EQUAL));
					if (rows != null && rows.hasNext()) {
						logger.log(Level.SEVERE, "sendPGMigrateStatustoCentral() :: moduleName [ {0} ] is updated as failure", moduleName);
						// A module counts as failed when any of its rows has STATUS 1; one module
						// name is skipped. Column names are the upper-cased module names. Example:
						// module Xyz sets column XYZ to 1 or 0.
						upQ.setUpdateColumn(moduleName.toUpperCase(), 1);
					} else {
						logger.log(Level.INFO, "sendPGMigrateStatustoCentral() :: moduleName [ {0} ] is updated as success", moduleName);
						upQ.setUpdateColumn(moduleName.toUpperCase(), 0);
					}
				}
				com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = new com.me.opmanager.extranet.remote.communication.fw.DataObject();
				dataObject.setObjectData(upQ);
				dataObject.setOperationType(0);
				NOCServerCommAPI.getInstance().sendData(dataObject, 358, 1);
				pgMigrateProps.setProperty("pg.mig.regional.status.to.central", "true");
				PGMigrateUtil.getInstance().storeProps(pgMigrateProps, pgMigratePropsFile, "12.7 PG Migrate status", logger);
				logger.log(Level.INFO, "sendPGMigrateStatustoCentral() :: Update of postgres migration regional status for the probe in central server done successfully");
			} catch (Exception e) {
				logger.log(Level.SEVERE, "sendPGMigrateStatustoCentral() :: Exception occurred while trying to post postgres migration status to Central ", e);
			}
		}
	}

	/**
	 * Pushes tracking data only while ppmdetails_127.properties exists in the backup folder. The
	 * file's properties and meTrackDataMap are merged in both directions, the file is rewritten,
	 * and the map's toString is sent. The finally block renames the file to the _pushed name
	 * whether or not the push succeeded, so later calls find no file and only log.
	 */
	private void updateMETrackData() {
		File ppmDetails = new File(pgMigrateBkpDir + File.separator + "ppmdetails_127.properties");
		try {
			logger.log(Level.INFO, "updateMETrackData() :: Going to update details in METrackData");
			if (ppmDetails.exists()) {
				logger.log(Level.INFO, "updateMETrackData() :: Going to fetch PPM data for METrack from {0}", ppmDetails.getAbsolutePath());
				Properties ppmProps = PGMigrateUtil.getInstance().loadFile(ppmDetails, logger);
				for (String key: ppmProps.stringPropertyNames()) {
					meTrackDataMap.put(key, ppmProps.getProperty(key));
				}
				meTrackDataMap.put("iswindows", String.valueOf(isWindows));
				// The ppm keys are copied into the map before putAll, so the map's own values
				// (platform, pool size, timings) win when a key appears in both.
				ppmProps.putAll(meTrackDataMap);
				logger.log(Level.INFO, "updateMETrackData() :: Going to rewrite the file [ {0} ] with the new properties added", ppmDetails.getAbsolutePath());
				PGMigrateUtil.getInstance().storeProps(ppmProps, ppmDetails, "12.7 PPM details", logger);
				Properties meTrackDataProps = new Properties();
				meTrackDataProps.setProperty("PgSQL_Upgrade_Details", meTrackDataMap.toString());
				logger.log(Level.INFO, "updateMETrackData() :: Going to push data to METrack");
				METrack.updateRecord(meTrackDataProps, "input_OPMUpgradeData", null);
				logger.log(Level.INFO, "updateMETrackData() :: METrack data pushed successfully");
			} else {
				logger.log(Level.INFO, "updateMETrackData() :: METrack data has already been pushed");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "updateMETrackData() :: Exception occured while trying to send data for METrack ", e);
		} finally {
			if (ppmDetails.exists()) {
				File destPpmDetails = new File(pgMigrateBkpDir + File.separator + "ppmdetails_127_pushed.properties");
				try {
					logger.log(Level.INFO, "updateMETrackData() :: Going to rename the file [ {0} ] as [ {1} ]", new Object[] {
						ppmDetails.getAbsolutePath(),
						destPpmDetails.getAbsolutePath()
					});
					Files.move(ppmDetails.toPath(), destPpmDetails.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "updateMETrackData() :: Exception occured while trying to rename the file ", e);
				}
			}
		}
	}

	/**
	 * Rows at status 2 or 3 are the unfinished ones. Status 3 means an earlier run started the
	 * table, so such tables are also listed as in progress. A query failure is only logged, and
	 * scheduleFetcher then reads the empty list as nothing to migrate.
	 */
	private void getTablesToMigrateList() {
		List<String> tables = new ArrayList<>();
		tables.add("PostgresMigrationStatus");
		Criteria crit = new Criteria(new Column("PostgresMigrationStatus", "STATUS"), new int[] {
			2,
			3
		}, QueryConstants.IN);
		try {
			DataObject dObj = DataAccess.get(tables, crit);
			Iterator itr = dObj.getRows("PostgresMigrationStatus");
			while (itr.hasNext()) {
				Row r = (Row) itr.next();
				tablesToMigrate.add((String)r.get("TABLENAME"));
				if (Integer.parseInt(r.get("STATUS").toString()) == 3) {
					tablesToMigrateInProgress.add((String)r.get("TABLENAME"));
				}
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "getTablesToMigrateList() :: Exception occured while trying to fetch the table list from PostgresMigrationStatus table ", e);
		}
	}

	/**
	 * Both folders must exist: the old installation home and the backup folder holding its
	 * database_params.conf and init script. When the home is missing, a mail is sent at most once
	 * across restarts, based on the stored flag.
	 */
	public boolean doPreCheck() {
		logger.log(Level.INFO, "doPreCheck() :: Entered into doPreCheck for historical data migration");
		if (!Files.exists(Paths.get(pgOldHome))) {
			logger.log(Level.SEVERE, "doPreCheck() :: pgsql_old folder is missing, hence historical data will not be migrated.");
			if (pgMigrateProps.getProperty("pgfolder.missing.mailalert.sent","false").equals("false")) {
				logger.log(Level.SEVERE, "doPreCheck() :: Going to notify pgsql_old folder missing through mail");
				generateEmailAlert();
			}
			return false;
		}
		if (!Files.exists(Paths.get(pgMigrateBkpDir))) {
			logger.log(Level.SEVERE, "doPreCheck() :: Some folders are missing, hence historical data will not be migrated.");
			return false;
		}
		return true;
	}

	//Will be triggered whenever the pgsql_old folder is missing;

	private void generateEmailAlert() {
		// SendEmail is loaded and called by reflection with eight arguments: the message first,
		// the subject fifth, and the rest null. The flag is stored only after invoke returns, so a
		// failed send is tried again at the next precheck.
		String message = "The pgsql_old folder under <OpManagerHome>" + File.separator + "Patch" + File.separator + pgMigrateProps.getProperty("patchversion") + File.separator + pgMigrateProps.getProperty("context") + File.separator + "PostInstall" + File.separator + "pg_migrate is missing, so the Historical Database Migration has failed. Please contact our support team with the logs.";
		String sub = "Historical Database Migration failure";
		Object[] args = {
			message,
			null,
			null,
			null,
			sub,
			null,
			null,
			null
		};
		try {
			Class sendEmailClass = Class.forName("com.adventnet.nms.eventdb.SendEmail");
			if (sendEmailClass != null) {
				Method sendMailMethod = sendEmailClass.getMethod("sendMail", new Class[] {
					String.class,
					String.class,
					String.class,
					Properties.class,
					String.class,
					String[].class,
					String.class,
					String.class
				});
				sendMailMethod.invoke(sendEmailClass.newInstance(), args);
				pgMigrateProps.setProperty("pgfolder.missing.mailalert.sent", "true");
				PGMigrateUtil.getInstance().storeProps(pgMigrateProps, pgMigratePropsFile, "12.7 PG Migrate status", logger);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "generateEmailAlert() :: Error in generating the Email Alert for pgsql_old folder missing ", e);
		}
	}

	/**
	 * Builds the adapter from the DSAdapter configuration merged with the new server's parameters.
	 * It then finds a free port above the new server's port and starts the old server there. It
	 * returns true only once the old server is started and verified; any exception or an exhausted
	 * port search sets isOldDBStartFailed and returns false.
	 */
	private boolean initializePropsAndStartOldDBServer() {
		try {
			newDbParamsProps = PersistenceInitializer.getDBProps(serverHome + File.separator + "conf" + File.separator + "database_params.conf");
			oldDbParamsProps = PersistenceInitializer.getDBProps(pgMigrateBkpDir + File.separator + "conf" + File.separator + "database_params.conf");
			PersistenceInitializer.loadPersistenceConfigurations();
			String url = newDbParamsProps.getProperty("url");
			String adapterType = PersistenceInitializer.getConfigurationValue("DSAdapter");
			Properties configurationProps = PersistenceInitializer.getConfigurationProps(adapterType);
			Properties dbProps = (Properties)configurationProps.clone();
			dbProps.putAll(newDbParamsProps);
			srcDbAdapter = PersistenceInitializer.createDBAdapter(dbProps);
			srcDbAdapter.initialize(dbProps);
			newDbParamsProps.putAll(srcDbAdapter.splitConnectionURL(url));	// Splitting url to get fields such as Server and Port.
			// Points the adapter's Postgres initializer at the old home before the old server is
			// started.
			oldPGProps.setProperty("db.home", pgOldHome);
			((DefaultPostgresDBInitializer)srcDbAdapter.getDBInitializer()).initialize(oldPGProps);
			// Port must be an Integer entry after splitConnectionURL. Otherwise the unboxing cast
			// throws and the start is marked as failed.
			int port = (int) newDbParamsProps.get("Port");
			int newport = port + 1;
			// The do-while tests the count plus one ports. Example: new port 5432 with the default
			// count of 20 tries ports 5433 through 5453, 21 in all, before giving up.
			int portCheckCount = Integer.parseInt(pgMigrateProps.getProperty("oldpg.port.check.count", "20"));
			logger.log(Level.INFO, "initializePropsAndStartOldDBServer() :: New PgSQL port number :: {0}", port);
			logger.log(Level.INFO, "initializePropsAndStartOldDBServer() :: Port check count :: {0}", portCheckCount);
			do {
				if (Starter.isPortFree(newport)) {	// To identify whether current_port+1 is free or not, as the old pg server instance needs to be started in a different port than new pgsql.
					logger.log(Level.INFO, "initializePropsAndStartOldDBServer() :: Available port number for starting old PgSQL :: {0}", newport);
					logger.log(Level.INFO, "initializePropsAndStartOldDBServer() :: Going to initialize Old DB server");
					oldDbParamsProps.putAll(srcDbAdapter.splitConnectionURL(oldDbParamsProps.getProperty("url")));	// Splitting url to get fields such as Server and Port.
					logger.log(Level.INFO, "initializePropsAndStartOldDBServer() :: Old DB server url before updating port number :: [ {0} ]", oldDbParamsProps.get("url"));
					String newURL = oldDbParamsProps.getProperty("url").replaceAll(oldDbParamsProps.get("Port").toString(), "" + newport);
					logger.log(Level.INFO, "initializePropsAndStartOldDBServer() :: Old DB server url after updating port number :: [ {0} ]", newURL);
					oldDbParamsProps.put("url", newURL);
					// Port is stored as an Integer here as well, since checkPgReady and
					// getDumpCommand read it with get rather than getProperty.
					oldDbParamsProps.put("Port", newport);
					logger.log(Level.INFO, "initializePropsAndStartOldDBServer() :: Going to start the Old DB server in the url :: {0}", newURL);
					
					// startDBServer throws on failure instead of returning false, so reaching this
					// return means the old server answered a verified connection.
					isOldDBStarted = startDBServer(pgOldHome, newport);
					return true;
				}
				newport++;	// Increasing the port number and checking whether they are free or not.
				portCheckCount--;
				// Ends the search with an exception at the top of the port range, so an
				// out-of-range port is never tested.
				if (newport > 65535) {
					throw new Exception("Port is not available for starting old postgres");
				}
			} while (portCheckCount >= 0);
			// Reached only when every tested port was busy.
			isOldDBStartFailed = true;
			logger.log(Level.INFO, "initializePropsAndStartOldDBServer() :: First {0} ports were checked from {1} and none of them are free (for starting the old PostgreSQL), hence historical data will not be migrated.", new Object[] {
				pgMigrateProps.getProperty("oldpg.port.check.count", "20"),
				port + 1
			});
		} catch (Exception e) {
			isOldDBStartFailed = true;
			logger.log(Level.SEVERE, "startOldDBServer() :: isOldDBStartFailed :: {0}", isOldDBStartFailed);
			logger.log(Level.SEVERE, "initializePropsAndStartOldDBServer() :: Exception occured while initialization of properties or starting of old DB server ", e);
		}
		return false;
	}

	/**
	 * Returns at once when the server is already started. Otherwise it runs the stop script for
	 * this home to end any instance already running from it, waits 5 seconds, and repairs folder
	 * permissions. It then runs the start script, polls pg_isready, and opens a test connection,
	 * which also confirms that the server on that port uses the old data folder. The connection is
	 * only a probe and is closed in finally.
	 */
	private boolean startDBServer(String pgHome, int port) throws Exception {
		logger.log(Level.INFO, "startDBServer() :: isOldDBStarted status in historical migration flow before trying to start DB server :: {0}", isOldDBStarted);
		if (isOldDBStarted) {
			logger.log(Level.INFO, "startDBServer() :: Old DB Server has been started already in historical migration flow, hence returning without starting the DB Server");
			return true;
		}
		logger.log(Level.INFO, "startDBServer() :: Going to stop DB Server before trying to start the old DB");
		logger.log(Level.INFO, "startDBServer() :: pre stopDBServer status :: {0}", stopDBServer(pgHome));
		try {
			logger.log(Level.INFO, "startDBServer() :: Going to wait for 5 seconds before starting the old DB server...");
			Thread.sleep(5000);	// Waiting for peaceful shutdown (of old DB).
		} catch (Exception e) {
			logger.log(Level.SEVERE, "startDBServer() :: Exception occurred while waiting for 5 seconds before starting the old DB server ", e);
		}
		logger.log(Level.INFO, "startDBServer() :: Going to check and set permission old pg data directory");
		checkDataDirPermission();	// Checking permission for the data folder. If permission is not granted, then adding Authenticated Users group privilege for the data folder.
		Connection conn = null;
		try {
			logger.log(Level.INFO, "startDBServer() :: Going to start the PostgreSQL DB server of {0} in {1}", new Object[] {
				pgHome,
				port
			});
			String startPgsqlPath = serverHome + File.separator + "bin" + File.separator + "startPgSQL" + (isWindows ? ".bat" : ".sh");
			List<String> commandList = new ArrayList<>();
			if (!isWindows) {
				commandList.add("sh");
			} else {
				commandList.add(FileConstants.WIN_SYS_ROOT + "cmd.exe");
				commandList.add("/c");
			}
			// On Windows, cmd /c removes the first and last quote of a command text that starts
			// with a quote. The extra leading quote here pairs with the quote appended after the
			// port, so the script path and the home stay quoted. On Linux quote is empty.
			commandList.add(quote + quote + startPgsqlPath + quote);	// Note that the double quote / quotation mark is escaped using this format.
			commandList.add(quote + pgHome + quote);
			commandList.add(String.valueOf(port) + quote);
			logger.log(Level.INFO, "startDBServer() :: commandList to be executed :: {0}", commandList);
			PGHistoricalMigrateExecutor.getInstance().executeCommand(commandList, true);
			logger.log(Level.INFO, "startDBServer() :: Going to check isPgReady for the started db server");
			// Both the readiness check and the connection check throw on failure. The catch marks
			// the start as failed and rethrows a wrapping exception for
			// initializePropsAndStartOldDBServer.
			checkPgReady();
			logger.log(Level.INFO, "startDBServer() :: Going to check test connection for started db server");
			conn = getConnection();
			isOldDBStartFailed = false;
			return true;
		} catch (Exception e) {
			isOldDBStartFailed = true;
			logger.log(Level.SEVERE, "startDBServer() :: isOldDBStartFailed :: {0}", isOldDBStartFailed);
			logger.log(Level.SEVERE, "startDBServer() :: Exception occured while starting the DB server :: pgHome :: [ {0} ], port :: [ {1} ]", new Object[] {
				pgHome,
				port
			});
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new Exception("Unable to start old PostgreSQL server for historical migration", e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
					conn = null;
				} catch (Exception e) {
					logger.log(Level.SEVERE, "startDBServer() :: Exception occured while trying to close connection object ", e);
				}
			}
		}
	}

	/**
	 * Runs the stop script for the given home and returns true when the command ran without an
	 * exception; the script's exit status is not checked here. Quotes follow the same cmd /c rule
	 * as the start command, with the closing quote attached to the last argument.
	 */
	private boolean stopDBServer(String pgHome) {
		try {
			logger.log(Level.INFO, "stopDBServer() :: Going to stop the postgres DB server of {0}", pgHome);
			String stopPgsqlPath = serverHome + File.separator + "bin" + File.separator + "stopPgSQL" + (isWindows ? ".bat" : ".sh");
			List<String> commandList = new ArrayList<>();
			if (!isWindows) {
				commandList.add("sh");
			} else {
				commandList.add(FileConstants.WIN_SYS_ROOT + "cmd.exe");
				commandList.add("/c");
			}
			commandList.add(quote + quote + stopPgsqlPath + quote);
			commandList.add(quote + pgHome + quote + quote);
			logger.log(Level.INFO, "stopDBServer() :: commandList to be executed :: {0}", commandList);
			PGHistoricalMigrateExecutor.getInstance().executeCommand(commandList, true);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "stopDBServer() :: Exception occured while trying to stop the DB server ", e);
			return false;
		}
		return true;
	}

	/**
	 * Chooses the check by platform. Both branches call setDataDirPrivileges at most once and only
	 * log their errors, so the start continues even if the permissions stay unchanged.
	 */
	private void checkDataDirPermission() {
		logger.log(Level.INFO, "checkDataDirPermission() :: Going to check data directory permission");
		if (isWindows) {
			checkDataDirPermissionForWindows();
		} else {
			checkDataDirPermissionForLinux();
		}
		logger.log(Level.INFO, "checkDataDirPermission() :: Checking data directory permission completed");
	}

	/**
	 * For each of data and ext_conf under the old home, runs icacls /findsid for each SID. Only
	 * the first output line is checked: no output, or a line starting with SID Found, counts as
	 * present. The first SID found missing runs setDataDirPrivileges once and ends all further
	 * checks.
	 */
	private void checkDataDirPermissionForWindows() {
		logger.log(Level.INFO, "checkDataDirPermissionForWindows() :: Going to check data directory permission for Windows");
		try {
			String binDir = serverHome + File.separator + "bin";
			String[] subDirList = {
				"data",
				"ext_conf"
			};
			// icacls must exist under SystemRoot\system32. Without it the check ends and the
			// permissions are left as they are.
			String systemRoot = System.getenv("SystemRoot") + File.separator + "system32";
			logger.log(Level.INFO, "checkDataDirPermissionForWindows() :: System Root Location :: {0}", systemRoot);
			String icaclsEXE = systemRoot + File.separator + "icacls.exe";
			if (new File(icaclsEXE).exists()) {
				logger.log(Level.INFO, "Executable exe Availbale in :: {0}", icaclsEXE);
			} else {
				logger.log(Level.SEVERE, "checkDataDirPermissionForWindows() :: icacls.exe file does not exist in :: {0}", icaclsEXE);
				return;
			}
			/*
			Everyone       *S-1-3-0
			SYSTEM         *S-1-5-18
			Administrators *S-1-5-32-544
			 */
			String[] sidList = {
				"*S-1-3-0",
				"*S-1-5-18",
				"*S-1-5-32-544",
				"NT AUTHORITY\\NetworkService",
				System.getenv("USERDOMAIN") + "\\" + System.getProperty("user.name")
			};
			for (int subdirNo = 0; subdirNo < subDirList.length; subdirNo++) {
				String dbHome = pgOldHome + File.separator + subDirList[subdirNo];
				logger.log(Level.INFO, "Subdir to be processed for permission :: {0}", dbHome);
				for (int i = 0; i < sidList.length; i++) {
					File filepath = new File(binDir);
					List<String> command = new ArrayList<>();
					BufferedReader in = null;
					try {
						command.add(FileConstants.WIN_SYS_ROOT + "icacls.exe");
						command.add(dbHome);
						command.add("/findsid");
						command.add(sidList[i]);
						ProcessBuilder processBuilder = new ProcessBuilder(command);
						processBuilder.directory(filepath);
						logger.log(Level.INFO, "command :: {0}", processBuilder.command());
						Process process = processBuilder.start();
						in = new BufferedReader(new InputStreamReader(process.getInputStream()));
						logger.log(Level.INFO, "");
						logger.log(Level.INFO, "****************************** Start ******************************");
						String outputLine = null;
						String isAuthenticatedUserAvailable = null;
						boolean flag = false;
						if (in != null) {
							while ((outputLine = in.readLine()) != null) {
								if (!flag) {
									isAuthenticatedUserAvailable = outputLine;
									flag = true;
								}
								Calendar cal = Calendar.getInstance();
								SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
								logger.log(Level.INFO, sdf.format(cal.getTime()) + " : " + outputLine);
								logger.log(Level.INFO, "");
							}
							logger.log(Level.INFO, "icacls.exe command executed successfully.");
							logger.log(Level.INFO, "****************************** End *******************************");
							logger.log(Level.INFO, "");
						} else {
							logger.log(Level.SEVERE, "icacls.exe command execution failed.");
						}
						logger.log(Level.INFO, "Is Authenticated Users SID Available :: {0}", isAuthenticatedUserAvailable);
						if (isAuthenticatedUserAvailable == null || isAuthenticatedUserAvailable.startsWith("SID Found")) {
							continue;
						}
						logger.log(Level.SEVERE, "Authenticated Users Privilege is Not availbale in data folder");
						setDataDirPrivileges();
						logger.log(Level.SEVERE, "checkDataDirPermissionForWindows() :: Returning without other checks as setDataDirPrivileges() done");
						return;
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception in icacls.exe command execution ", e);
					} finally {
						try {
							if (in != null) {
								in.close();
							}
						} catch (Exception e) {
							logger.log(Level.SEVERE, "Exception while closing stream objects ", e);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "checkDataDirPermissionForWindows() :: Exception while trying to find Authenticated Users privilege for data directory ", e);
		}
	}

	/**
	 * Reads the output of ls -l on the old home. Entries ending in data or ext_conf pass when the
	 * line starts with drwx and mentions postgres anywhere, as owner or as group. The first entry
	 * that fails runs setDataDirPrivileges and stops the reading. waitFor comes after the reading,
	 * so the process has ended before destroy.
	 */
	private void checkDataDirPermissionForLinux() {
		logger.log(Level.INFO, "checkDataDirPermissionForLinux() :: Going to check data directory permission for Linux");
		BufferedReader br = null;
		List<String> command = new ArrayList<>();
		try {
			command.add("ls");
			command.add("-l");
			command.add(pgOldHome);
			logger.log(Level.INFO, "checkDataDirPermissionForLinux() :: command :: {0}", command);
			ProcessBuilder processBuilder = new ProcessBuilder(command);
			Process check = processBuilder.start();
			br = new BufferedReader(new InputStreamReader(check.getInputStream()));
			String line;
			while ((line = br.readLine()) != null) {
				logger.log(Level.INFO, line);
				if (line.endsWith("data") || line.endsWith("ext_conf")) {
					if (line.startsWith("drwx") && line.contains("postgres")) {
						logger.log(Level.INFO, "checkDataDirPermissionForLinux() :: Permission for directory is already available for the user postgres");
					} else {
						logger.log(Level.SEVERE, "checkDataDirPermissionForLinux() :: Authenticated Users Privilege is Not availbale for folder");
						setDataDirPrivileges();
						logger.log(Level.SEVERE, "checkDataDirPermissionForLinux() :: Returning without other checks as setDataDirPrivileges() done");
						break;
					}
				}
			}
			check.waitFor();
			check.destroy();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "checkDataDirPermissionForLinux() :: Exception while trying to find Authenticated Users privilege for data directory ", e);
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "checkDataDirPermission() :: Exception while closing BufferedReader objects ", e);
			}
		}
	}

	/**
	 * Runs the backup folder's initPgsql script from its bin folder, with DB_HOME_OLD set to the
	 * old home. On Linux the script is first made executable with chmod 755. Failures are only
	 * logged.
	 */
	private void setDataDirPrivileges() {
		logger.log(Level.INFO, "setDataDirPrivileges() :: Going to set data directory privilege");
		List<String> commandList = new ArrayList<>();
		logger.log(Level.INFO, "setDataDirPrivileges() :: Going to set Authenticated Users Privilege for Data Folder");
		String binDir = pgMigrateBkpDir + File.separator + "bin";
		String initPgsqlPath = binDir + File.separator + "initPgsql" + (isWindows ? ".bat" : ".sh");
		try {
			if (isWindows) {
				commandList.add(FileConstants.WIN_SYS_ROOT + "cmd.exe");
				commandList.add("/c");
			} else {
				commandList.add("sh");
				changePermissionOfFile(initPgsqlPath, "755");
			}
			commandList.add(quote + initPgsqlPath + quote);
			Map<String, String> envMap = new HashMap<>();
			envMap.put("DB_HOME_OLD", pgOldHome);
			logger.log(Level.INFO, "setDataDirPrivileges() :: commandList to be executed :: {0}", commandList);
			PGHistoricalMigrateExecutor.getInstance().executeCommand(commandList, binDir, envMap, true);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "setDataDirPrivileges() :: Exception occurred while trying to set Authenticated Users privilege for data directory using initPgsql ", e);
		}
	}

	/**
	 * Does nothing on Windows. chmod -R is used, so a folder argument changes everything below it.
	 * Executor errors are logged and not rethrown, despite the throws clause.
	 */
	private void changePermissionOfFile(String filePath, String permission) throws IOException, InterruptedException {
		if (!isWindows) {
			logger.log(Level.INFO, "changePermissionOfFile() :: Going to change the permission for the file(linux case only) :: {0}", filePath);
			List<String> commandList = new ArrayList<>();
			commandList.add("chmod");
			commandList.add("-R");
			commandList.add(permission);
			commandList.add(quote + filePath + quote);
			try {
				logger.log(Level.INFO, "changePermissionOfFile() :: commandList to be executed :: {0}", commandList);
				PGHistoricalMigrateExecutor.getInstance().executeCommand(commandList, true);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "changePermissionOfFile() :: Exception occured while trying to change the permission for the file ", e);
			}
		}
	}

	/**
	 * Polls pg_isready against the old server's host and port until it exits 0, meaning
	 * connections are accepted. Attempts default to 30 and the pause between them to 30 seconds
	 * (floor 30), and each probe waits up to 120 seconds, so the default worst case is about 30 ×
	 * 150 seconds. The counter is compared with !=, so a count of 0 or less keeps polling until
	 * the server is ready.
	 */
	private void checkPgReady() throws Exception {
		logger.log(Level.INFO, "checkPgReady() :: Going to check isPgReady");
		int retryCount = Integer.parseInt(pgMigrateProps.getProperty("pgready.retry.count", "30"));
		int pgReadyDelay = Integer.parseInt(pgMigrateProps.getProperty("pgready.delay", "30"));
		if (pgReadyDelay < 30) {
			pgReadyDelay = 30;
		}
		logger.log(Level.INFO, "checkPgReady() :: retryCount :: {0}, pgReadyDelay :: {1}", new Object[] {
			retryCount,
			pgReadyDelay
		});
		String host = "localhost";
		Matcher mat = Pattern.compile("(jdbc.*)://(.*):(\\d+)/(.*)").matcher(oldDbParamsProps.getProperty("url"));
		if (mat.matches()) {
			host = mat.group(2);
		}
		// The port comes from the Port entry set during the port search, not from the url.
		String port = String.valueOf(oldDbParamsProps.get("Port"));
		String username = oldDbParamsProps.getProperty("username");
		String pgReadyPath = pgOldHome + File.separator + "bin" + File.separator + "pg_isready" + (isWindows ? ".exe" : "");
		List<String> commandList = new ArrayList<>();
		commandList.add(quote + pgReadyPath + quote);
		commandList.add("--host");
		commandList.add(host);
		commandList.add("--port");
		commandList.add(port);
		commandList.add("-t");
		commandList.add(Integer.toString(120));
		commandList.add("--username");
		commandList.add(username);
		logger.log(Level.INFO, "checkPgReady() :: commandList :: {0}", commandList);
		int retry = 0;
		while (retry != retryCount) {
			retry++;
			int isPgReadyStatus = isPgReady(commandList);
			logger.log(Level.INFO, "checkPgReady() :: Attempt [ {0} / {1} ] :: isPgReadyStatus :: {2}", new Object[] {
				retry,
				retryCount,
				isPgReadyStatus
			});
			if (isPgReadyStatus == 0) {
				return;
			}
			logger.log(Level.INFO, "checkPgReady() :: Waiting for {0} seconds...", pgReadyDelay);
			try {
				Thread.sleep(pgReadyDelay * 1000);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "checkPgReady() :: Exception in sleep Thread ", e);
			}
		}
		throw new Exception("PostgreSQL is not ready for accepting connection. Giving up after 10 retries.");
	}

	/**
	 * Returns pg_isready's exit code, or -1 when no attempt completed. Only an IOException from
	 * starting the command is retried, up to pbRetryCount times (default 10), 2 seconds apart. The
	 * rethrow on the last attempt lands in the outer catch and also gives -1, which checkPgReady
	 * treats as not ready.
	 */
	private int isPgReady(List<String> commandList) {
		int exitCode = -1;
		try {
			int pbRetryCount = Integer.parseInt(pgMigrateProps.getProperty("pbRetryCount", "10"));
			Properties result = new Properties();	// Note that this is used a placeholder for result of the command output, if any.
			int i = 1;
			while (i <= pbRetryCount) {
				try {
					logger.log(Level.INFO, "isPgReady() :: process attempt :: " + i + " / " + pbRetryCount);
					logger.log(Level.INFO, "isPgReady() :: commandList to be executed :: {0}", commandList);
					result = PGHistoricalMigrateExecutor.getInstance().executeCommand(commandList, pgOldHome + File.separator, true);
					exitCode = (int) result.get("exitCode");
					return exitCode;
				} catch (IOException e) {
					if (i == pbRetryCount) {
						logger.log(Level.SEVERE, "isPgReady() :: IOException occured on final attempt. Hence going to throw exception");
						throw e;
					}
					logger.log(Level.SEVERE, "isPgReady() :: IOException occured while processing. Going to retry after 2 seconds... ", e);
				}
				logger.log(Level.INFO, "isPgReady() :: Waiting for 2 seconds...");
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					logger.log(Level.SEVERE, "isPgReady() :: Exception in sleep Thread ", e1);
				}
				i++;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "isPgReady() :: Exception occured while checking pg_isready ", e);
		}
		logger.log(Level.INFO, "isPgReady() :: exitCode :: {0}", exitCode);
		return exitCode;
	}

	/**
	 * Tries to connect up to 10 times, 5 seconds apart, and rethrows the tenth failure. It then
	 * compares the server's data_directory with <old home>/data by canonical path. A different
	 * PostgreSQL already listening on the chosen port is therefore rejected and its connection
	 * closed. The caller owns and closes the returned connection.
	 */
	private Connection getConnection() throws Exception {
		logger.log(Level.INFO, "getConnection() :: Going to get connection from old db server");
		Connection conn = null;
		int retryCount = 0;
		while (retryCount != 10) {
			try {
				retryCount++;
				conn = DriverManager.getConnection(oldDbParamsProps.getProperty("url"), oldDbParamsProps.getProperty("username"), CryptoUtil.decrypt(oldDbParamsProps.getProperty("password"), 2));
				break;
			} catch (Exception e) {
				logger.log(Level.SEVERE, "getConnection() :: retryCount :: {0}", retryCount);
				if (retryCount == 10) {
					throw e;
				}
				logger.log(Level.INFO, "getConnection() :: Waiting for 5 seconds...");
				if (conn == null) {
					try {
						Thread.sleep(5000);	// Waiting for some time to connect to DB.
					} catch (Exception e1) {
						logger.log(Level.SEVERE, "getConnection() :: exception in sleep Thread ", e1);
					}
				}
			}
		}
		String dataDir = getDBSystemProperty(conn, "data_directory");
		File connDataDirFile = new File(dataDir);
		File dataDirFile = new File(pgOldHome + File.separator + "data");
		logger.log(Level.INFO, "getConnection() :: currConDataDir :: {0}", connDataDirFile.getCanonicalPath());
		logger.log(Level.INFO, "getConnection() :: dataDirFile :: {0}", dataDirFile.getCanonicalPath());
		if (!connDataDirFile.getCanonicalPath().equals(dataDirFile.getCanonicalPath())) {
			conn.close();
			throw new Exception("another instance of postgres is running in this port");
		}
		return conn;
	}

	/**
	 * Runs SHOW for one server setting and returns the first column of the first row, or null when
	 * no row comes back. The property text is joined into the SQL, so callers pass only fixed
	 * setting names.
	 */
	private String getDBSystemProperty(Connection conn, String property) throws Exception {
		String value = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			String query = "SHOW " + property;
			logger.log(Level.INFO, "getDBSystemProperty() :: Query to be executed :: {0}", query);
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			if (rs.next()) {
				value = rs.getString(1);
			} else {
				logger.log(Level.INFO, "getDBSystemProperty() :: Could not fetch the result for the property :: {0}", property);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
		return value;
	}



	//Dump
	public void dump(String tableName) {
		// Entry point for one table. A child table first waits until each of its parents has left
		// tablesToMigrate, sleeping parenttable.status.check.interval seconds (default and floor
		// 30) between checks, with no limit on attempts. It then records the start time on the
		// first call and migrates the table through _pghistoricalmigrate, unless the old server
		// has been stopped. All exceptions are logged here, so the task never throws.
		try {
			if(childParentTableReference.containsKey(tableName)) {
				logger.log(Level.INFO, "upgradeUsingDump() :: Going to verify historical data migration status for Parent tables of {0}" ,tableName);
				String[] parentTable = childParentTableReference.get(tableName);			
				for(int ind = 0; ind < parentTable.length; ind++) {
					logger.log(Level.INFO, "upgradeUsingDump() :: Child table :: {0} ::: Parent table :: {1}" , new Object[] {
						tableName,
						parentTable[ind]
					});
					int retryCount = 1;
					long retryInterval =  Long.parseLong(pgMigrateProps.getProperty("parenttable.status.check.interval", "30"));
					if (retryInterval < 30) {
						retryInterval = 30;
					}
					// A parent leaves tablesToMigrate in execute's finally whether it succeeds or
					// fails, so the wait ends when the parent's attempt ends, not only when it
					// succeeds.
					while(tablesToMigrate.contains(parentTable[ind])) {
						logger.log(Level.INFO, "upgradeUsingDump() :: Historical data migration not completed for Parent table. Going to sleep for {0} sec. Process attempt :: {1} for Table: {2}", new Object[] {
							retryInterval,
							retryCount,
							tableName
						});
						try {
							Thread.sleep(retryInterval * 1000);			
						}catch(Exception e) {
							logger.log(Level.INFO, "upgradeUsingDump() :: Exception occurred while executing thread sleep." ,e);
						}
						retryCount++;
					}
					logger.log(Level.INFO, "upgradeUsingDump() :: Historical data migration completed for Parent Table {0}. Going to proceed historical data migration for Table: {1}" ,new Object[] {
						parentTable[ind],
						tableName
					});
				}
			}
			if (startTime == 0) {
				startTime = System.currentTimeMillis();
			}
			logger.log(Level.INFO, "upgradeUsingDump() :: Historical data migration for the table :: {0}", tableName);
			// When the old server is stopped, for example by stopDBServerExternally, the remaining
			// tasks return without touching their status rows. Those tables stay pending for the
			// next start.
			if (!isOldDBStarted) {
				logger.log(Level.SEVERE, "upgradeUsingDump() :: Old DB has been stopped. Not going to proceed historical data migration for the table :: {0} currently", tableName);
				return;
			}	
			File pgUpgradeDir = new File(serverHome + File.separator + "_pghistoricalmigrate");
			if (!pgUpgradeDir.exists()) {
				pgUpgradeDir.mkdirs();
			}
			// false and null choose the table path: only the data section is copied, into the
			// table's existing definition.
			handleMigration(pgUpgradeDir, tableName, false, null);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "dump() :: Exception occurred while trying to dump table :: {0}", tableName);
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Tables receive only the data section, into definitions that already exist. The empty plugin
	 * database needs pre-data (table definitions) before the rows and post-data (indexes,
	 * constraints) after them, following pg_dump's section split.
	 */
	private void handleMigration(File scriptDir, String tableName, boolean isAPMPlugin, String pluginDBName) throws Exception {
		logger.log(Level.INFO, "handleMigration() :: scriptDir :: {0}, tableName :: {1}, isAPMPlugin :: {2}, pluginDBName :: {3}", new Object[] {
			scriptDir.getAbsolutePath(),
			tableName,
			isAPMPlugin,
			pluginDBName
		});
		// Gives owner and others read, write and execute on the script folder (Linux only). Dump
		// commands wrapped by getSudoCommand run as the postgres user and write section files
		// there.
		changePermissionOfFile(scriptDir.getAbsolutePath(), "757");
		if (!isAPMPlugin) {
			migrateSection(scriptDir, PGMigrateSection.DATA, tableName, isAPMPlugin, pluginDBName);
		} else {
			migrateSection(scriptDir, PGMigrateSection.PRE_DATA, tableName, isAPMPlugin, pluginDBName);
			migrateSection(scriptDir, PGMigrateSection.DATA, tableName, isAPMPlugin, pluginDBName);
			migrateSection(scriptDir, PGMigrateSection.POST_DATA, tableName, isAPMPlugin, pluginDBName);
		}
	}

	/**
	 * Builds a dump command and a restore command for one section. Data sections run piped in one
	 * shell step. Plugin pre-data and post-data are dumped to a file, which has its search_path
	 * line rewritten and is then restored with psql -f. The section file is removed before and
	 * after, even when a step throws.
	 */
	private void migrateSection(File scriptDir, PGMigrateSection section, String tableName, boolean isAPMPlugin, String pluginDBName) throws Exception {
		// The file is named after the section's string form and placed in the script folder.
		Path dataFile = Paths.get(scriptDir.getAbsolutePath(), section + ".sql");	// Used only for pre_data and post_data sections.
		if (dataFile.toFile().exists()) {
			DeleteUtil.delete(dataFile);
		}
		try {
			List<String> dumpCommand = getDumpCommand(pgOldHome, scriptDir, oldDbParamsProps, tableName, section, isAPMPlugin, pluginDBName);
			List<String> restoreCommand = getRestoreCommand(pgHome, newDbParamsProps, (section == PGMigrateSection.PRE_DATA || section == PGMigrateSection.POST_DATA) ? dataFile : null, isAPMPlugin, pluginDBName);	// dataFile for pre_data and post_data, null for other sections.
			String password = oldDbParamsProps.getProperty("password");
			// Every piped command is run with writeToFile true, because the | must be read by a
			// shell. As a separate ProcessBuilder argument it would reach pg_dump as a literal
			// word.
			if (!isAPMPlugin) {
                                dumpCommand.add("|");
                                dumpCommand.addAll(restoreCommand);
                                if (!execute(dumpCommand, password, true, scriptDir, tableName)) {// No I18N
                                    throw new MigrationFailureException("Migration failed for " + section);// NO I18N
                                }
			} else {
				if (section == PGMigrateSection.PRE_DATA || section == PGMigrateSection.POST_DATA) {
					// The plugin steps without a pipe pass false, so on Linux the command runs
					// directly, without a temp script.
					if (!executeForAPMPlugin(dumpCommand, password, false, scriptDir, pluginDBName)) {
						throw new MigrationFailureException("APM Dumping failed for " + section);
					}
					String extensionSchema = newDbParamsProps.getProperty("extension.schema", "public");
					handleSearchPath(dataFile, extensionSchema);
					if (!executeForAPMPlugin(restoreCommand, password, false, scriptDir, pluginDBName)) {
						throw new MigrationFailureException("APM Restoration failed for " + section);
					}
				} else {
	                                dumpCommand.add("|");
	                                dumpCommand.addAll(restoreCommand);
	                                if (!executeForAPMPlugin(dumpCommand, password, true, scriptDir, pluginDBName)) {// No I18N
	                                    throw new MigrationFailureException("APM Migration failed for " + section);// NO I18N
	                                }
				}
			}
		} finally {
			if (dataFile.toFile().exists()) {
				DeleteUtil.delete(dataFile);
			}
		}
	}

	private List<String> getDumpCommand(String oldPGHome, File scriptDir, Properties srcDbParams, String tableName, PGMigrateSection section, boolean isAPMPlugin, String pluginDBName) {
		String hostAddress = getHostAddress((String) srcDbParams.get("Server"));
		List<String> commandList = new ArrayList<>();
		commandList.add(quote + oldPGHome + File.separator + "bin" + File.separator + (isWindows ? "pg_dump.exe" : "pg_dump") + quote);
		commandList.add("-U");
		commandList.add(srcDbParams.getProperty("username"));
		commandList.add("-p");
		commandList.add(String.valueOf(srcDbParams.get("Port")));
		commandList.add("-h");
		commandList.add(hostAddress);
		if (section == PGMigrateSection.DATA) {
			commandList.add("-a");
			// A null table name occurs only for the whole plugin database; rows then load with
			// triggers disabled.
			if (tableName == null) {
				commandList.add("--disable-triggers");
			}
			// section.name() gives the enum constant's name, so after the replace DATA becomes
			// data and PRE_DATA becomes pre-data.
			commandList.add("--section=" + section.name().replace("_", "-").toLowerCase(Locale.ENGLISH));
		}
		if (tableName != null) {
			commandList.add("-t");
			commandList.add(tableName);
		}
		if (section == PGMigrateSection.PRE_DATA || section == PGMigrateSection.POST_DATA) {
			commandList.add("--section=" + section.name().replace("_", "-").toLowerCase(Locale.ENGLISH));
			commandList.add("-N");
			commandList.add("pg_catalog");
			commandList.add("-f");
			commandList.add(quote + scriptDir + File.separator + section + ".sql" + quote);
		}
		commandList.add("-x");
		commandList.add("-w");	// This option will make pg_dump to skip asking password.
		if (!isAPMPlugin) {
			commandList.add(srcDbParams.getProperty("DBName"));
		} else {
			commandList.add(pluginDBName);
		}
		List<String> sudoCommand = getSudoCommand(commandList, scriptDir.toString(), oldPGHome, scriptDir.toString());
		if (sudoCommand != null) {
			return sudoCommand;
		} else {
			return commandList;
		}
	}

	/**
	 * Only the exact name localhost is resolved to its numeric address. Any other host, or a
	 * failed lookup, is returned unchanged.
	 */
	private String getHostAddress(String hostName) {
		if (hostName != null && hostName.equals("localhost")) {
			try {
				return InetAddress.getByName(hostName).getHostAddress();
			} catch (UnknownHostException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		return hostName;
	}

	/**
	 * Returns null unless running as root on Linux. In that case the command becomes su postgres
	 * -m -c with one string: a cd into the script folder, then the arguments joined by spaces.
	 * Example: [pg_dump, -U, u, db] in /x gives su postgres -m -c "cd /x; pg_dump -U u db". -m
	 * keeps the caller's environment, so PGPASSWORD reaches pg_dump.
	 */
	private List<String> getSudoCommand(List<String> commandList, String scriptDir, String ...valuesToEncode) {
		if (!isWindows && MigrationUtil.isCurrentUserLinuxRootUser()) {
			List<String> sudoCommand = new ArrayList<>();
			sudoCommand.add("su");
			sudoCommand.add("postgres");
			sudoCommand.add("-m");
			sudoCommand.add("-c");
			StringJoiner stringJoiner = new StringJoiner(" ");
			stringJoiner.add("cd").add(quote + scriptDir + quote + ";");
			commandList.forEach(val -> {
				if (Arrays.stream(valuesToEncode).anyMatch(val::contains)) {
					stringJoiner.add(quote + val + quote);
				} else {
					stringJoiner.add(val);
				}
			});
			sudoCommand.add(stringJoiner.toString());
			return sudoCommand;
		}
		return null;
	}

	/**
	 * Builds psql arguments for the new server. -f is added only for pre-data and post-data files;
	 * otherwise psql reads the piped dump on standard input.
	 */
	private List<String> getRestoreCommand(String newPGHome, Properties destDbParams, Path file, boolean isAPMPlugin, String pluginDBName) {
		String hostAddress = getHostAddress((String) destDbParams.get("Server"));
		List<String> commandList = new ArrayList<>();
		commandList.add(quote + newPGHome + File.separator + "bin" + File.separator + (isWindows ? "psql.exe" : "psql") + quote);
		commandList.add("-U");
		commandList.add(destDbParams.getProperty("username"));
		commandList.add("-p");
		commandList.add(String.valueOf(destDbParams.get("Port")));
		commandList.add("-h");
		commandList.add(hostAddress);
		if (file != null) {
			commandList.add("-f");
			commandList.add(quote + file.toString() + quote);
		}
		commandList.add("-w");	// This option will make psql to skip asking password.
		if (!isAPMPlugin) {
			commandList.add(destDbParams.getProperty("DBName"));
		} else {
			commandList.add(pluginDBName);
		}
		return commandList;
	}

	/**
	 * Runs one table's piped dump and restore and settles its status row. The order is: mark
	 * status 3, run the command (or stream a CStore table with COPY), check the output, retry with
	 * truncation, then on failure fall back to a COPY backup of the old table. The row ends at 0
	 * after success, after a working fallback, or when the table is missing from the old database
	 * or is a raw table missing from the new one. It ends at 1 when the fallback fails. The
	 * RuntimeExceptions thrown below for those last cases are caught and give a false result.
	 */
	private boolean execute(List<String> commandList, String password, boolean writeToFile, File scriptDir, String tableName) {
            Map<String, String> envMap = new HashMap<>();
            // The Windows prefix is added before the temp file is written, so the chcp step ends
            // up inside the script.
            setAdditionOptsForDumpCmd(envMap, commandList, password);// No I18N
            String tempFilePath = null;
            try {
                // migrateSection always passes true here, so a temp script is written on every
                // platform and run through sh or cmd /c.
                if (isWindows || writeToFile) {
                    tempFilePath = writeToFile(commandList, scriptDir);
                }
                List<String> extCmdList = new ArrayList<>();
                if (tempFilePath != null) {
                    logger.log(Level.INFO, "execute() :: Executing all commands in temp file");// No I18N
                    if (!isWindows) {
                            extCmdList.add("sh");// No I18N
                    } else {
                            extCmdList.add(FileConstants.WIN_SYS_ROOT + "cmd.exe");// No I18N
                            extCmdList.add("/c");// No I18N
                    }
                    extCmdList.add(quote + tempFilePath + quote);// No I18N
                } else {
                    extCmdList = commandList;
                }
                // A table left at status 3 by an earlier run may already hold some rows;
                // truncating first keeps them from clashing with the fresh dump. Parent tables use
                // CASCADE, which also empties tables that reference them. A truncate error is
                // logged and the dump goes ahead.
                if (tablesToMigrateInProgress.contains(tableName)) {
                    logger.log(Level.INFO, "execute() :: tableName [ {0} ] is already marked as in progress. Clearing the table in progress data to dump the table freshly", tableName);// No I18N
                    ResultSet rs = null;
                    try {
                        rs = NmsUtil.relapi.query("Select count(*) from " + tableName);// No I18N
                        if (rs.next()) {
                            logger.log(Level.INFO, "execute() :: Row count for table {0} is {1} before truncating the table which was marked as in progress", new Object[]{tableName, rs.getString(1)});// No I18N
                        }
                        logger.log(Level.INFO, "execute() :: Going to truncate entries from table {0} which was marked as in progress before trying to dump", tableName);// No I18N
                        if(parentTableList.contains(tableName)) {
                            NmsUtil.relapi.execute("TRUNCATE TABLE " + tableName + " CASCADE");// No I18N
                        }else {
                            NmsUtil.relapi.execute("TRUNCATE TABLE " + tableName);// No I18N
                        }

                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "execute() :: Exception occured while trying to truncate the table. Ignoring the exception to proceed with the migration ", e);// No I18N
                    } finally {
                        if (rs != null) {
                            try {
                                rs.close();
                                rs = null;
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "execute() :: Exception occured while trying to close result set ", e);// No I18N
                            }
                        }
                    }
                    // remove returns whether the table was in the list; that value is what gets
                    // logged as the status.
                    logger.log(Level.INFO, "execute() :: Removing tableName [ {0} ] from in progress status flag with status {1}", new Object[]{tableName, tablesToMigrateInProgress.remove(tableName)});// No I18N
                }
                logger.log(Level.INFO, "execute() :: Going to update in progress status for the table {0}", tableName);// No I18N
                // updateStatusOnly leaves TIME and COMMENTS untouched. The 3 is what sends the
                // table down the in-progress path if this run is interrupted.
                updateTableStatus(tableName, 3, null, false, true);
                logger.log(Level.INFO, "execute() :: Command to be executed :: {0}", extCmdList);
                Properties result = null;
                // CStore foreign tables skip pg_dump and are streamed with COPY. Their result has
                // no output, so checkForErrorDuringUpgrade reports success unless the copy threw;
                // a thrown copy leaves the row at 3.
                if (!cstoreForeignTableList.contains(tableName.toLowerCase())) {
                    result = executeScript(extCmdList, envMap, tableName, true);// No I18N
                } else {
                    result = executeCopyCStoreTable(tableName);// No I18N
                }
                boolean isDumpSuccessful = checkForErrorDuringUpgrade(result);
                logger.log(Level.INFO, "execute() :: Dump status for table :: {0}, status :: {1}", new Object[] { tableName, isDumpSuccessful });// No I18N
                if (!isDumpSuccessful) {
                    checkAndHandlePgSQLCorruption(result.getProperty("pgsqlErrorMsg"), tableName);
                }
                String outStream = result.getProperty("output");// No I18N
                logger.log(Level.INFO, "execute() :: primary attempt outStream for the table :: {0} -> outStream :: {1}", new Object[]{tableName, outStream});// NO I18N
                int retry = 1;
                // Retries run while retry < pbRetryCount, starting at 1. Example: the default of
                // 10 allows up to 9 retries, 10 runs in all. The three messages below set it to 2,
                // which allows one retry.
                int pbRetryCount = Integer.parseInt(pgMigrateProps.getProperty("pbRetryCount", "10"));
                if(!isDumpSuccessful && outStream != null && (outStream.toLowerCase(Locale.ENGLISH).contains("duplicate key value violates unique constraint") //No I18N
                                || outStream.toLowerCase(Locale.ENGLISH).contains("no matching tables were found")//No I18N
                                || (outStream.toLowerCase(Locale.ENGLISH).contains("relation \"") && outStream.toLowerCase(Locale.ENGLISH).contains(tableName.toLowerCase() + "\" does not exist")))) {//No I18N
                    pbRetryCount = 2;
                }
                // Each retry waits 2 seconds and truncates the new table (CASCADE for parents), so
                // rows loaded by the failed run are not duplicated. An exception during a retry is
                // logged and still counts as an attempt, and outStream is refreshed from the last
                // result in finally.
                while (!isDumpSuccessful && retry < pbRetryCount) {
                    try {
                        logger.log(Level.INFO, "execute() :: upgradeUsingDump :: process attempt :: " + retry + " / " + (pbRetryCount - 1));// No I18N
                        logger.log(Level.INFO, "execute() :: {0} has been failed during dump", tableName);// No I18N
                        logger.log(Level.INFO, "execute() :: Going to wait for 2 seconds to retry table {0}...", tableName);// No I18N
                        Thread.sleep(2000);
                        logger.log(Level.INFO, "execute() :: Going to truncate entries from table {0} for retrying", tableName);// No I18N
                        if(parentTableList.contains(tableName)) {
                            NmsUtil.relapi.execute("TRUNCATE TABLE " + tableName + " CASCADE");// No I18N
                        }else {
                            NmsUtil.relapi.execute("TRUNCATE TABLE " + tableName);// No I18N
                        }
                        logger.log(Level.INFO, "execute() :: Going to retry dump for the failed table :: {0}", tableName);// No I18N
                        if (!cstoreForeignTableList.contains(tableName.toLowerCase())) {
                            result = executeScript(extCmdList, envMap, tableName, true);// No I18N
                        } else {
                            result = executeCopyCStoreTable(tableName);// No I18N
                        }
                        isDumpSuccessful = checkForErrorDuringUpgrade(result);
                        logger.log(Level.INFO, "execute() :: Retry dump status for table :: {0} | status :: {1}", new Object[] { tableName, isDumpSuccessful });// No I18N
                        if (!isDumpSuccessful) {
                            checkAndHandlePgSQLCorruption(result.getProperty("pgsqlErrorMsg"), tableName);
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "execute() :: Exception occured while trying to delete / retry for the failed table during dump ", e);// No I18N
                    } finally {
                        retry++;
                        outStream = result.getProperty("output");// No I18N
                    }
                }
                // On success the table is dropped from the old server (except parent and child
                // tables), then its status is set to 0 with listener post-processing.
                if (isDumpSuccessful) {
                    dropTableFromOldDB(tableName);
                    updateTableStatus(tableName, 0, outStream, true, false);
                    logger.log(Level.INFO, "execute() :: PostgreSQL upgrade success for the table :: {0}", tableName);// No I18N
                } else {
                    boolean copyStatus = false;
                    boolean isOPMRawTableMissing = false;
                    // pg_dump reports no matching tables when the old database lacks the table.
                    // The row is then marked 0 without listener post-processing, and the throw
                    // leads to the false result.
                    if(outStream.toLowerCase(Locale.ENGLISH).contains("no matching tables were found")){
                            logger.log(Level.INFO, "execute() :: Table does not exist in old DB. Backup and dropping of table :: {0} is not done", tableName);// No I18N
                            updateTableStatus(tableName,0, outStream, false, false);
                            logger.log(Level.INFO, "execute() :: PostgreSQL upgrade failed for the table :: {0} as the table does not exist in old DB", tableName);// No I18N
                            logger.log(Level.INFO, "execute() :: Marked success entry for the table :: {0} as the table does not exist in old DB", tableName);// No I18N
                            logger.log(Level.INFO, "execute() :: Error details for the table :: {0} -> Error :: {1}", new Object[] { tableName, outStream });// No I18N
                            throw new RuntimeException("PostgreSQL upgrade failed for the table :: " + tableName);// No I18N
                    } else {
                    	// Fallback: copies the old table's rows to
                    	// Failed_Tables_Backup/<table>.sql and loads them into the new table with
                    	// COPY. A backup failure is caught below and leaves copyStatus false.
                    	try {
                            String bkpFile = failedTableDataBkpFromOldDB(tableName);
                            copyStatus = retryFailedTableDataFromOldDB(tableName, bkpFile);
                            logger.log(Level.INFO, "execute() :: PostgreSQL copy command status :: {0}", String.valueOf(copyStatus));// No I18N
                            // When the error names this table as a missing relation, the old table
                            // is kept and its status row is read to check the metatable and module
                            // names tested below. Any other error drops the old table after the
                            // fallback, whatever the fallback's result.
                            if(!(outStream.toLowerCase(Locale.ENGLISH).contains("relation \"")&& outStream.toLowerCase(Locale.ENGLISH).contains(tableName.toLowerCase() + "\" does not exist"))) {
                            dropTableFromOldDB(tableName);
                                } else {
                                    logger.log(Level.INFO, "execute() :: Not going to drop the table :: {0} from old DB Server", tableName);// No I18N
                                    try {
                                        SelectQuery sq = new SelectQueryImpl(new Table("PostgresMigrationStatus"));// No I18N
                                        sq.addSelectColumn(new Column("PostgresMigrationStatus", "*"));// No I18N
                                        sq.setCriteria(new Criteria(new Column("PostgresMigrationStatus","TABLENAME"),tableName, QueryConstants.EQUAL));// No I18N
                                        DataObject dataObj = DataAccess.get(sq);
                                        if(!dataObj.isEmpty()) {
                                            Row row = dataObj.getRow("PostgresMigrationStatus");// No I18N
                                            String metaTable = (String)row.get("METATABLE");// No I18N
                                            String module = (String)row.get("MODULENAME");// No I18N
                                            if(metaTable.equals("OpMRawTable") && module.equals("OpManager")) {
                                                isOPMRawTableMissing = true;
                                                logger.log(Level.SEVERE, "execute() :: OpMRawTable {0} does not exists in new DB. Hence table will not be migrated.", tableName);// No I18N
                                            }
                                        }
                                    } catch(Exception ex) {
                                        logger.log(Level.SEVERE, "execute() :: Exception while trying to skip OpMRAW table.", ex);// No I18N
                                    }
                                }
                	}	catch (Exception e) {
                            logger.log(Level.SEVERE, "execute() :: Exception while trying to backup table. Hence retry for the same is not possible ", e);// No I18N
                        }
                    // A raw table missing from the new database is marked 0 without listener
                    // post-processing and ends as a false result, overriding the copy result.
                    if(isOPMRawTableMissing) {
                        logger.log(Level.INFO, "execute() :: Table does not exist in new DB. Dropping of table :: {0} is not done", tableName);// No I18N
                        updateTableStatus(tableName, 0, outStream, false, false);
                        logger.log(Level.INFO, "execute() :: PostgreSQL upgrade failed for the table :: {0} as the table does not exist in new DB", tableName);// No I18N
                        logger.log(Level.INFO, "execute() :: Marked success entry for the table :: {0} as the table does not exist in new DB", tableName);// No I18N
                        logger.log(Level.INFO, "execute() :: Error details for the table :: {0} -> Error :: {1}", new Object[] { tableName, outStream });// No I18N
                        throw new RuntimeException("PostgreSQL upgrade failed for the table :: " + tableName);// No I18N
                    }
			// This is the only place a table ends at status 1. A working copy gets 0 with listener
			// post-processing, the same as a clean dump.
			if(!copyStatus) {
                            updateTableStatus(tableName, 1, outStream, false, false);
                                        logger.log(Level.INFO, "execute() :: PostgreSQL upgrade failed for the table :: {0}", tableName);// No I18N
                                        logger.log(Level.INFO, "execute() :: Error details for the table :: {0} -> Error :: {1}", new Object[] { tableName, outStream });// No I18N
                                        throw new RuntimeException("PostgreSQL upgrade failed for the table :: " + tableName);// No I18N
                            } else {
                                                logger.log(Level.INFO, "execute() :: PostgreSQL copy command success for the table :: {0}", tableName);// No I18N
                                                updateTableStatus(tableName, 0, outStream, true, false);	
                            }
			}
                    }
                return true;
        } catch (Exception e) {
                logger.log(Level.SEVERE, "execute() :: Problem during upgrade for the table :: {0}", tableName);// No I18N
                logger.log(Level.SEVERE, "execute() :: Exception during upgrade ", e);// No I18N
                return false;
        } finally {
                // The removal and the emptiness check share one lock, so exactly one task sees the
                // list become empty and runs the completion steps.
                boolean isLastTable;
                synchronized (tablesToMigrate) {
                        tablesToMigrate.remove(tableName);
                        isLastTable = tablesToMigrate.isEmpty();
                }
                if (tempFilePath != null) {
                        File extFile = Paths.get(tempFilePath).toFile();
                    if (extFile.exists()) {
                        logger.log(Level.INFO, "execute() :: Cleaning up temp file {0}", extFile.getAbsolutePath());// No I18N
                        FileUtils.deleteFile(extFile);
                    }
                }
                // Completion order: report to central, stop the old server, copy its logs, back up
                // the logs into the backup folder, zip that folder, and delete the work folder.
                // Then come the event, the summary and the post changes. stopDBServer(true) leaves
                // the server up while the plugin migration is running.
                if (isLastTable) {
                        isOPMMigrationCompleted = true;
                        sendPGMigrateStatustoCentral();
                        stopDBServer(true);
						copyUpgradeLogs();
						backupLogs();
						zipPgsqlMigBkpDir();
						deleteDirectory(new File(serverHome + File.separator + "_pghistoricalmigrate"));
						generatePgMigCompletedEvent();
						generatePgMigSummary();	// Generating the summary after copying upgrade logs and creating backup files.
						doPostPgMigChanges();
                        logger.log(Level.INFO, "");
                        logger.log(Level.INFO, "-----------------------------------------");
                        logger.log(Level.INFO, "PG Historical data migration is completed");
                        logger.log(Level.INFO, "-----------------------------------------");
                        logger.log(Level.INFO, "");
                }
        }
		}

	/**
	 * Puts the old server's password in PGPASSWORD for the child process. On Windows it also sets
	 * the client encoding to UTF-8 and, unless ignore.chcp is true, inserts the three items at
	 * index 0 in reverse order. The list then begins with chcp 65001 & before the dump command.
	 */
	private void setAdditionOptsForDumpCmd(Map<String, String> envMap, List<String> commandList, String password) {
		envMap.put("PGPASSWORD", password);
		if (isWindows) {
			envMap.put("PGCLIENTENCODING", "utf-8");
			if (!Boolean.parseBoolean(pgMigrateProps.getProperty("ignore.chcp", "false"))) {
				commandList.add(0, "&");		// CAUTION: DO NOT CHANGE THE ORDERING / INDEXING of this else there would be a runtime error.
				commandList.add(0, "65001");	// Using this chcp command to force the console to move to UTF-8.
				commandList.add(0, "chcp");
			}
		}
	}

	private String writeToFile(List<String> commandList, File scriptDir) throws FileNotFoundException, IOException {
		String tempFileName = "temp_" + UUID.randomUUID() + (isWindows ? ".bat" : ".sh");
		File tempFile = Paths.get(scriptDir.getAbsolutePath(), tempFileName).toFile();
		if (tempFile.exists()) {
			FileUtils.deleteFile(tempFile);
		}
		logger.log(Level.INFO, "writeToFile() :: Writing commands {0} to temp file :: {1}", new Object[] {
			commandList,
			tempFile.getAbsolutePath()
		});
		try (RandomAccessFile f = new RandomAccessFile(tempFile.getAbsolutePath(), "rw")) {
			if (isWindows) {
				f.write(("@echo off").getBytes());
			}
			if (tempFile.length() != 0) {
				f.seek(tempFile.length());
				f.write(System.getProperty("line.separator").getBytes());	// Moving to append at the end of file if it is not empty ( to avoid overriding the existing content).
			}
			for (String cmd : commandList) {
				f.write(cmd.getBytes());
				f.write(" ".getBytes());
			}
		}
		return tempFile.getAbsolutePath();
	}

	/**
	 * Runs the command through the executor from the server home, with the given environment and
	 * the error and ignore lists. Only an IOException from starting the command is retried, up to
	 * pbRetryCount times (default 10), 2 seconds apart; the last one is rethrown. With a count of
	 * 0 or less nothing runs and an empty result is returned.
	 */
	private Properties executeScript(List<String> commandList, Map<String, String> envMap, String loggingValue, boolean logStream) throws Exception {
		Properties result = new Properties();
		try {
			int pbRetryCount = Integer.parseInt(pgMigrateProps.getProperty("pbRetryCount", "10"));
			int i = 1;
			while (i <= pbRetryCount) {
				try {
					logger.log(Level.INFO, "execPgUpgradeScript() :: process attempt :: " + i + " / " + pbRetryCount + " for :: " + loggingValue);
					logger.log(Level.INFO, "execPgUpgradeScript() :: commandList to be executed :: {0}", commandList);
					result = PGHistoricalMigrateExecutor.getInstance().executeCommand(commandList, serverHome, envMap, 60000, true, getErrMsgList(), getIgnoreMsgList());
					return result;
				} catch (IOException e) {
					if (i == pbRetryCount) {
						logger.log(Level.SEVERE, "execPgUpgradeScript() :: IOException occured on final attempt for [ {0} ]. Hence going to throw exception", loggingValue);
						throw e;
					} else {
						logger.log(Level.SEVERE, "execPgUpgradeScript() :: I/O error while executing command. Going to retry after 2 secs for {0} [ {1} ]", new Object[] {
							serverHome,
							loggingValue
						});
						logger.log(Level.SEVERE, e.getMessage(), e);
					}
					logger.log(Level.INFO, "execPgUpgradeScript() :: {0}, Waiting for 2 seconds...", loggingValue);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e1) {
						logger.log(Level.SEVERE, "execPgUpgradeScript() :: Exception occured while trying to migrate :: {0}", loggingValue);
						logger.log(Level.SEVERE, e1.getMessage(), e1);
					}
					i++;
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "execPgUpgradeScript() :: Exception occured while trying to migrate {0}", loggingValue);
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw e;
		}
		return result;
	}

	/**
	 * Lower-case substrings searched for in the lower-cased output. Any match marks the run as
	 * failed, including pg_dump's no matching tables message.
	 */
	private List<String> getErrMsgList() {
		List<String> errMsgList = new ArrayList<>();
		errMsgList.add(" ignored.");
		errMsgList.add("error:");
		errMsgList.add("fatal:");
		errMsgList.add("failed: could not connect to server");
		errMsgList.add("no matching tables were found");
		return errMsgList;
	}

	/**
	 * In checkForErrorDuringUpgrade, any output containing this text is treated as clean, even if
	 * it also contains an error text.
	 */
	private List<String> getIgnoreMsgList() {
		List<String> ignoreMsgList = new ArrayList<>();
		ignoreMsgList.add("owner of extension");
		return ignoreMsgList;
	}

	/**
	 * Returns true for null output, which covers CStore copies. Otherwise, on the first error
	 * match, it stores the text from the first "error:" up to the next line break as pgsqlErrorMsg
	 * for corruption handling. Example: output "pg_dump: error: query failed\n..." stores "error:
	 * query failed". When no line break follows, the extraction throws and is logged, and the
	 * result is still false.
	 */
	private boolean checkForErrorDuringUpgrade(Properties result) {
		List<String> errMsgList = getErrMsgList();
		List<String> ignoreMsgList = getIgnoreMsgList();
			String line = result.getProperty("output");
		try {
			if (line != null) {
				boolean toIgnore = false;
				if (ignoreMsgList != null) {
					for (String ignoreMsg: ignoreMsgList) {
						if (line.toLowerCase(Locale.ENGLISH).contains(ignoreMsg)) {
							toIgnore = true;
						}
					}
				}
				if (errMsgList != null && !toIgnore) {
					for (String errMsg: errMsgList) {
						if (line.toLowerCase(Locale.ENGLISH).contains(errMsg)) {
							logger.log(Level.SEVERE, "checkForErrorDuringUpgrade() :: Error :::: {0}", line);
							try {
								if (line.toLowerCase(Locale.ENGLISH).indexOf("error:") != -1) { // Extracting the pgsql error line starting with 'error:' for corruption handling.
									String pgsqlErrorMsg = line.substring(line.toLowerCase(Locale.ENGLISH).indexOf("error:"), line.indexOf("\n", line.toLowerCase(Locale.ENGLISH).indexOf("error:")));
									result.setProperty("pgsqlErrorMsg", pgsqlErrorMsg);
								}
							} catch (Exception e) {
								logger.log(Level.SEVERE, "checkForErrorDuringUpgrade() :: Exception occurred while trying to fetch corruption message from pg_dump error.", e);
							}
							return false;
						}
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "checkForErrorDuringUpgrade() :: Error ", e);
			return false;
		}
		return true;
	}

	/**
	 * Reads the whole section file as UTF-8 and replaces pg_dump's exact empty search_path call
	 * with one naming the extension schema, quoted as an identifier. Example with the default:
	 * set_config('search_path', '"public"', false). Text that does not match exactly is left as it
	 * is.
	 */
	private void handleSearchPath(Path preData, String extensionSchema) throws IOException {
		String content = new String(Files.readAllBytes(preData), StandardCharsets.UTF_8);
		content = content.replace("SELECT pg_catalog.set_config('search_path', '', false);", "SELECT pg_catalog.set_config('search_path', '\"" + extensionSchema + "\"', false);");
		Files.write(preData, content.getBytes(StandardCharsets.UTF_8));
	}

	private void createMissingTableSchema(String tableName) {
		if (checkTableExistInNewDB(tableName)) {
			logger.log(Level.INFO, "createMissingTableSchema() :: Table exist in new database. Hence skipping schema creation");
			return;
		}
		File bkpFile = new File(pgMigrateBkpDir + File.separator + "Error_Tables_Schema" + File.separator + tableName.toLowerCase() + ".sql");
		boolean isBackupExist = bkpFile.exists();
		logger.log(Level.INFO, "createMissingTableSchema() :: isBackupExist :: {0}", isBackupExist);
		if (!isBackupExist) {
			logger.log(Level.INFO, "createMissingTableSchema() :: Backup doesn't exist for the missing table. Hence returning");
			return;
		}
		try {
			String dumpCmd = pgHome + File.separator + "bin" + File.separator + "psql";
			if (isWindows) {
				dumpCmd = dumpCmd + ".exe";
			}
			List<String> commandList = new ArrayList<>();
			String hostAddress = getHostAddress((String) newDbParamsProps.get("Server"));
			commandList.add(quote + dumpCmd + quote);
			commandList.add("-U");
			commandList.add(newDbParamsProps.getProperty("username"));
			commandList.add("-p");
			commandList.add(String.valueOf(newDbParamsProps.get("Port")));
			commandList.add("-h");
			commandList.add(hostAddress);
			commandList.add("-w");	// This option will make psql to skip asking password.
			commandList.add("-f");
			commandList.add(quote + bkpFile.getAbsolutePath() + quote);
			commandList.add(oldDbParamsProps.getProperty("DBName"));
			Map<String, String> envMap = new HashMap<>();
			DBParamsParser dbparser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
			String dbPassword = dbparser.getPassword();
			envMap.put("PGPASSWORD", dbPassword);
			logger.log(Level.INFO, "createMissingTableSchema() :: commandList to be executed :: {0}", commandList);
			PGHistoricalMigrateExecutor.getInstance().executeCommand(commandList, serverHome, envMap, 60000, true, null, null);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "createMissingTableSchema() :: Exception occured while trying to create schema for the missing table ", e);
		}
	}
	
        private boolean checkTableExistInNewDB(String tableName) {
            boolean isTableExistInNewDB = true;
            try {
                final String query = "Select 1 from " + tableName + " limit 1";
                NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            } catch (Exception e) {
                isTableExistInNewDB = false;
                logger.log(Level.SEVERE, "isPgReady() :: Table doesn't exist in new database. Exception trace while checking ", e);
            }
            logger.log(Level.INFO, "checkTableExistInNewDB() :: tableName :: {0}, isTableExistInNewDB :: {1}", new Object[] {
                tableName,
                isTableExistInNewDB
            });
            return isTableExistInNewDB;
	}

	/**
	 * Parent and child tables from the reference map are never dropped from the old server. Other
	 * tables are dropped over a fresh connection, CStore tables as foreign tables with IF EXISTS.
	 * A failure is only logged, so the status update that follows still runs.
	 */
	private void dropTableFromOldDB(String tableName) throws SQLException {
		if(!parentTableList.contains(tableName) && !childParentTableReference.containsKey(tableName)) {
			try (Connection connection = DriverManager.getConnection(oldDbParamsProps.getProperty("url"), oldDbParamsProps.getProperty("username"), CryptoUtil.decrypt(oldDbParamsProps.getProperty("password"), 2)); Statement stmt = connection.createStatement()) {
				logger.log(Level.INFO, "dropTableFromOldDB() :: Going to drop the table :: {0} from old DB Server", tableName);
				String sql = getDropTableQuery(tableName);
				stmt.executeUpdate(sql);
				logger.log(Level.INFO, "dropTableFromOldDB() :: Dropping the table :: {0} is successfully", tableName);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "dropTableFromOldDB() :: Exception occured while trying to drop the table ", e);
			}
		}else {
			logger.log(Level.INFO, "dropTableFromOldDB() :: Skipping drop the table :: {0} from old DB Server", tableName);
		}
	}

	private String getDropTableQuery(String tableName){
		if (cstoreForeignTableList.contains(tableName.toLowerCase())) {
			return "DROP FOREIGN TABLE IF EXISTS " + tableName;
		}
		return "DROP TABLE " + tableName;
	}

	/**
	 * Sets STATUS on the table's row. Unless updateStatusOnly is set, it also sets TIME to now and
	 * sets COMMENTS, cut to 996 characters plus "..." (999 in all) when longer than 1000. With
	 * updateMetaTable, the row is read back and its module's listener gets handlePostMigration
	 * with the METATABLE value. Only DataAccessException is caught here.
	 */
	private void updateTableStatus(String tableName, int status, String comments, boolean updateMetaTable, boolean updateStatusOnly) {
		try {
			if(!updateStatusOnly && comments != null && comments.length() > 1000) {
				comments = comments.substring(0,996) + "...";
			}
			Criteria crit = new Criteria(new Column("PostgresMigrationStatus", "TABLENAME"), tableName, QueryConstants.EQUAL);
			UpdateQuery updateQuery = new UpdateQueryImpl("PostgresMigrationStatus");
			updateQuery.setCriteria(crit);
			updateQuery.setUpdateColumn("STATUS", status);
			if (!updateStatusOnly) {
				updateQuery.setUpdateColumn("TIME", System.currentTimeMillis());
				updateQuery.setUpdateColumn("COMMENTS", comments);
			}
			DataAccess.update(updateQuery);
			if(updateMetaTable) {
				SelectQuery sq = new SelectQueryImpl(new Table("PostgresMigrationStatus"));
				sq.addSelectColumn(new Column("PostgresMigrationStatus", "*"));
				sq.setCriteria(new Criteria(new Column("PostgresMigrationStatus","TABLENAME"),tableName, QueryConstants.EQUAL));
				DataObject dataObj = DataAccess.get(sq);
				if(!dataObj.isEmpty()) {
					Row row = dataObj.getRow("PostgresMigrationStatus");
					String metaTable = (String)row.get("METATABLE");
					String module = (String)row.get("MODULENAME");
					pgMigrateListener.get(module).handlePostMigration(tableName, metaTable);
				}
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "updateTableStatus() :: Exception occured while updating the table status from PostgresMigrationStatus table ", e);
		}
	}

	/**
	 * Streams SELECT * of the old table with COPY TO STDOUT, in text format, into
	 * Failed_Tables_Backup/<table>.sql as UTF-8, overwriting any earlier file, and returns its
	 * path. Exceptions are rethrown, so the caller skips the reload.
	 */
	private String failedTableDataBkpFromOldDB(String tableName) throws Exception {
		String bkpPath = pgMigrateBkpDir + File.separator + "Failed_Tables_Backup";
		File bkpDir = new File(bkpPath);
		if (!bkpDir.exists()) {
			bkpDir.mkdirs();
		}
		bkpPath = bkpPath + File.separator + tableName + ".sql";
		try (Connection connection = DriverManager.getConnection(oldDbParamsProps.getProperty("url"), oldDbParamsProps.getProperty("username"), CryptoUtil.decrypt(oldDbParamsProps.getProperty("password"), 2)); OutputStreamWriter osWriter = new OutputStreamWriter(new FileOutputStream(new File(bkpPath)), StandardCharsets.UTF_8)) {
			logger.log(Level.SEVERE, "failedTableDataBkpFromOldDB() :: Going to take backup for the table :: {0} from old DB Server", tableName);
			String sql = "COPY (Select * from " + tableName + ") TO STDOUT";
			CopyManager cm = new CopyManager((BaseConnection) connection);
			logger.log(Level.SEVERE, "failedTableDataBkpFromOldDB() :: Backup for the table [ {0} ] from old DB Server is going to be copied using query [ {1} ]", new Object[] {
				tableName,
				sql
			});
			logger.log(Level.SEVERE, "failedTableDataBkpFromOldDB() :: [ {0} ] table with [ {1} ] rows is taken as backup into following path [ {2} ] from old DB Server is successfully", new Object[] {
				tableName,
				cm.copyOut(sql, osWriter),
				bkpPath
			});
		} catch (Exception e) {
			logger.log(Level.SEVERE, "failedTableDataBkpFromOldDB() :: Exception occured while trying to backup the table from old db server ", e);
			throw e;
		}
		return bkpPath;
	}

	/**
	 * Reloads the backup with COPY FROM STDIN after truncating the new table without CASCADE. The
	 * new server's password is used as loaded, whereas the old one is decrypted. The backup file
	 * is deleted only after a successful load, so a failed one stays on disk. A missing file or a
	 * folder path returns false.
	 */
	private boolean retryFailedTableDataFromOldDB(String tableName, String bkpPath) throws SQLException {
		logger.log(Level.INFO, "retryFailedTableDataFromOldDB() :: Going to restore backup from the table :: {0} from old DB Server", tableName);
		boolean toRet = true;
		File bkpFile = new File(bkpPath);
		if (bkpFile != null && bkpFile.exists() && !bkpFile.isDirectory()) {
			try (Connection connection = DriverManager.getConnection(newDbParamsProps.getProperty("url"), newDbParamsProps.getProperty("username"), newDbParamsProps.getProperty("password")); InputStreamReader isReader = new InputStreamReader(new FileInputStream(bkpFile), StandardCharsets.UTF_8)) {
				logger.log(Level.INFO, "retryFailedTableDataFromOldDB() :: Going to truncate entries from table {0} of new DB Server for retrying using copy command", tableName);// No I18N
				NmsUtil.relapi.execute("TRUNCATE TABLE " + tableName);// No I18N
				String sql = "COPY " + tableName + " FROM STDIN";
				CopyManager cm = new CopyManager((BaseConnection) connection);
				logger.log(Level.INFO, "retryFailedTableDataFromOldDB() :: Restored Backup for the table [ {0} ] from old DB Server with row count [ {1} ] using query [ {2} ]", new Object[] {
					tableName,
					cm.copyIn(sql, isReader),
					sql
				});
			} catch (Exception e) {
				logger.log(Level.SEVERE, "retryFailedTableDataFromOldDB() :: Exception occured while trying to restore backup of the table from old db server ", e);
				toRet = false;
			}
			if (toRet) {
				logger.log(Level.INFO, "retryFailedTableDataFromOldDB() :: Deleting backup file path [ {0} ] with status [ {1} ]", new Object[] {
					bkpFile.getAbsolutePath(),
					bkpFile.delete()
				});
			}
			return toRet;
		} else {
			logger.log(Level.SEVERE, "retryFailedTableDataFromOldDB() :: Invalid backup file :: {0}", bkpPath);
		}
		return false;
	}

	/**
	 * Stops the old server only if it was started. With checkParallelExecution, it also stays up
	 * while table tasks remain or the plugin migration runs, so whichever of the two flows
	 * finishes last stops it. The stopscript system property is set to true for the stop, then
	 * restored to its earlier value, or cleared if it had none.
	 */
	private void stopDBServer(boolean checkParallelExecution) {
		if (isOldDBStarted) {
			logger.log(Level.INFO, "stopDBServer() :: checkParallelExecution :: {0}", checkParallelExecution);
			if (checkParallelExecution) {
				boolean isOPMMigrationInProgress = !tablesToMigrate.isEmpty();
				logger.log(Level.INFO, "stopDBServer() :: isOPMMigrationInProgress :: {0}", isOPMMigrationInProgress);
				logger.log(Level.INFO, "stopDBServer() :: isAPMMigrationInProgress :: {0}", isAPMMigrationInProgress);
				if (isOPMMigrationInProgress || isAPMMigrationInProgress) {
					logger.log(Level.WARNING, "stopDBServer() :: Returning without stop old DB server as one or more migration is in progress for internal call");
					return;
				}
			}
			logger.log(Level.INFO, "stopDBServer() :: Going to stop old postgres");
			((DefaultPostgresDBInitializer)srcDbAdapter.getDBInitializer()).initialize(oldPGProps);
			String baseValue = System.getProperty("stopscript");
			System.setProperty("stopscript", "true");
			if (stopDBServer(pgOldHome)) {
				isOldDBStarted = false;
			}
			logger.log(Level.INFO, "stopDBServer() :: Restoring / clearing stopscript baseValue :: {0} accordingly", baseValue);
			if (baseValue != null) {
				System.setProperty("stopscript", baseValue);
			} else {
				System.clearProperty("stopscript");
			}
		}
	}

	/**
	 * Copies the pg_log folders of both installations into logs/pghistoricalmigrate as pg_log_old
	 * and pg_log_new. A missing folder is skipped and errors are only logged.
	 */
	private void copyUpgradeLogs() {
		File logsBackupFolder = Paths.get(serverHome, "logs", "pghistoricalmigrate").toFile();
		try {
			File oldPgLogs = Paths.get(pgOldHome, "data", "pg_log").toFile();
			if (oldPgLogs.exists()) {
				copyDirectory(oldPgLogs, new File(logsBackupFolder, "pg_log_old"));
			}
			File newPgLogs = Paths.get(pgHome, "data", "pg_log").toFile();
			if (newPgLogs.exists()) {
				copyDirectory(newPgLogs, new File(logsBackupFolder, "pg_log_new"));
			}
		} catch (Exception e){
			logger.log(Level.SEVERE, "copyUpgradeLogs() :: Exception occured while copying upgrade logs ", e);
		}
	}

	/**
	 * Recursive copy: folders are created level by level and files go to copyFile, which
	 * overwrites existing targets. The log line is written only when a folder is newly created.
	 */
	private void copyDirectory(File src, File dest) throws IOException {
		if (src.isDirectory()) {
			//Creating the destination directory
			if (!dest.exists()) {
				dest.mkdir();
				logger.log(Level.INFO, "copyDirectory() :: Copied {0} To {1}", new Object[] {
					src.getAbsolutePath(),
					dest.getAbsolutePath()
				});
			}
			String[] files = src.list();
			//Running the function for other file too
			for (String file: files) {
				File srcFile = new File(src, file);
				File destFile = new File(dest, file);
				//recursive copy
				copyDirectory(srcFile, destFile);
			}

		} else {
			copyFile(src, dest);
		}

	}

	/**
	 * Copies bytes in 2048-byte chunks. It creates the target's parent folders first and truncates
	 * any existing target.
	 */
	private void copyFile(File sourceFile, File destinationFile) throws IOException {
		logger.log(Level.INFO, "copyFile() :: Entered into copyFile :: sourceFile :: [{0}], destinationFile :: [{1}]",new Object[]{sourceFile,destinationFile});
		int BUFFER_LENGTH = 2048;
		destinationFile.getParentFile().mkdirs();
		InputStream in = null;
		OutputStream out = null;

		try {
			in = new FileInputStream(sourceFile);
			out = new FileOutputStream(destinationFile);

			byte[] data = new byte[BUFFER_LENGTH];
			int count;
			while((count = in.read(data, 0, BUFFER_LENGTH)) != -1) {
				out.write(data, 0, count);
			}
			out.flush();
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Copies files into a new time-stamped folder in the backup directory, which zipPgsqlMigBkpDir
	 * then includes. Files come from logs and logs/pghistoricalmigrate in ascending name order,
	 * skipping folders and .lck lock files. All pghistoricalmigrate files are taken, plus up to 5
	 * stderr files, and up to 5, 10 and 10 updatemgrlog files ending in .txt, .txt.1 and .txt.2.
	 * The counters span both folders.
	 */
	private void backupLogs() {
		logger.log(Level.INFO, "backupLogs() :: Going to copy pgdumplog into {0} folder", pgMigrateBkpDir);
		File patchLogDir = new File(pgMigrateBkpDir + File.separator + "pghistoricalmigrate_" + new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime()));
		if (!patchLogDir.exists()) {
			logger.log(Level.INFO, "backupLogs() :: Going to create backup directory for pghistoricalmigrate log :: {0}", patchLogDir.getAbsolutePath());
			patchLogDir.mkdirs();
		}
		if (pgMigratePropsFile.exists()) {
			try {
				logger.log(Level.INFO, "backupLogs() :: Going to backup {0} file", pgMigratePropsFile.getAbsolutePath());
				copyFile(pgMigratePropsFile, new File(patchLogDir.getPath() + File.separator + pgMigratePropsFile.getName()));
			} catch (IOException e) {
				logger.log(Level.SEVERE, "backupLogs() :: Exception occurred while trying to backup pgMigratePropsFile ", e);
			}
		}
		int stderrCount = 0;
		int updMrgPreInvCount = 0;
		int updMrgPreJREInvCount = 0;
		int updMrgPostJREInvCount = 0;
		List<String> logsFolderPathList = new ArrayList<>();
		logsFolderPathList.add(serverHome + File.separator + "logs");
		logsFolderPathList.add(serverHome + File.separator + "logs" + File.separator + "pghistoricalmigrate");
		for (String logsFolderPath: logsFolderPathList) {
			File[] logFiles = new File(logsFolderPath).listFiles();
			Arrays.sort(logFiles);
			for (File file : logFiles) {
				try {
					if (!file.isDirectory() && !file.getName().endsWith(".lck")) {
						if (file.getName().startsWith("pghistoricalmigrate")) {
							copyFile(file, new File(patchLogDir.getPath() + File.separator + file.getName()));
						} else if (file.getName().startsWith("stderr") && file.length() <= (15*1024*1024) && stderrCount < 5) {	// Keeping 15 MB of stderr log at max to avoid large size of backup.
							stderrCount++;
							copyFile(file, new File(patchLogDir.getPath() + File.separator + file.getName()));
						} else if (file.getName().startsWith("updatemgrlog")) {
							if (file.getName().endsWith(".txt") && updMrgPreInvCount < 5) {
								updMrgPreInvCount++;
								copyFile(file, new File(patchLogDir.getPath() + File.separator + file.getName()));
							} else if (file.getName().endsWith(".txt.1") && updMrgPreJREInvCount < 10) {
								updMrgPreJREInvCount++;
								copyFile(file, new File(patchLogDir.getPath() + File.separator + file.getName()));
							} else if (file.getName().endsWith(".txt.2") && updMrgPostJREInvCount < 10) {
								updMrgPostJREInvCount++;
								copyFile(file, new File(patchLogDir.getPath() + File.separator + file.getName()));
							}
						}
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "backupLogs() :: Exception occurred while trying to backup " + file.getAbsolutePath(), e);
				}
			}
		}
	}

	/**
	 * Zips the backup folder into logs/pghistoricalmigrate/<backup folder name>.zip, replacing any
	 * earlier zip. The connection and customer config files and tools/postgres are left out,
	 * matched by absolute path. Everything else goes in, including the folder written by
	 * backupLogs.
	 */
	private void zipPgsqlMigBkpDir() {
		File zipFile = new File(serverHome + File.separator + "logs" + File.separator + "pghistoricalmigrate" + File.separator + pgMigrateBkpDirName + ".zip");
		if (zipFile.exists()) {
			logger.log(Level.INFO, "zipPgsqlMigBkpDir() :: Going to delete {0} since it exist. Delete status {1}", new Object[] {
				zipFile.getAbsolutePath(),
				zipFile.delete()
			});
		}
		List<String> skipZipList = new ArrayList<>();
		skipZipList.add(pgMigrateBkpDir + File.separator + "conf" + File.separator + "customer-config.xml");
		skipZipList.add(pgMigrateBkpDir + File.separator + "conf" + File.separator + "database_params.conf");
		skipZipList.add(pgMigrateBkpDir + File.separator + "conf" + File.separator + "database_params.conf.bkp");
		skipZipList.add(pgMigrateBkpDir + File.separator + "tools" + File.separator + "postgres");
		logger.log(Level.INFO, "zipPgsqlMigBkpDir() :: Going to create zip of logs and other backup files");
		try(FileOutputStream fos = new FileOutputStream(zipFile.getAbsolutePath());ZipOutputStream zos = new ZipOutputStream(fos);) {
			File dir = new File(pgMigrateBkpDir);//dir directory for zipping
			File[] files = dir.listFiles();
			for(int i=0; i<files.length;i++) {
				recursiveAdd(files[i], zos, skipZipList);
			}
			logger.log(Level.INFO, "zipPgsqlMigBkpDir() :: Zip file created at {0} as {1}", new Object[] {
				pgMigrateBkpDir,
				zipFile.getAbsolutePath()
			});
		} catch (IOException e) {
			logger.log(Level.SEVERE, "zipPgsqlMigBkpDir() :: Exception occured while trying to zip logs ", e);
		}
	}

	/**
	 * Entry names start at the backup folder's name. Example: <Patch>/<backup>/conf/a.txt becomes
	 * <backup>/conf/a.txt, and a folder adds an entry with a trailing slash before its contents.
	 * On Windows, backslashes become the forward slashes that zip paths use.
	 */
	private void recursiveAdd(File file, ZipOutputStream zos, List<String> skipZipList) throws IOException {
        if (!file.exists() || skipZipList.contains(file.getAbsolutePath())) {
            logger.log(Level.INFO, "recursiveAdd() :: Skipping [ {0} ] in zipping as file is marked for skipping or file does not exist", file.getAbsolutePath());
            return;
        }
        FileInputStream fis = null;
        try {
            //If it is a directory then we get all files and add them recursively
            if (file.isDirectory()) {
                int startIndex = file.getParent().indexOf(pgMigrateBkpDirName);
                String destFile = file.getParent().substring(startIndex) + File.separator + file.getName() + File.separator;
                if(File.separatorChar != '/') {
                    destFile = destFile.replace('\\', '/');
                }
                zos.putNextEntry(new ZipEntry(destFile));
                for (File f : file.listFiles()) {
                    recursiveAdd(f, zos, skipZipList);
                }
                zos.closeEntry();
                return;
            }
            byte[] buffer = new byte[1024];
            fis = new FileInputStream(file);
            int startIndex = file.getParent().indexOf(pgMigrateBkpDirName);
            String destFile = file.getParent().substring(startIndex) + File.separator + file.getName();
            if(File.separatorChar != '/') {
                destFile = destFile.replace('\\', '/');
            }
            zos.putNextEntry(new ZipEntry(destFile));
            int length;
            while((length = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, length);
            }
            zos.closeEntry();
        } catch (Exception e) {
            throw e;
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
	}

	/**
	 * Deletes depth first and stops at the first child that cannot be deleted, returning false; a
	 * missing path also returns false. If the path itself cannot be deleted, it is scheduled for
	 * deletion when the JVM exits.
	 */
	private boolean deleteDirectory(File dirPath) {
	    if (!dirPath.exists()) {
	            return false;
	    }
	    if (dirPath.isDirectory()) {
	            File[] children = dirPath.listFiles();
	            for (int i = 0; i < children.length; i++) {
	                    boolean success = deleteDirectory(children[i]);
	                    if (!success) {
	                            return false;
	                    }
	            }
	    }
	    boolean status = dirPath.delete();
	    if (!status) {
	            dirPath.deleteOnExit();
	    }
	    return status;
	}

	/**
	 * Chooses the failure or the completed notification by whether any of the three listed modules
	 * has a status 1 row. The event always carries the completed text with the expected PostgreSQL
	 * version, with the local host name as its source.
	 */
	private void generatePgMigCompletedEvent() {
		try {
			if (isMigrationFailed(new String[] {
				"OpManager",
				"FirewallAnalyzer",
				"NCM"
			})) {
				generateNotification(NmsUtil.GetString("webclient.notify.pgsqlmigrationstats.failed"), true, true);
			} else {
				generateNotification(MessageFormat.format(NmsUtil.GetString("webclient.notify.pgsqlmigrationstats.completed"), ITOMPostgresDBAdapter.getExpectedPGVersion()), true, false);
			}
			generateEvent(NmsWrapperUtil.getSeverityInfo().getValue("Info"), MessageFormat.format(NmsUtil.GetString("webclient.notify.pgsqlmigrationstats.completed"), ITOMPostgresDBAdapter.getExpectedPGVersion()), InetAddress.getLocalHost().getHostName(), "PostgreSQL_Archive_Data_Migration_Status", "PostgreSQL Archive Data Migration Status");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "generatePgMigCompletedEvent() :: Exception occurred while generating PG Mig Completed Event ", e);
		}
	}

	/**
	 * Sends one JSON message to every open web socket session that has a userId. With
	 * isAuthorized, the user must also pass isUserAuthorized. The key is showWebSocketErrorMessage
	 * for errors and showWebSocketMessage otherwise.
	 */
	@SuppressWarnings("unchecked")
	private void generateNotification(String message, boolean isAuthorized, boolean isErrorMessage) {
		try {
			logger.log(Level.INFO, "generateNotification() :: Going to generate pg migration completed notification for the users :: message :: {0}, isAuthorized :: {1}, isErrorMessage :: {2}", new Object[] {
				message,
				isAuthorized,
				isErrorMessage
			});
			Properties props = new Properties();
			props.setProperty("message", message);
			JSONObject dataObj = APIUtil.getInstance().propertiesToJSONObject(props);
			JSONObject notifObj = new JSONObject();
			if (isErrorMessage) {
				notifObj.put("showWebSocketErrorMessage", dataObj);
			} else {
				notifObj.put("showWebSocketMessage", dataObj);
			}
			for (Object session: PNSProvider.getAllSessions().values()) {
				Session webSocketSession = (Session) session;
				HttpSession httpSession = (HttpSession) webSocketSession.getUserProperties().get("httpSession");
				String sessionUserId = (String) httpSession.getAttribute("userId");
				if (sessionUserId != null && isAuthorized && UserUtil.getInstance().isUserAuthorized(Long.parseLong(sessionUserId))) {
					PNSProvider.sendToSession(webSocketSession, notifObj.toString());
				} else if (sessionUserId != null && !isAuthorized) {
					PNSProvider.sendToSession(webSocketSession, notifObj.toString());
				}
			}
			logger.log(Level.INFO, "generateNotification() :: Generation pg migration completed notification for the users :: isAuthorized {0} is successful", isAuthorized);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "generateNotification() :: Exception occurred while generating notification ", e);
		}
	}

	/**
	 * Builds an input event whose entity is the source plus a fixed suffix, time-stamped now, and
	 * adds it through the EventAPI. Failures are only logged.
	 */
	private void generateEvent(int severity, String message, String source, String alarmCode, String eventType) {
		try {
			logger.log(Level.INFO, "generateEvent() :: Going to generate pg migration completed info event");
			InputEvent eventObj = new InputEvent();
			Properties eventProp = new Properties();
			eventProp.put("entity", source + "_OpManager");
			eventProp.put("source", source);
			eventProp.put("severity", Integer.toString(severity));
			eventProp.put("displayName", source);
			eventProp.put("category", "OpManager");
			eventProp.put("text", message);
			eventProp.put("ALARMCODE", alarmCode);
			eventProp.put("EVENTTYPE", eventType);
			eventProp.put("time", System.currentTimeMillis() + "");
			eventObj.setProperties(eventProp);
			EventAPI eventAPI = (EventAPI) NmsWrapperUtil.getAPI("EventAPI");
			eventAPI.addEvent(eventObj);
			logger.log(Level.INFO, "generateEvent() :: Generation of pg migration completed info event is successful");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "generateEvent() :: Exception occurred while generating event ", e);
		}
	}

	/**
	 * Totals the tables per status from getEachTableStatus and logs one line per module and
	 * status. Keys have the form <module>_<status> and are split on _, with the second part as the
	 * status. Time is measured from the first dump; for example, 125000 ms gives 2 min 5 sec. The
	 * time and the table count are added to the tracking data, which updateMETrackData pushes only
	 * if the ppm file has not yet been renamed.
	 */
	private void generatePgMigSummary() {
		int success = 0;
		int failure = 0;
		int notMigrated = 0;
		List<String> moduleSummaryList = new ArrayList<>();
		Map<String, List<String>> tableStatusMap = getEachTableStatus();
		for (Map.Entry<String, List<String>> entry : tableStatusMap.entrySet()) {
			String[] module = entry.getKey().split("_");
			if (module[1].equals("Success")) {
				success += entry.getValue().size();
			} else if (module[1].equals("Failure")) {
				failure += entry.getValue().size();
				logger.log(Level.INFO, "Failed tables for the module :: {0}, tables :: {1}", new Object[] {
					module[0],
					entry.getValue()
				});
			} else if (module[1].equals("NotMigrated")) {
				notMigrated += entry.getValue().size();
			}
			moduleSummaryList.add(String.format("%-19s:: ", module[0]) + String.format("%-10s:: [ ", module[1]) + entry.getValue().size() + " ]");
		}
		tableStatusMap.clear();
		long diffTime = System.currentTimeMillis() - startTime;
		String diffTimeStr = TimeUnit.MILLISECONDS.toMinutes(diffTime) + " min " + (TimeUnit.MILLISECONDS.toSeconds(diffTime) % 60) + " sec";
		meTrackDataMap.put("historicalmigtime", diffTimeStr);
		meTrackDataMap.put("histmigtablescount", String.valueOf(success + failure + notMigrated));
		updateMETrackData();
		logger.log(Level.INFO, "");
		logger.log(Level.INFO, "------------------------------------");
		logger.log(Level.INFO, "PG Historical Data Migration Summary");
		logger.log(Level.INFO, "------------------------------------");
		logger.log(Level.INFO, "");
		for (String moduleSummary: moduleSummaryList) {
			logger.log(Level.INFO, moduleSummary);
		}
		logger.log(Level.INFO, "");
		logger.log(Level.INFO, "Success Count      :: {0}", success);
		logger.log(Level.INFO, "Failure Count      :: {0}", failure);
		logger.log(Level.INFO, "NotMigrated Count  :: {0}", notMigrated);
		logger.log(Level.INFO, "");
		logger.log(Level.INFO, "Total Tables Count :: {0}", (success + failure + notMigrated));
		logger.log(Level.INFO, "Total Time Taken   :: {0}", diffTimeStr);
		logger.log(Level.INFO, "");
	}

	/**
	 * Groups every status row by module and outcome: 0 is Success, 1 is Failure, anything else is
	 * NotMigrated. The TreeMap uses reverse natural order, so keys come out in descending string
	 * order. A query failure returns the empty map.
	 */
	private Map<String, List<String>> getEachTableStatus() {
		Map<String, List<String>> tableStatusMap = new TreeMap<>(Collections.reverseOrder());
		SelectQuery sq = new SelectQueryImpl(new Table("PostgresMigrationStatus"));
		Column col = new Column("PostgresMigrationStatus", "*");
		sq.addSelectColumn(col);
		try {
			DataObject dObj = DataAccess.get(sq);
			Iterator<Row> itr = dObj.getRows("PostgresMigrationStatus");
			while (itr.hasNext()) {
				Row r = itr.next();
				String tableName = (String)r.get("TABLENAME");
				String moduleName = (String)r.get("MODULENAME");
				int status = Integer.parseInt(r.get("STATUS").toString());
				if (status == 0) {
					moduleName += "_Success";
				} else if (status == 1) {
					moduleName += "_Failure";
				} else {
					moduleName += "_NotMigrated";
				}
				List<String> tableList = tableStatusMap.getOrDefault(moduleName, new ArrayList<>());
				tableList.add(tableName);
				tableStatusMap.put(moduleName, tableList);
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception occured while fetching each table status from PostgresMigrationStatus table ", e);
		}
		return tableStatusMap;
	}

	/**
	 * Complete means no status row outside 0 and 1 and, when the plugin application is installed,
	 * no plugin row at status 2 or 3.
	 */
	public boolean isMigrationCompleted() {
		boolean isMigrationCompleted = !isMigrationNeeded();
		if (isMigrationCompleted && CommonUtil.isAppManagerInstalled()) {
			isMigrationCompleted = isAPMPGMigrationCompleted();
		}
		return isMigrationCompleted;
	}

	/**
	 * True when any row has a status other than 0 or 1. A query failure gives false.
	 */
	public boolean isMigrationNeeded() {
		boolean isMigrationNeeded = false;
		SelectQuery sq = new SelectQueryImpl(new Table("PostgresMigrationStatus"));
		Column col = new Column("PostgresMigrationStatus", "ID");
		sq.addSelectColumn(col);
		Criteria crit = new Criteria(new Column("PostgresMigrationStatus", "STATUS"), new int[] {
			0,
			1
		}, QueryConstants.NOT_IN);
		sq.setCriteria(crit);
		try {
			DataObject dObj = DataAccess.get(sq);
			Iterator itr = dObj.getRows("PostgresMigrationStatus");
			if (itr.hasNext()) {
				isMigrationNeeded = true;
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception occured while fetching the table list from PostgresMigrationStatus table ", e);
		}
		return isMigrationNeeded;
	}

	/**
	 * True when any row with STATUS 1 belongs to one of the given modules. A query failure gives
	 * false.
	 */
	public boolean isMigrationFailed(String[] moduleName) {
		boolean status = false;
		SelectQuery sq = new SelectQueryImpl(new Table("PostgresMigrationStatus"));
		Column col = new Column("PostgresMigrationStatus", "ID");
		sq.addSelectColumn(col);
		Criteria crit = new Criteria(new Column("PostgresMigrationStatus", "STATUS"), 1, QueryConstants.EQUAL);
		Criteria crit1 = new Criteria(new Column("PostgresMigrationStatus", "MODULENAME"), moduleName, QueryConstants.IN);
		sq.setCriteria(crit.and(crit1));
		try {
			DataObject dObj = DataAccess.get(sq);
			Iterator itr = dObj.getRows("PostgresMigrationStatus");
			if (itr.hasNext()) {
				status = true;
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception occured while fetching the table list from PostgresMigrationStatus table ", e);
		}
		return status;
	}

	/**
	 * Completed means no plugin row at status 2 or 3, so a failed plugin migration still counts as
	 * completed. A query failure gives false.
	 */
	public boolean isAPMPGMigrationCompleted() {
		boolean status = false;
		try {
			Criteria cri = new Criteria(new Column("AppManagerPGMigrationDetails", "STATUS"), new int[] {
				2,
				3
			}, QueryConstants.IN);	// Status should be 1(failure) or success(0).
			DataObject dObj = DataAccess.get("AppManagerPGMigrationDetails", cri);
			if (dObj.isEmpty()) {	// Success case
				status = true;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured while fetching APM PG Migration completed status ", e);
		}
		logger.log(Level.INFO, "isAPMPGMigrationCompleted() :: status :: {0}", status);
		return status;
	}

	/**
	 * Returns true for an external PostgreSQL. Otherwise it migrates the plugin database if still
	 * pending, then returns false when a status 1 plugin row exists, whether from this run or an
	 * earlier one.
	 */
	public boolean checkForAPMPGMigrateStatus() {
        logger.log(Level.INFO, "checkForAPMPGMigrateStatus() :: Entered");
        if (!isBundledPGSQL()) {
            logger.log(Level.INFO, "checkForAPMPGMigrateStatus() :: Current server is not from bundled PG, hence returning without any changes for APM Plugin DB");
            return true;
        }
        if (!isAPMPGMigrationCompleted()) {
            if (!migrateAPMPGDB()) {
                logger.log(Level.SEVERE, "checkForAPMPGMigrateStatus() :: Failure occurred while trying to migrate APM Plugin DB");
                return false;
            }
        }
        if (isAPMPGMigrationFailed()) {
			logger.log(Level.SEVERE, "checkForAPMPGMigrateStatus() :: APM Plugin DB migration failed");
            return false;
        }
		return true;
	}

    /**
     * Marks the plugin migration as in progress (3) and waits for the old server: while the table
     * flow is unfinished it polls every 5 seconds, and once that flow has finished it starts the
     * server itself. It then drops and recreates the plugin database on the new server, copies it
     * in three sections, grants read access, and records 0 with the collected output. Any
     * exception records 1 instead. A failed server start returns false early.
     */
    private boolean migrateAPMPGDB() {
        logger.log(Level.INFO, "migrateAPMPGDB() :: Entered");
        boolean status = false;
		isAPMMigrationInProgress = true;
		String apmDBName = CommonUtil.getAPMBNamePGMigrate();
		PGMigrateUtil.getInstance().updateAPMPGMigrateStatusInDB(3, null);
		File pgUpgradeDir = new File(serverHome + File.separator + "_pgapmpluginmigrate");
        try {
			logger.log(Level.INFO, "APM isOldDBStarted           :: {0}", isOldDBStarted);
			logger.log(Level.INFO, "APM isOPMMigrationCompleted  :: {0}", isOPMMigrationCompleted);
			logger.log(Level.INFO, "APM isAPMMigrationInProgress :: {0}", isAPMMigrationInProgress);
			// isOPMMigrationCompleted is also set when the table flow gives up before starting the
			// server, and that is what lets this loop end.
			while (!isOldDBStarted) {
				if (isOPMMigrationCompleted) {
					logger.log(Level.INFO, "migrateAPMPGDB() :: Going to start old DB server separately for AppManager Plugin DB data migration as historical migration in OPM has been completed already");
					if (!initializePropsAndStartOldDBServer()) {
						logger.log(Level.SEVERE, "migrateAPMPGDB() :: Initialization of properties or starting of old DB server was not done successfully and henceAppManager Plugin DB will not be migrated.");
						return false;
					}
				} else {
					logger.log(Level.INFO, "migrateAPMPGDB() :: Waiting for 5 seconds...");
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception occured while trying to wait for starting old DB Server from historical migration flow ", e);
					}
				}
			}
			try (Connection connection = DriverManager.getConnection(newDbParamsProps.getProperty("url"), newDbParamsProps.getProperty("username"), newDbParamsProps.getProperty("password")); Statement stmt = connection.createStatement()) {
				logger.log(Level.INFO, "migrateAPMPGDB() :: Going to drop and create database for AppManager Plugin");
				// The database name is double-quoted as an identifier, which keeps its case. Any
				// earlier copy is dropped first, so a repeated run starts from an empty database.
				stmt.execute("DROP DATABASE IF EXISTS \"" + apmDBName + "\";");
				stmt.execute("CREATE DATABASE \"" + apmDBName + "\";");
				logger.log(Level.INFO, "migrateAPMPGDB() :: AppManager Plugin DB Created successfully");
			}
			if (!pgUpgradeDir.exists()) {
				pgUpgradeDir.mkdirs();
			}
			handleMigration(pgUpgradeDir, null, true, apmDBName);
			grantPermissionForROUser(apmDBName);
			PGMigrateUtil.getInstance().updateAPMPGMigrateStatusInDB(0, apmOutStream);
			status = true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured while trying to migrate APM plugin DB ", e);
			addToAPMOutStream(e.getMessage());
			logger.log(Level.SEVERE, "Going to update in failure status in AppManagerPGMigrationDetails table");
			PGMigrateUtil.getInstance().updateAPMPGMigrateStatusInDB(1, apmOutStream);
			logger.log(Level.SEVERE, "PG Migrate failed for pluginDBName :: [ {0} ]", apmDBName);
		} finally {
			isAPMMigrationInProgress = false;
			stopDBServer(true);
			logger.log(Level.INFO, "executeForAPMPlugin() :: Going to clear temp directories created for APM Plugin DB migration");
			deleteDirectory(pgUpgradeDir);
			logger.log(Level.INFO, "");
			logger.log(Level.INFO, "-----------------------------------------");
			logger.log(Level.INFO, "APM Plugin DB data migration is completed");
			logger.log(Level.INFO, "-----------------------------------------");
			logger.log(Level.INFO, "");
		}
		logger.log(Level.INFO, "migrateAPMPGDB() :: status :: {0}", status);
        return status;
	}

	/**
	 * Defaults to true, so a query failure counts as failed; only an empty result for STATUS 1
	 * gives false.
	 */
	private boolean isAPMPGMigrationFailed() {
		boolean status = true;
		try {
			Criteria cri = new Criteria(new Column("AppManagerPGMigrationDetails", "STATUS"), 1, QueryConstants.EQUAL);
			DataObject dObj = DataAccess.get("AppManagerPGMigrationDetails", cri);
			if (dObj.isEmpty()) {	// Success case
				status = false;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured while fetching APM PG Migration status ", e);
		}
		logger.log(Level.INFO, "isAPMPGMigrationFailed() :: status :: {0}", status);
		return status;
	}

	/**
	 * The plugin counterpart of execute, without status rows, truncation or fallback. It sets the
	 * environment, wraps the command in a temp script when asked, runs it and checks the output.
	 * The output or the exception text is added to apmOutStream either way, and the temp script is
	 * deleted in finally.
	 */
	private boolean executeForAPMPlugin(List<String> commandList, String password, boolean writeToFile, File scriptDir, String pluginDBName) {
		boolean status = false;
		Map<String, String> envMap = new HashMap<>();
		setAdditionOptsForDumpCmd(envMap, commandList, password);
		String tempFilePath = null;
		try {
			if (isWindows || writeToFile) {
			tempFilePath = writeToFile(commandList, scriptDir);
			}
			List<String> extCmdList = new ArrayList<>();
			if (tempFilePath != null) {
				logger.log(Level.INFO, "executeForAPMPlugin() :: Executing all commands in temp file");
				if (!isWindows) {
					extCmdList.add("sh");
				} else {
					extCmdList.add(FileConstants.WIN_SYS_ROOT + "cmd.exe");
					extCmdList.add("/c");
				}
				extCmdList.add(quote + tempFilePath + quote);
			} else {
				extCmdList = commandList;
			}
			logger.log(Level.INFO, "executeForAPMPlugin() :: Command to be executed :: {0}", extCmdList);
			Properties result = executeScript(extCmdList, envMap, pluginDBName, true);
			boolean isDumpSuccessful = checkForErrorDuringUpgrade(result);
			logger.log(Level.INFO, "executeForAPMPlugin() :: Dump status for pluginDBName :: {0}, status :: {1}", new Object[] {
				pluginDBName,
				isDumpSuccessful
			});
			addToAPMOutStream(result.getProperty("output"));
			status = isDumpSuccessful;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "executeForAPMPlugin() :: Problem during pluginDBName :: {0}, migration", pluginDBName);
			logger.log(Level.SEVERE, "executeForAPMPlugin() :: Exception during upgrade ", e);
			addToAPMOutStream(e.getMessage());
		} finally {
			if (tempFilePath != null) {
				File extFile = Paths.get(tempFilePath).toFile();
				if (extFile.exists()) {
					logger.log(Level.INFO, "executeForAPMPlugin() :: Cleaning up temp file {0}", extFile.getAbsolutePath());
					FileUtils.deleteFile(extFile);
				}
			}
		}
		logger.log(Level.INFO, "executeForAPMPlugin() :: status :: {0}", status);
		return status;
	}

	private void grantPermissionForROUser(String pluginDBName) throws Exception {
		logger.log(Level.INFO, "grantPermissionForROUser() :: Started");
		String superuser_pass = null;
		SelectQuery sq = new SelectQueryImpl(new Table("DBCredentialsAudit"));
		sq.addSelectColumn(new Column("DBCredentialsAudit","*"));
		sq.setCriteria(new Criteria(new Column("DBCredentialsAudit", "USERNAME"), "postgres", QueryConstants.EQUAL));
		DataObject dObject = DataAccess.get(sq);
		if (!dObject.isEmpty()) {
			Row row = dObject.getRow("DBCredentialsAudit");
			superuser_pass = (String)row.get("PASSWORD");
		}
		if (superuser_pass == null) {
			throw new IllegalArgumentException("superpassword cannot be null");
		}
		try (Connection conn = DriverManager.getConnection(newDbParamsProps.getProperty("url").replace("/" + newDbParamsProps.getProperty("DBName"), "/" + pluginDBName), "postgres", superuser_pass); Statement stmt = conn.createStatement();) {
			String ro_username = newDbParamsProps.getProperty("ro_username");
			stmt.execute("REVOKE ALL ON SCHEMA public FROM \"" + ro_username + "\", public");
			stmt.execute("GRANT CONNECT ON DATABASE \"" + pluginDBName + "\" TO \"" + ro_username + "\", public");
			stmt.execute("GRANT USAGE ON SCHEMA public TO \"" + ro_username + "\", public");
			stmt.execute("GRANT SELECT ON ALL TABLES IN SCHEMA public TO \"" + ro_username + "\", public");
			stmt.execute("ALTER DEFAULT PRIVILEGES FOR ROLE \"" + newDbParamsProps.getProperty("username") + "\" IN SCHEMA public GRANT SELECT ON TABLES TO \"" + ro_username + "\", public");
			logger.log(Level.INFO, "grantPermissionForROUser() :: ro user permission has been granted.");
		}
	}

	/**
	 * Joins messages with a newline; a null message is added as the text null.
	 */
	private void addToAPMOutStream(String message) {
		if (!apmOutStream.isEmpty()) {
			apmOutStream += "\n";
		}
		apmOutStream += message;
	}

	/**
	 * Runs after the last table: refreshes the meta table cache, starts the probe data migration
	 * schedule, and logs the total CStore copy time. Any failure is only logged.
	 */
	private void doPostPgMigChanges() {
		try {
			logger.log(Level.INFO, "doPostPgMigChanges() :: Going to call Post PG Historical migration changes.");
			logger.log(Level.INFO, "doPostPgMigChanges() :: Triggering firewall process.");
			MetaTableCache.getInstance().refreshMetaTableCache();
			logger.log(Level.INFO, "doPostPgMigChanges() :: Triggering netflow process.");
			ProbeDataMigrationHandler.getInstance().checkAndStartMigrationSchedule();
			logger.log(Level.INFO, "Total time taken for CStore table copy process {0} ms", cstoreCopyTableTotalExecutionTime);
			logger.log(Level.INFO, "doPostPgMigChanges() :: Post PG Historical migration changes completed.");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "doPostPgMigChanges() :: Exception occurred while trying to trigger post PG Migration changes ", e);
		}
	}

	/**
	 * Line layout: [HH:mm:ss:SSS]|[MM-dd-yyyy]|[class]|[level]|[thread id] : message, then the
	 * stack trace if there is one, then a line separator. The time stamps are taken when the
	 * record is formatted, not from the record itself.
	 */
	private class FileFormatter extends Formatter {
		@Override
		public String format(LogRecord rec) {
			StringBuffer message = new StringBuffer();
			message.append("[" + new SimpleDateFormat("HH:mm:ss:SSS").format(new Date()) + "]" + "|" + "[" + new SimpleDateFormat("MM-dd-yyyy").format(new Date()) + "]" + "|");
			message.append("[" + rec.getSourceClassName() + "]" + "|" + "[" + rec.getLevel().toString() + "]" + "|" + "[" + rec.getThreadID() + "] : ");
			message.append(formatMessage(rec));
			if (rec.getThrown() != null) {
				StringWriter sw;
				PrintWriter pw;
				try {
					sw = new StringWriter();
					pw = new PrintWriter(sw);
					rec.getThrown().printStackTrace(pw);
					pw.close();
					message.append(sw.toString());
					sw.close();
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "Exception writing log to file ", ex);
				}
			}
			message.append(System.getProperty("line.separator"));
			return message.toString();
		}
	}

	/**
	 * Returns the shared named logger with parent handlers turned off, so output goes only to the
	 * file. With append set, the handler rotates across 10 files of up to 10,000,000 bytes each,
	 * with %g giving the file number, e.g. pghistoricalmigrate_0.txt to pghistoricalmigrate_9.txt.
	 * Errors are printed to standard error, and the logger is returned anyway.
	 */
	private Logger getLogger(String loggerName, String fileName, boolean append) {
			Logger newLogger = null;
		try {
			newLogger = Logger.getLogger(loggerName);
			newLogger.setUseParentHandlers(false);
			if (fileName != null) {
				FileHandler fileHandler = append ? new FileHandler(fileName, 10000000, 10, append) : new FileHandler(fileName);
				fileHandler.setFormatter(new FileFormatter());
				newLogger.addHandler(fileHandler);
			}
			newLogger.setLevel(Level.FINE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newLogger;
	}

	/**
	 * Names of the old server's cstore_fdw foreign tables as stored in pg_class. They are compared
	 * against lower-cased table names.
	 */
	private static List<String> cstoreForeignTableList = new ArrayList<>();
	/**
	 * Skips the lookup when the reported CStore version is NA. Otherwise it joins foreign
	 * relations in pg_class with their namespaces, pg_foreign_table, servers and wrappers, and
	 * keeps tables whose wrapper is cstore_fdw. Query errors are logged and leave the list as
	 * filled so far.
	 */
	private void initializeCStoreForeignTableList() throws Exception {
		String cStoreVer = CstoreUtil.getInstance().getCstoreVersion();
		if (cStoreVer.equalsIgnoreCase("NA")) {
			logger.log(Level.INFO, "This installation doesn't has CStore addon, Skipping initializeCStoreForeignTableList().");
			return;
		}
		logger.log(Level.INFO, "initializeCStoreForeignTableList() :: Going to take cstore table list from old db");
		String query = "SELECT table_name, schema_name FROM (SELECT table_name, rel_oid, ns.nspname AS schema_name FROM (SELECT c.relname AS table_name, c.oid AS rel_oid, c.relnamespace AS schema_oid FROM pg_class c WHERE c.relkind = 'f')sq LEFT JOIN pg_namespace ns ON ns.oid = sq.schema_oid)mq RIGHT JOIN pg_foreign_table ft ON ft.ftrelid = mq.rel_oid LEFT JOIN pg_foreign_server fs ON fs.oid = ft.ftserver LEFT JOIN pg_foreign_data_wrapper fdw ON fdw.oid = fs.srvfdw WHERE fdw.fdwname = 'cstore_fdw' ORDER BY schema_name";
		try (Connection connection = DriverManager.getConnection(oldDbParamsProps.getProperty("url"), oldDbParamsProps.getProperty("username"), CryptoUtil.decrypt(oldDbParamsProps.getProperty("password"), 2))) {
			Statement st = null;
			ResultSet rs = null;
			try {
				st = connection.createStatement();
				rs = st.executeQuery(query);
				while (rs.next()) {
					String tableName = rs.getString(1);
					cstoreForeignTableList.add(tableName);
				}
			}catch (SQLException e1) {
                logger.log(Level.SEVERE, "initializeCStoreForeignTableList() :: Exception occured while trying to find out cstore table list 1", e1);
            }finally {
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "initializeCStoreForeignTableList() :: Exception occured while trying to find out cstore table list 2",e);
		}
		logger.log(Level.INFO, "initializeCStoreForeignTableList() :: cstoreForeignTableList {0}", new Object[] {cstoreForeignTableList});
	}

	/**
	 * Milliseconds spent in CStore copies, summed across tasks and logged after the last table.
	 */
	private long cstoreCopyTableTotalExecutionTime = 0L;
	/**
	 * Copies a CStore table, with attempts set by cstoreRetryCount (default 1, meaning no retry),
	 * pausing 2 seconds between attempts and rethrowing the last failure. It returns an empty
	 * result, which the caller reads as success. The time taken, failures included, is added to
	 * the total in finally.
	 */
	private Properties executeCopyCStoreTable(String tableName) throws Exception {
		long startTime = System.currentTimeMillis();
		Properties result = new Properties();
		try {
			int pbRetryCount = Integer.parseInt(pgMigrateProps.getProperty("cstoreRetryCount", "1"));
			int i = 1;
			while (i <= pbRetryCount) {
				try {
					copyCStoreTable(tableName);
					return result;
				} catch (Exception e) {
					if (i == pbRetryCount) {
						logger.log(Level.SEVERE, "executeCopyCStoreTable() :: SQLException occured on final attempt for [ {0} ]. Hence going to throw exception", tableName);
						throw e;
					} else {
						logger.log(Level.SEVERE, "executeCopyCStoreTable() :: SQLException while executing command. Going to retry after 2 secs for {0}", tableName);
						logger.log(Level.SEVERE, e.getMessage(), e);
					}
					logger.log(Level.INFO, "executeCStoreCopyTable() :: {0}, Waiting for 2 seconds...", tableName);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e1) {
						logger.log(Level.SEVERE, "executeCopyCStoreTable() :: Exception occured while trying to migrate :: {0}", tableName);
						logger.log(Level.SEVERE, e1.getMessage(), e1);
					}
					i++;
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "executeCopyCStoreTable() :: Exception occured while trying to migrate {0}", tableName);
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw e;
		} finally {
			long timeTaken = System.currentTimeMillis() - startTime;
			cstoreCopyTableTotalExecutionTime = cstoreCopyTableTotalExecutionTime + timeTaken;
			logger.log(Level.SEVERE, "executeCopyCStoreTable() :: Time taken to copy cstore table {0} is {1} ms", new Object[]{tableName, timeTaken});
		}
		return result;
	}

	/**
	 * Streams COPY TO STDOUT from the old table directly into COPY FROM STDIN on the new one. Both
	 * sides use the same | delimiter, NULL marker and UTF8 encoding, so each chunk read is written
	 * unchanged. endCopy completes the load, and a copy-out still active afterwards is cancelled.
	 */
	private void copyCStoreTable(String tableName) throws SQLException, Exception {
		try (Connection srcConn = DriverManager.getConnection(oldDbParamsProps.getProperty("url"), oldDbParamsProps.getProperty("username"), CryptoUtil.decrypt(oldDbParamsProps.getProperty("password"), 2))) {
			try (Connection destConn = DriverManager.getConnection(newDbParamsProps.getProperty("url"), newDbParamsProps.getProperty("username"), newDbParamsProps.getProperty("password"))) {
				CopyManager srcCopyManager = new CopyManager((BaseConnection) srcConn);
				CopyManager destCopyManager = new CopyManager((BaseConnection) destConn);
				String copyOutQry = "COPY " + tableName + " TO STDOUT DELIMITER '|' NULL AS 'NULL' ENCODING 'UTF8'";
				String copyInQry = "COPY " + tableName + " FROM STDIN DELIMITER '|' NULL AS 'NULL' ENCODING 'UTF8'";
				logger.log(Level.INFO, "copyCStoreTable() : {0} ---> {1}", new Object[] {
					copyOutQry,
					copyInQry
				});
				CopyOut copyOut = srcCopyManager.copyOut(copyOutQry);
				CopyIn copyIn = destCopyManager.copyIn(copyInQry);
				byte[] copyBytes = null;
				while ((copyBytes = copyOut.readFromCopy()) != null) {
					copyIn.writeToCopy(copyBytes, 0, copyBytes.length);
				}
				copyIn.flushCopy();
				copyIn.endCopy();
				if (copyOut.isActive()) {
					copyOut.cancelCopy();
				}
			}
		}
	}

	/**
	 * Maps each child table to the parents that must finish first; the single entry here makes one
	 * table wait for one parent. dump waits on it, scheduleFetcher sorts by it, and
	 * dropTableFromOldDB keeps both tables in the old server.
	 */
	private Map<String, String[]> childParentTableReference = new HashMap<>();
	private void setChildParentTableReference() {
		childParentTableReference.put("NCMRecordedFile", new String[] {
			"NCMOperationAudit"
		});
		setParentTableList();
	}

	/**
	 * Flattened list of parent names; execute truncates these tables with CASCADE.
	 */
	private List parentTableList = new ArrayList<>();
	private void setParentTableList() {
		for (Map.Entry<String, String[]> entry : childParentTableReference.entrySet()) {
			String[] parentTable = entry.getValue();
			for (int ind = 0; ind < parentTable.length; ind++) {
				parentTableList.add(parentTable[ind]);
			}
		}
	}

	/**
	 * Needs the pgsql error line extracted by checkForErrorDuringUpgrade; without it, nothing is
	 * done. Otherwise a verified connection to the old server, the message and the old home are
	 * passed to DBAnalyzerAction.handleCorruptions. Failures are logged without the stack trace,
	 * so the dump retry loop carries on.
	 */
	private void checkAndHandlePgSQLCorruption(String errorMessage, String tableName) {
		try {
			if (errorMessage == null) {
				logger.log(Level.INFO, "checkAndHandlePgSQLCorruption() :: Cannot handle Corruption for Table : {0} as ErrorMessage is null", tableName);
				return;
			}
			logger.log(Level.INFO, "checkAndHandlePgSQLCorruption() :: Going to handle Corruption for Table : {0}", tableName);
			Map<String, Object> pgsqlCorruptionDetails = new HashMap<>();
			pgsqlCorruptionDetails.put("ErrorMessage", errorMessage);
			pgsqlCorruptionDetails.put("PgSQLHome", pgOldHome);
			if (DBAnalyzerAction.handleCorruptions(getConnection(), tableName, pgsqlCorruptionDetails, logger)) {
				logger.log(Level.INFO, "checkAndHandlePgSQLCorruption() :: Corruption handling done for Table : {0}", tableName);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "checkAndHandlePgSQLCorruption() :: Exception while Corruption handling for Table : {0}", tableName);
		}
	}
}
