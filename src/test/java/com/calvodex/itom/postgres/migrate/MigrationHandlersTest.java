package com.calvodex.itom.postgres.migrate;

import static com.calvodex.itom.postgres.migrate.ServerHome.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationStatus;
import com.zoho.postgres.migrate.Section;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The handlers that the migration framework calls during the upgrade, driven in-process as it calls them. */
public class MigrationHandlersTest {

    /**
     * The only two files every pre-invoke handler leaves in pgsql/ext_conf, whatever it started
     * with.
     */
    private static final Set<String> STANDARD = Set.of("aaproduct_ext.conf", "customer_ext.conf");
    /**
     * One server home is shared by every test in this class, so a test that changes a file in it
     * has to put the file back.
     */
    private static ServerHome home;

    @BeforeClass
    public static void layOut() throws Exception {
        home = new ServerHome();
    }

    @AfterClass
    public static void close() throws Exception {
        home.close();
    }

    /**
     * The handlers record their decisions as JVM-wide system properties, so these are cleared
     * after each test to keep one test's flags from steering the next.
     */
    @After
    public void clearProperties() {
        for (String p : List.of("isCStoreInstalledInOldPgsql", "InstallCstoreExtension", "dump.db", "pg.migrate.major")) {
            System.clearProperty(p);
        }
    }

    /**
     * The handler configuration is the shipped definition with "home" pointed at this test's
     * server home.
     */
    private static MigrationConfig config() throws Exception {
        Properties p = new Properties();
        try (FileReader r = new FileReader(ServerHome.DEFINITION)) {
            p.load(r);
        }
        p.setProperty("home", home.home.getPath());
        return new MigrationConfig(p);
    }

    /**
     * The database params as the product reads them, plus the pieces split out of the url, added
     * alongside it.
     */
    private static Properties dbProps(String file) throws Exception {
        Properties p = PersistenceInitializer.getDBProps(new File(home.home, file).getPath());
        p.putAll(new DBAdapter().splitConnectionURL(p.getProperty("url")));
        return p;
    }

