/*
 * Runs the service pack install once for the whole class and then checks four areas of its effect:
 * the tables moved into the new database, what the upgrade handlers set up, the status processor's
 * records, and the revert. install() copies several config and backup files into the files map
 * right after the update manager returns and before startNewDB(). Later checks therefore see the
 * state the install left, not what starting the new database may change. The revert test rewrites
 * ppm_audit.properties and HighperfVersions.xml on the same shared home, and JUnit may run the
 * test methods in any order, so the other tests read those two files only from the snapshot.
 * Database connections are opened per test and closed by try-with-resources, while the home is
 * closed once after all tests.
 */
package com.calvodex.itom.postgres.migrate;

import static com.calvodex.itom.postgres.migrate.ServerHome.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The README's install (and revert) run as written on a new server home, through the update manager. */
public class ServicePackInstallTest {

    /**
     * The six archive tables, in the lower case that information_schema and lower(TABLENAME)
     * report. The install creates them in the new database without rows and marks each with STATUS
     * = 2.
     */
    private static final Set<String> ARCHIVED = Set.of("downtime10_2026", "downtime11_2026", "ifraw_11_2026",
            "statsdata1_1_2020", "ncmoperationaudit", "ncmrecordedfile");
    /**
     * Path of the backup directory under Patch with a trailing slash, so file names can be
     * appended directly.
     */
    private static final String BKP = "Patch/" + ServerHome.BACKUP_DIR + "/";

    private static ServerHome home;
    /**
     * Console output of the install run; each post-processor's answer line is searched for in it.
     */
    private static String output;
    /**
     * True when postmaster.pid was absent right after the install, that is, the product database
     * was left stopped; it is sampled before startNewDB() runs.
     */
    private static boolean dbStopped;
    /**
     * Post-install contents of selected files, keyed by path relative to the home. An absent file
     * is stored as "" so props() and contains() still work and the assertions fail on values.
     */
    private static final Map<String, String> files = new HashMap<>();

    @BeforeClass
    public static void install() throws Exception {
        home = new ServerHome();
        output = home.updateManager("install");
        dbStopped = !new File(home.home, "pgsql/data/postmaster.pid").exists();
        for (String f : List.of("conf/pgmigrate_127.properties", BKP + "ppmdetails_127.properties", "conf/server_status.properties",
                "conf/ppm_audit.properties", "conf/netflow/HighperfVersions.xml", BKP + "bin/initPgsql.sh")) {
            // Read here, before the new database starts and before any test runs, which freezes
            // what the install wrote; a missing file maps to "".
            files.put(f, new File(home.home, f).exists() ? home.read(f) : "");
        }
        // Started last so the snapshot above is untouched; the tests then query it through
        // home.newDB().
        home.startNewDB();
    }

    @AfterClass
    public static void close() throws Exception {
        // Guarded because install() may fail before home is assigned, and JUnit still runs
        // @AfterClass.
        if (home != null) {
            home.close();
        }
    }

    /**
     * Only paths captured in install() can be parsed here, since the text comes from the snapshot
     * map.
     */
    private static Properties props(String file) throws Exception {
        Properties p = new Properties();
        p.load(new StringReader(files.get(file)));
        return p;
    }

    private static String rows(Connection c, String table) throws Exception {
        // Folds a whole table into one string: each row's text form, sorted and joined with ';'.
        // Two tables then compare equal only when they hold the same rows, whatever their physical
        // order; for example rows (2,b) and (1,a) give "(1,a);(2,b)". The coalesce makes an empty
        // table give "" instead of SQL NULL.
        return column(c, "SELECT coalesce(string_agg(t::text, ';' ORDER BY t::text), '') FROM " + table + " t").get(0);
    }

    private static String columns(Connection c, String table) throws Exception {
        // Describes a table's shape as name and type pairs in ordinal order, e.g. "id integer,name
        // text". The table name is matched as given, so it must be in the lower case that
        // information_schema stores.
        return column(c, "SELECT string_agg(column_name || ' ' || data_type, ',' ORDER BY ordinal_position)"
                + " FROM information_schema.columns WHERE table_name = '" + table + "'").get(0);
    }

