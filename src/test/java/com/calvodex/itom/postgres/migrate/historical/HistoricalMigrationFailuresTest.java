/*
 * Prepares one home with several faults, runs the whole migration in migrate(), and lets each test
 * check one outcome. On the new side, a column is dropped from IFRAW_11_2026 and statsdata1_1_2020
 * is dropped. DownTime9_2026 is registered but the old database lacks it, the plugin database name
 * does not exist, and the port after the new one is taken. psql is also wrapped so any input
 * naming public.downtime10_2026 fails. Observations that change before the end are stored in
 * static fields for the tests to assert.
 */
package com.calvodex.itom.postgres.migrate.historical;

import static com.calvodex.itom.postgres.migrate.ServerHome.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.itom.postgres.migrate.ServerHome;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 1's rules and error paths on one server home: the first free port, a restore that fails and is retried then
 * done with COPY, a restore that cannot be done, tables missing on either side, the NCM parent first, APM failing.
 */
public class HistoricalMigrationFailuresTest {

    private static ServerHome h;
    private static PGHistoricalMigrateUtil util;
    /**
     * One line is appended to this file for each psql call the wrapper fails.
     */
    private static File psqlCalls;
    private static int oldPort;
    private static boolean apmAnswer;
    /**
     * Status of NCMRecordedFile and whether its thread was alive, taken while NCMOperationAudit is
     * still pending.
     */
    private static String childWhileParentPending;
    /**
     * Public tables of the old database, taken before the last table runs while the old server is
     * still up.
     */
    private static List<String> oldTablesBeforeEnd;
    private static List<String> toAuthorized;

    @BeforeClass
    public static void migrate() throws Exception {
        h = Fixture.install("-Dappmanager.installed=true", "-Dappmanager.db.name=apmmissingdb");
        System.setProperty("appmanager.installed", "true");
        System.setProperty("appmanager.db.name", "apmmissingdb");
        // User 5 is authorized, so the session below receives the end message.
        System.setProperty("authorized.user.ids", "5");
        toAuthorized = Fixture.session("5");
        // Gives the failing restore its first attempt and one retry.
        Fixture.settings(h, "pbRetryCount=2");
        try (Connection db = h.newDB()) {
            // Dropped on the new side so the restore of IFRAW_11_2026 cannot succeed.
            db.createStatement().execute("ALTER TABLE IFRAW_11_2026 DROP COLUMN INOCTETS");
            db.createStatement().execute("DROP TABLE statsdata1_1_2020");
            // Registered in the status table although the old database has no such table.
            db.createStatement().execute("INSERT INTO PostgresMigrationStatus (TABLENAME, MODULENAME, METATABLE) VALUES ('DownTime9_2026', 'OpManager', 'MetaTable')");
        }
        psqlCalls = new File(h.home, "psql-failures");
        Path bin = new File(h.home, "pgsql/bin").toPath();
        // pgsql/bin is a symbolic link. It is replaced by a real directory of links to each binary
        // so that psql alone can be swapped.
        Path real = Files.readSymbolicLink(bin);
        Files.delete(bin);
        Files.createDirectory(bin);
        try (var binaries = Files.list(real)) {
            for (Path b : (Iterable<Path>) binaries::iterator) {
                Files.createSymbolicLink(bin.resolve(b.getFileName()), b);
            }
        }
        Files.delete(bin.resolve("psql"));
        // The wrapper reads all of stdin. Input naming public.downtime10_2026 appends a line to
        // psqlCalls and exits 1; any other input is piped unchanged to the real psql with the same
        // arguments.
        Files.writeString(bin.resolve("psql"), "#!/bin/sh\nin=$(cat)\ncase \"$in\" in *public.downtime10_2026*) echo x >> " + psqlCalls
                + "; echo 'psql: error: simulated'; exit 1;; esac\nprintf '%s\\n' \"$in\" | " + real.resolve("psql") + " \"$@\"\n");
        // setExecutable(true, false) grants execute to all users, not only the owner.
        bin.resolve("psql").toFile().setExecutable(true, false);

        util = PGHistoricalMigrateUtil.getInstance();
        // Holds the port after the new one on loopback while scheduleFetcher() runs, so the old
        // server must pick newPort + 2; the socket is closed right after.
        try (ServerSocket taken = new ServerSocket(h.newPort + 1, 1, InetAddress.getLoopbackAddress())) {
            util.scheduleFetcher();
        }
        oldPort = Fixture.oldPort(h);
        apmAnswer = util.checkForAPMPGMigrateStatus();

        // Runs on its own thread because NCMRecordedFile waits for NCMOperationAudit and would
        // otherwise block this thread.
        Thread child = new Thread(() -> Fixture.run("NCMRecordedFile"));
        child.start();
        // Every table but NCMOperationAudit runs here, so the child is still waiting when sampled
        // below.
        Fixture.run("DownTime10_2026", "IFRAW_11_2026", "statsdata1_1_2020", "DownTime9_2026", "DownTime11_2026");
        try (Connection db = h.newDB(); Connection old = Fixture.db(oldPort)) {
            childWhileParentPending = Fixture.status(db, "NCMRecordedFile") + " " + child.isAlive();
            oldTablesBeforeEnd = column(old, "SELECT table_name FROM information_schema.tables WHERE table_schema = 'public'");
        }
        // The parent runs last; it frees the child and finishes the migration.
        Fixture.run("NCMOperationAudit");
        // Interrupting and then joining for at most 60 s keeps a child that never wakes from
        // hanging the class.
        child.interrupt();
        child.join(60000);
    }