    private static void sql(Connection c, String... statements) throws Exception {
        try (Statement st = c.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    /** Empties the new home's ext_conf and CStore folders, then writes the ext_conf files named (name, content). */
    private static File extConf(String... files) throws Exception {
        // The CStore folders are emptied too, so that the later checks that pgsql/lib does not
        // exist reflect only the handler just called.
        for (String dir : List.of("ext_conf", "lib", "include", "share")) {
            Path path = new File(home.home, "pgsql/" + dir).toPath();
            if (Files.exists(path)) {
                try (var walk = Files.walk(path)) {
                    // Reverse order deletes the files before the directories that hold them, since
                    // a directory must be empty to be deleted.
                    walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                }
            }
        }
        File ext = new File(home.home, "pgsql/ext_conf");
        ext.mkdirs();
        // Arguments come in (name, content) pairs, so an odd count fails on the missing content.
        for (int i = 0; i < files.length; i += 2) {
            Files.writeString(new File(ext, files[i]).toPath(), files[i + 1]);
        }
        return ext;
    }

    private static String read(File dir, String name) throws Exception { return Files.readString(new File(dir, name).toPath()); }

    @Test
    public void preInvokeMigrationStandardisesExtConfOfTheNewHome() throws Exception {
        // the file-dump handler does what the bundled one does (the bundled one runs in ServicePackInstallTest)
        File ext = extConf("zz_itom_ext.conf", "# mine\n", "postgres_ext.conf", "work_mem = 1\n", "tt_cstore_ext.conf", "cstore = 1\n");
        // The file-dump handler merges postgres_ext.conf and tt_cstore_ext.conf into
        // aaproduct_ext.conf, takes zz_itom_ext.conf as customer_ext.conf, and lays out the CStore
        // library.
        new BundledDBFileDumpMigrationHandler().preInvokeMigration(config());
        assertEquals(STANDARD, Set.of(ext.list()));
        assertEquals("# mine\n", read(ext, "customer_ext.conf"));
        assertTrue(read(ext, "aaproduct_ext.conf").matches("(?s)work_mem = 1\n.*# Appending configurations from tt_cstore_ext.conf\n.*cstore = 1\n.*"));
        assertTrue(new File(home.home, "pgsql/lib/postgresql/cstore_fdw.so").isFile());
        assertEquals("true", System.getProperty("InstallCstoreExtension"));
        // This is called mid-test because the next case asserts the state of the same properties.
        clearProperties();

        // an installed DB: tt_cstore_ext.conf is deleted, not merged, and no CStore is prepared
        ext = extConf("postgres_ext.conf", "work_mem = 1\n", "tt_cstore_ext.conf", "cstore = 1\n");
        new InstalledDBMigrationHandler().preInvokeMigration(config());
        assertEquals(STANDARD, Set.of(ext.list()));
        assertEquals("work_mem = 1\n", read(ext, "aaproduct_ext.conf"));
        assertEquals("", read(ext, "customer_ext.conf"));
        // An installed DB records that the old PostgreSQL had no CStore rather than asking for the
        // extension.
        assertEquals("false", System.getProperty("isCStoreInstalledInOldPgsql"));
        assertFalse(new File(home.home, "pgsql/lib").exists());

        // tt_cstore_ext.conf alone becomes aaproduct_ext.conf
        ext = extConf("tt_cstore_ext.conf", "cstore = 1\n");
        new BundledDBMigrationHandler().preInvokeMigration(config());
        assertEquals(STANDARD, Set.of(ext.list()));
        assertEquals("cstore = 1\n", read(ext, "aaproduct_ext.conf"));
        // The previous case set no InstallCstoreExtension worth keeping, and the empty case below
        // asserts that it is absent.
        clearProperties();

        // nothing there: empty files, no CStore
        ext = extConf();
        new BundledDBMigrationHandler().preInvokeMigration(config());
        assertEquals("", read(ext, "aaproduct_ext.conf") + read(ext, "customer_ext.conf"));
        assertFalse(new File(home.home, "pgsql/lib").exists());
        assertNull(System.getProperty("InstallCstoreExtension"));
    }

    @Test
    public void skipTableHandlerSkipsArchivedTablesOfEachModule() throws Exception {
        try (Connection old = home.oldDB()) {
            // Only a lookup name that differs from the table name marks an archive table, so
            // FwEvents_10_2026 is skipped and FwLive is not.
            sql(old, "CREATE TABLE FAMetaTable (TABLE_NAME VARCHAR(100), LOOKUP_TABLENAME VARCHAR(100))",
                    "INSERT INTO FAMetaTable VALUES ('FwEvents', 'FwEvents_10_2026'), ('FwLive', 'FwLive')");
            for (String t : List.of("RawMetaTable", "MEDIANET_MetaTable", "APPFLOW_MetaTable", "ArtFlow_MetaTable", "QoSFlow_MetaTable",
                    "QoSDrop_MetaTable", "UrlFlow_MetaTable", "WLCFlow_MetaTable", "NFA_MetaTable", "NBAR_MetaTable", "QOS_MetaTable",
                    "MATCH_QOS_MetaTable", "TopStatsMetaTable", "AvcAppMetaTable", "WlcMetaTable", "WLCTopStatsMetaTable",
                    "TopDboardMetaTable", "TopDboard6HourMetaTable", "TopDboard24HourMetaTable")) {
                sql(old, "CREATE TABLE " + t + " (LOOKUP_TABLENAME VARCHAR(100), END_INDEX BIGINT)");
            }
            // END_INDEX -1 marks the table still being written, so Raw_12_2026 stays in the
            // migration and Raw_10_2026 (5) is skipped.
            sql(old, "INSERT INTO RawMetaTable VALUES ('Raw_10_2026', 5), ('Raw_12_2026', -1)", "INSERT INTO NFA_MetaTable VALUES ('Nfa_10_2026', 7)");

            ITOMSkipTableHandler handler = new ITOMSkipTableHandler();
            List<String> skipped = handler.getTablesToSkipData(old);
            assertTrue(skipped.toString(), skipped.containsAll(List.of("DownTime10_2026", "DownTime11_2026", "IFRAW_11_2026", "statsdata1_1_2020",
                    "NCMOperationAudit", "NCMRecordedFile", "Raw_10_2026", "Nfa_10_2026", "FwEvents_10_2026", "Live_Report_Year_Table")));
            // The exact count pins the fixed list as well, so a current table slipping into the
            // skip list changes it.
            assertEquals(skipped.toString(), 9 + 24, skipped.size()); // and the other fixed FWA tables; nothing current
            // The skip-table call also rewrites MetaTable, merging the duplicate 10_2026 rows into
            // one span from the first FROMTIME to the last ENDTIME.
            assertEquals(List.of("1000-2000"), column(old, "SELECT FROMTIME || '-' || ENDTIME FROM MetaTable WHERE ARCHIVETABLENAME = '10_2026'"));
            assertEquals("4", column(old, "SELECT count(*) FROM MetaTable").get(0));
            assertEquals("true", System.getProperty("pg.migrate.major"));
            assertNull(System.getProperty("dump.db"));
            // Only the raw metatable's entries count as CStore tables, and they are given with
            // their schema.
            assertEquals(List.of("public.Raw_10_2026"), handler.getCStoreTablesToSkipData(old));

            // With dump.db set the whole database is copied, so both lists must come back empty.
            System.setProperty("dump.db", "true"); // DB to DB: nothing skipped
            assertEquals(List.of(), handler.getTablesToSkipData(old));
            assertEquals(List.of(), handler.getCStoreTablesToSkipData(old));
        }
        // nothing to skip (no NCM listener, no archive): dump.db is turned on
        System.clearProperty("dump.db");
        Path conf = new File(home.home, "conf/pgmigratelistener-config.xml").toPath();
        String shipped = Files.readString(conf);
        // Removing the NetFlow, FirewallAnalyzer and NCM listener lines leaves no module to skip
        // tables for; the finally restores the shipped file for the other tests.
        Files.writeString(conf, shipped.replaceAll("(?m)^.*modulename=\"(NetFlow|FirewallAnalyzer|NCM)\".*\n", ""));
        // The maintenance database has none of the product's tables, so no archive table is found
        // either.
        try (Connection empty = DriverManager.getConnection("jdbc:postgresql://localhost:" + home.newPort + "/postgres", "postgres", "")) {
            assertEquals(List.of(), new ITOMSkipTableHandler().getTablesToSkipData(empty));
            assertEquals("true", System.getProperty("dump.db"));
        } finally {
            Files.writeString(conf, shipped);
        }
    }

    @Test
    public void dataSectionFallsBackToCopyingEachTableWhenTheDumpFails() throws Exception {
        BundledDBMigrationHandler.ITOMCStoreDumpMigrationHandler handler = new BundledDBMigrationHandler.ITOMCStoreDumpMigrationHandler();
        MigrationConfig config = config();
        File scripts = Files.createTempDirectory(home.home.toPath(), "scripts").toFile();
        Properties src = dbProps("Patch/" + ServerHome.BACKUP_DIR + "/conf/database_params.conf");
        Properties dest = dbProps("conf/database_params.conf");
        // PRE_DATA runs first so that the new database holds the tables that the DATA section
        // fills.
        handler.migrateSection(config, scripts, Section.PRE_DATA, src, dest, null, List.of(), true, "opmanagerdb");
        try (Connection newDB = home.newDB()) {
            // A row the old database lacks; the equality checks below only hold if the fallback
            // replaced each table's contents instead of appending to them.
            sql(newDB, "INSERT INTO ManagedObject VALUES (999, 'stray', 'Node')");
        }
        Properties badSrc = new Properties();
        badSrc.putAll(src);
        badSrc.put("Port", 1); // pg_dump fails, the url still reaches the old database
        handler.migrateSection(config, scripts, Section.DATA, badSrc, dest, List.of("managedobject", "downtime12_2026"), List.of(), true, "opmanagerdb");
        try (Connection oldDB = home.oldDB(); Connection newDB = home.newDB()) {
            for (String table : List.of("managedobject", "downtime12_2026")) {
                String all = "SELECT string_agg(t::text, ';' ORDER BY t::text) FROM " + table + " t";
                assertEquals(table, column(oldDB, all), column(newDB, all));
            }
            // A table left off the list is not copied by the fallback.
            assertEquals("0", column(newDB, "SELECT count(*) FROM downtime11_2026").get(0));
        }
        // only the DATA section with its table list is retried
        assertThrows(MigrationFailureException.class, () -> handler.migrateSection(config, scripts, Section.POST_DATA, badSrc, dest,
                List.of("managedobject"), List.of(), true, "opmanagerdb"));
        // A DATA section without a table list has nothing to copy table by table, so the dump
        // failure is raised.
        assertThrows(MigrationFailureException.class, () -> handler.migrateSection(config, scripts, Section.DATA, badSrc, dest,
                null, List.of(), true, "opmanagerdb"));
    }

    @Test
    public void sanityTesterComparesCountsReindexesAndRecordsFailures() throws Exception {
        Properties oldDB = new Properties(), newDB = new Properties();
        // A separate sanitydb on each server keeps these tables apart from opmanagerdb.
        for (Object[] db : new Object[][] {{oldDB, home.oldPort}, {newDB, home.newPort}}) {
            try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:" + db[1] + "/postgres", "postgres", "")) {
                sql(c, "CREATE DATABASE sanitydb");
            }
            Properties p = (Properties) db[0];
            p.putAll(java.util.Map.of("url", "jdbc:postgresql://localhost:" + db[1] + "/sanitydb", "username", "postgres", "password", "", "Port", db[1]));
        }
        // REINDEX gives an index a new filenode, so a changed value shows that the index was
        // rebuilt.
        String filenode = "SELECT pg_relation_filenode('%s')";
        try (Connection o = DriverManager.getConnection(oldDB.getProperty("url"), "postgres", "");
             Connection n = DriverManager.getConnection(newDB.getProperty("url"), "postgres", "")) {
            sql(o, "CREATE TABLE same_t (id INT PRIMARY KEY)", "CREATE TABLE short_t (id INT PRIMARY KEY)",
                    "INSERT INTO same_t VALUES (1), (2)", "INSERT INTO short_t VALUES (1), (2), (3)");
            // The new side has no primary keys; only the row counts are compared.
            sql(n, "CREATE TABLE same_t (id INT)", "CREATE TABLE short_t (id INT)", "CREATE TABLE arch_t (id INT)",
                    "INSERT INTO same_t VALUES (1), (2)", "INSERT INTO short_t VALUES (1), (2)", "INSERT INTO arch_t VALUES (1)");
            List<String> sameIndex = column(o, String.format(filenode, "same_t_pkey")), shortIndex = column(o, String.format(filenode, "short_t_pkey"));
            MigrationStatus status = MigrationStatus.getStatus();
            status.setTables(List.of("same_t", "short_t"));
            // A skip table must be empty on the new side, so arch_t's single row counts as a
            // failure.
            status.setSkipTables(List.of("arch_t"));

            assertFalse(new ITOMSanityTester().testSanity(oldDB, newDB));
            // Failures are listed as the migrated tables first, then the skip tables.
            assertEquals(List.of("short_t", "arch_t"), status.getSanityFailedTables());
            assertNotEquals("a table whose counts differ is reindexed", shortIndex, column(o, String.format(filenode, "short_t_pkey")));
            assertEquals(sameIndex, column(o, String.format(filenode, "same_t_pkey")));

            // Matching short_t's count and emptying arch_t clears both failures, and the failure
            // list is reset on the next run.
            sql(n, "INSERT INTO short_t VALUES (3)", "DELETE FROM arch_t");
            assertTrue(new ITOMSanityTester().testSanity(oldDB, newDB));
            assertEquals(List.of(), status.getSanityFailedTables());

            // A Port outside the TCP range (above 65535) makes the tester fail with an exception
            // rather than returning false.
            oldDB.put("Port", 99999); // a port the url does not hold
            assertThrows(RuntimeException.class, () -> new ITOMSanityTester().testSanity(oldDB, newDB));
        }
    }
}