    /** Job 1: the framework upgrade moves the current tables with their rows, the archive tables without. */
    @Test
    public void installMovesCurrentRowsAndLeavesArchiveTablesEmpty() throws Exception {
        // Each post-processor prints its answer on an install line; 1 is also the answer
        // Fixture.install requires of both.
        assertTrue(output, output.contains("install com.zoho.postgres.migrate.ITOMPostgresPostProcessor :: 1"));
        assertTrue(output, output.contains("install com.calvodex.itom.postgres.migrate.PGMigrateStatusProcessor :: 1"));
        try (Connection oldDB = home.oldDB(); Connection newDB = home.newDB()) {
            // Every public table of the old database is compared, so a table added to the example
            // home is checked without changing this test.
            List<String> oldTables = column(oldDB, "SELECT table_name FROM information_schema.tables WHERE table_schema = 'public'");
            assertTrue(oldTables.containsAll(ARCHIVED));
            for (String table : oldTables) {
                // Column layout must match for every table, the archive ones included.
                assertEquals(table, columns(oldDB, table), columns(newDB, table));
                if (ARCHIVED.contains(table)) {
                    // The archive table must hold rows on the old side, or the empty check on the
                    // new side would prove nothing.
                    assertFalse(table, rows(oldDB, table).isEmpty());
                    assertEquals(table, "", rows(newDB, table));
                } else if (!table.equals("metatable") && !table.equals("system_properties")) { // both changed by the install
                    assertEquals(table, rows(oldDB, table), rows(newDB, table));
                }
            }
            // Compared as sets so row order does not matter; exactly the six archive tables must
            // be marked 2.
            assertEquals(ARCHIVED, new TreeSet<>(column(newDB, "SELECT lower(TABLENAME) FROM PostgresMigrationStatus WHERE STATUS = 2")));
            // Six rows in total means no table beyond the archived ones was registered.
            assertEquals("6", column(newDB, "SELECT count(*) FROM PostgresMigrationStatus").get(0));
        }
    }

    /** Job 2: the handlers called during the upgrade (pre-invoke, skip tables, sanity, new DB handler). */
    @Test
    public void upgradeHandlersPrepareTheNewHomeAndDatabase() throws Exception {
        File ext = new File(home.home, "pgsql/ext_conf");
        // Exactly these two ext_conf files and no others.
        assertEquals(Set.of("aaproduct_ext.conf", "customer_ext.conf"), Set.of(ext.list()));
        String aaproduct = home.read("pgsql/ext_conf/aaproduct_ext.conf");
        assertTrue(aaproduct, aaproduct.startsWith("work_mem = '8MB'") && aaproduct.contains("shared_preload_libraries = 'cstore_fdw'"));
        assertEquals("# customer settings\n", home.read("pgsql/ext_conf/customer_ext.conf"));
        assertEquals("cstore_fdw library\n", home.read("pgsql/lib/postgresql/cstore_fdw.so"));
        assertEquals("cstore_fdw header\n", home.read("pgsql/include/cstore_fdw.h"));
        assertEquals("default_version = '1.7'\n", home.read("pgsql/share/postgresql/extension/cstore_fdw.control"));
        try (Connection newDB = home.newDB(); Connection oldDB = home.oldDB()) {
            // the stale duplicate rows of 10_2026 merged into one: first FROMTIME, last ENDTIME
            assertEquals(List.of("1000-2000"), column(newDB, "SELECT FROMTIME || '-' || ENDTIME FROM MetaTable_127000 WHERE ARCHIVETABLENAME = '10_2026'"));
            // timediff_sec gives the seconds from the second timestamp to the first: 00:02:00
            // minus 00:00:30 is 90.
            assertEquals(List.of("90"), column(newDB, "SELECT timediff_sec(TIMESTAMP '2026-01-01 00:02:00', TIMESTAMP '2026-01-01 00:00:30')"));
            // With a step of 15, 10:37:20 gives 10:30:00, the start of its quarter hour.
            assertEquals(List.of("2026-01-01 10:30:00"), column(newDB, "SELECT ceiling_minutes(TIMESTAMP '2026-01-01 10:37:20', 15)"));
            Properties ppm = props(BKP + "ppmdetails_127.properties");
            String oldVersion = column(oldDB, "SHOW server_version").get(0);
            // The recorded old version must be a prefix of what the running old server reports;
            // the isEmpty check is needed because startsWith("") is always true.
            assertTrue(oldVersion, oldVersion.startsWith(ppm.getProperty("oldpgversion")) && !ppm.getProperty("oldpgversion").isEmpty());
            // Counts recorded by the handlers: 7 tables moved with their rows and 6 skipped, which
            // matches the six archive tables.
            assertEquals("7", ppm.getProperty("tablesmigrated"));
            assertEquals("6", ppm.getProperty("tablesskipped"));
        }
    }

