/*
 * Moves the plugin database once for the class in migrate() and checks the result in two tests.
 * Before the move, a database with the same name is created on the new server and given an extra
 * table. The result can then show the database was recreated, not merged into. The old server
 * started by scheduleFetcher() stays up after the plugin move; the main test stops it, and stop()
 * calls stopDBServerExternally() again after all tests.
 */
package com.calvodex.itom.postgres.migrate.historical;

import static com.calvodex.itom.postgres.migrate.ServerHome.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.itom.postgres.migrate.ServerHome;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4 as the server joins it: the APM plugin database moved from the old PostgreSQL into the new one. */
public class APMPluginMigrationTest {

    private static ServerHome h;
    private static PGHistoricalMigrateUtil util;
    /**
     * Result of checkForAPMPGMigrateStatus(), kept for the test to assert.
     */
    private static boolean answer;

    @BeforeClass
    public static void migrate() throws Exception {
        h = Fixture.install("-Dappmanager.installed=true", "-Dappmanager.db.name=apmplugindb");
        System.setProperty("appmanager.installed", "true");
        System.setProperty("appmanager.db.name", "apmplugindb");
        try (Connection db = h.newDB()) {
            // 2 is the state the install leaves the plugin row in before any move.
            assertEquals("2", Fixture.one(db, "SELECT STATUS FROM AppManagerPGMigrationDetails"));
            // Created through the product connection on the new server; apmDB() then reaches it on
            // the same port.
            db.createStatement().execute("CREATE DATABASE apmplugindb");
        }
        try (Connection stale = apmDB()) {
            // A table only the new side has; its absence later shows the database was dropped and
            // recreated.
            stale.createStatement().execute("CREATE TABLE Stale (ID INT)");
        }
        util = PGHistoricalMigrateUtil.getInstance();
        util.scheduleFetcher();
        answer = util.checkForAPMPGMigrateStatus();
    }

    @AfterClass
    public static void stop() throws Exception {
        util.stopDBServerExternally();
        h.close();
    }

    private static Connection apmDB() throws Exception {
        // The plugin database on the new server's port, as the postgres user with an empty
        // password.
        return DriverManager.getConnection("jdbc:postgresql://localhost:" + h.newPort + "/apmplugindb", "postgres", "");
    }

    @Test
    public void pluginDatabaseRecreatedWithEverySectionThenOldServerStoppedExternally() throws Exception {
        assertTrue(answer);
        try (Connection apm = apmDB(); Connection db = h.newDB()) {
            assertEquals("recreated", Arrays.asList("am_monitors"),
                    column(apm, "SELECT table_name FROM information_schema.tables WHERE table_schema = 'public'"));
            // Both monitor rows are copied with their IDs and names.
            assertEquals(Arrays.asList("1 web-1", "2 db-1"), column(apm, "SELECT ID || ' ' || NAME FROM AM_Monitors ORDER BY ID"));
            assertEquals("POST_DATA: the primary key", "am_monitors_pkey",
                    Fixture.one(apm, "SELECT conname FROM pg_constraint WHERE contype = 'p' AND conrelid = 'am_monitors'::regclass"));
            assertEquals("0", Fixture.one(db, "SELECT STATUS FROM AppManagerPGMigrationDetails"));
            // The comment keeps the COPY tag with its row count, 2 here.
            assertTrue(Fixture.one(db, "SELECT COMMENTS FROM AppManagerPGMigrationDetails").contains("COPY 2"));
            assertTrue(Long.parseLong(Fixture.one(db, "SELECT ENDTIME FROM AppManagerPGMigrationDetails")) > 0);
        }
        // The old server runs on the port right after the new one and is still up after the plugin
        // move.
        assertEquals("old PostgreSQL kept for the archive tables", h.newPort + 1, Fixture.oldPort(h));
        util.stopDBServerExternally();
        assertEquals("stopped by stopDBServerExternally()", -1, Fixture.oldPort(h));
    }

    @Test
    public void readOnlyUserGrantedOnThePluginDatabase() throws Exception {
        try (Connection apm = apmDB()) {
            // 't' is true in PostgreSQL's text form of a boolean.
            assertEquals("t", Fixture.one(apm, "SELECT has_table_privilege('rouser', 'am_monitors', 'SELECT')"));
        }
    }
}