    @AfterClass
    public static void stop() throws Exception {
        util.stopDBServerExternally();
        h.close();
    }

    @Test
    public void oldPostgresStartsOnTheFirstFreePortAfterTheNewOne() {
        assertEquals(h.newPort + 2, oldPort);
        assertFalse(util.isOldDBStartFailed());
    }

    @Test
    public void failedRestoreIsRetriedThenRestoredWithCopy() throws Exception {
        // Two lines: the failing attempt and one retry, after which COPY moves the table.
        assertEquals("first attempt and one retry", 2, Files.readAllLines(psqlCalls.toPath()).size());
        try (Connection db = h.newDB()) {
            assertEquals("0", Fixture.status(db, "DownTime10_2026"));
            assertEquals("20", Fixture.one(db, "SELECT count(*) FROM DownTime10_2026"));
            assertEquals("1", Fixture.one(db, "SELECT count(*) FROM MetaTable WHERE ARCHIVETABLENAME = '10_2026' AND LOOKUPTABLENAME = 'DownTime'"));
        }
        assertFalse(oldTablesBeforeEnd.contains("downtime10_2026"));
        // No failed-table dump is left once COPY succeeds.
        assertFalse(new File(h.backupDir, "Failed_Tables_Backup/DownTime10_2026.sql").exists());
    }

    @Test
    public void tableThatCannotBeRestoredIsMarkedFailedWithItsErrorAndKept() throws Exception {
        try (Connection db = h.newDB()) {
            assertEquals("1", Fixture.status(db, "IFRAW_11_2026"));
            String comments = Fixture.one(db, "SELECT COMMENTS FROM PostgresMigrationStatus WHERE TABLENAME = 'IFRAW_11_2026'");
            assertTrue(comments, comments.contains("column \"inoctets\""));
            // A table that failed gets no MetaTable row.
            assertEquals("0", Fixture.one(db, "SELECT count(*) FROM MetaTable WHERE ARCHIVETABLENAME = '11_2026' AND LOOKUPTABLENAME = 'IfRaw'"));
        }
        // The failed table is kept as a 40-line dump in Failed_Tables_Backup.
        assertEquals(40, Files.readAllLines(new File(h.backupDir, "Failed_Tables_Backup/IFRAW_11_2026.sql").toPath()).size());
    }

    @Test
    public void missingTablesAreMarkedDone() throws Exception {
        try (Connection db = h.newDB()) {
            assertEquals("missing from the old database", "0", Fixture.status(db, "DownTime9_2026"));
            assertTrue(Fixture.one(db, "SELECT COMMENTS FROM PostgresMigrationStatus WHERE TABLENAME = 'DownTime9_2026'")
                    .contains("no matching tables were found"));
            assertEquals("raw stats table missing from the new database", "0", Fixture.status(db, "statsdata1_1_2020"));
        }
        // A raw stats table absent from the new side is marked done but left in the old database.
        assertTrue("not dropped from the old database", oldTablesBeforeEnd.contains("statsdata1_1_2020"));
    }

    @Test
    public void ncmRecordedFileWaitsForNcmOperationAudit() throws Exception {
        // "2 true": the child was still pending and its thread still waiting.
        assertEquals("2 true", childWhileParentPending);
        try (Connection db = h.newDB()) {
            assertEquals("0", Fixture.status(db, "NCMOperationAudit"));
            assertEquals("0", Fixture.status(db, "NCMRecordedFile"));
            assertEquals("10", Fixture.one(db, "SELECT count(*) FROM NCMRecordedFile"));
        }
    }

    @Test
    public void apmFailureIsRecordedWithItsError() throws Exception {
        assertFalse(apmAnswer);
        try (Connection db = h.newDB()) {
            assertEquals("1", Fixture.one(db, "SELECT STATUS FROM AppManagerPGMigrationDetails"));
            String comments = Fixture.one(db, "SELECT COMMENTS FROM AppManagerPGMigrationDetails");
            assertTrue(comments, comments.contains("database \"apmmissingdb\" does not exist"));
        }
    }

    @Test
    public void endWithFailuresIsReported() throws Exception {
        assertEquals(-1, Fixture.oldPort(h));
        assertFalse(util.isMigrationNeeded());
        assertTrue(util.isMigrationCompleted());
        // True when any listed module has a failed table. The only failure is IFRAW_11_2026, which
        // is in the first module, so NCM alone gives false.
        assertTrue(util.isMigrationFailed(new String[] {"OpManager", "FirewallAnalyzer", "NCM"}));
        assertFalse(util.isMigrationFailed(new String[] {"NCM"}));
        // Exactly one message reaches user 5, the error variant.
        assertEquals(1, toAuthorized.size());
        assertTrue(toAuthorized.get(0), toAuthorized.get(0).contains("showWebSocketErrorMessage")
                && toAuthorized.get(0).contains("failed for some tables"));
        String log = Fixture.log(h);
        // One failure (IFRAW_11_2026) and six successes among the seven registered rows,
        // DownTime9_2026 included.
        assertTrue(log.contains("Failure Count      :: 1"));
        assertTrue(log.contains("Success Count      :: 6"));
    }
}