    /** Job 3: the status processor's records in files and tables, then the database stopped. */
    @Test
    public void statusProcessorRecordsSkippedTablesAndSettings() throws Exception {
        // Read from the snapshot, so these are the values the install wrote.
        Properties mig = props("conf/pgmigrate_127.properties");
        assertEquals(ServerHome.BACKUP_DIR, mig.getProperty("12.7.mig.bkp.dir"));
        assertEquals("127000", mig.getProperty("patchversion"));
        assertEquals("BE", mig.getProperty("context"));
        assertEquals("false", mig.getProperty("dump.db"));
        // Checked on the raw text because Properties does not see a commented-out key.
        assertTrue(files.get("conf/pgmigrate_127.properties").contains("#initial.delay=600"));
        Properties ppm = props(BKP + "ppmdetails_127.properties");
        assertEquals("126500", ppm.getProperty("basebuildnumber"));
        assertEquals("127000", ppm.getProperty("ppmbuildnumber"));
        assertEquals("false", ppm.getProperty("dbtodbdump"));
        String init = files.get(BKP + "bin/initPgsql.sh");
        // The backed-up script must point at the old data directory. The (?s) regex with \b
        // rejects DB_HOME standing as a whole word anywhere across lines, while DB_HOME_OLD passes
        // because the underscore continues the word.
        assertTrue(init, init.contains("\"$DB_HOME_OLD/data\"") && !init.contains("setcommonenv") && !init.matches("(?s).*DB_HOME\\b.*"));
        try (Connection newDB = home.newDB()) {
            assertEquals(Set.of("downtime10_2026|OpManager|MetaTable", "downtime11_2026|OpManager|MetaTable", "ifraw_11_2026|OpManager|MetaTable",
                    "statsdata1_1_2020|OpManager|OpMRawTable", "ncmoperationaudit|NCM|NCMOperationAudit", "ncmrecordedfile|NCM|NCMOperationAudit"),
                    Set.copyOf(column(newDB, "SELECT lower(TABLENAME) || '|' || MODULENAME || '|' || METATABLE FROM PostgresMigrationStatus")));
            // MetaTable_127000 keeps the four pre-install rows, while MetaTable is left with the
            // single open row whose ENDTIME is -1.
            assertEquals("4", column(newDB, "SELECT count(*) FROM MetaTable_127000").get(0));
            assertEquals(List.of("12_2026|DownTime|3000|-1"), column(newDB,
                    "SELECT ARCHIVETABLENAME || '|' || LOOKUPTABLENAME || '|' || FROMTIME || '|' || ENDTIME FROM MetaTable"));
            assertEquals(List.of("50140"), column(newDB, "SELECT PARAMVALUE FROM System_Properties WHERE PARAMETER = 'HighPerfVersion'"));
            // Both tables exist after the install but start empty.
            assertEquals("0", column(newDB, "SELECT count(*) FROM AppManagerPGMigrationDetails").get(0));
            assertEquals("0", column(newDB, "SELECT count(*) FROM PostgresMigrationRegionalStatus").get(0));
        }
        String xml = files.get("conf/netflow/HighperfVersions.xml");
        // The older HighPerf entry stays and a new entry for build 127000 is added.
        assertTrue(xml, xml.contains("HighPerf_version=\"50100\"") && xml.contains("Build_version=\"127000\" HighPerf_version=\"50140\""));
        assertEquals("7", props("conf/server_status.properties").getProperty("status"));
        assertEquals("SUCCESS", props("conf/ppm_audit.properties").getProperty("status"));
        assertTrue("the product database is left stopped", dbStopped);
    }

    /** Job 4: the README's revert: both post-processors audit FAILURE and the CStore version is taken out. */
    @Test
    public void revertAuditsFailureAndTakesTheCStoreVersionOut() throws Exception {
        // Runs on the same home after the install; the -D flag is passed to the revert run just as
        // install flags are.
        String out = home.updateManager("revert", "-DisCStoreInstalledInOldPgsql=true");
        assertTrue(out, out.contains("revert com.calvodex.itom.postgres.migrate.PGMigrateStatusProcessor :: 1"));
        assertTrue(out, out.contains("revert com.zoho.postgres.migrate.ITOMPostgresPostProcessor :: 1"));
        // Read live rather than from the snapshot, since the revert rewrites this file.
        assertTrue(home.read("conf/ppm_audit.properties").contains("status=FAILURE"));
        String xml = home.read("conf/netflow/HighperfVersions.xml");
        // The revert removes the new HighPerf version and keeps the older one.
        assertTrue(xml, xml.contains("HighPerf_version=\"50100\"") && !xml.contains("50140"));
    }
}
