/*
 * Simulates a start on which every archive table has already been moved, by setting all
 * PostgresMigrationStatus rows to 0, while the plugin database is still pending. scheduleFetcher()
 * must then leave the old PostgreSQL as the install left it. checkForAPMPGMigrateStatus() then
 * moves the plugin database, records status 0 and stops the old server, after which the migration
 * counts as completed.
 */
package com.calvodex.itom.postgres.migrate.historical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.itom.postgres.migrate.ServerHome;
import java.sql.Connection;
import java.sql.DriverManager;
import org.junit.Test;

/** Jobs 4 and 5: archive tables moved on an earlier start, the APM plugin database not yet. */
public class APMAfterArchiveTablesTest {

    @Test
    public void apmMigrationStartsAndStopsTheOldServerItselfAndCountsForCompletion() throws Exception {
        try (ServerHome h = Fixture.install("-Dappmanager.installed=true", "-Dappmanager.db.name=apmplugindb"); Connection db = h.newDB()) {
            // Set in this JVM as well, so the migration singleton created here sees the same
            // settings the install run was given.
            System.setProperty("appmanager.installed", "true");
            System.setProperty("appmanager.db.name", "apmplugindb");
            // Marks every registered table as done, which is what makes isMigrationNeeded() false
            // below.
            db.createStatement().execute("UPDATE PostgresMigrationStatus SET STATUS = 0");
            PGHistoricalMigrateUtil util = PGHistoricalMigrateUtil.getInstance();
            assertFalse(util.isMigrationNeeded());
            assertFalse("the APM plugin database still to move", util.isMigrationCompleted());

            util.scheduleFetcher();
            // Same port as before scheduleFetcher(): the old server was neither restarted nor
            // moved.
            assertEquals("archive tables done: old PostgreSQL not restarted", h.oldPort, Fixture.oldPort(h));
            assertTrue(util.checkForAPMPGMigrateStatus());
            try (Connection apm = DriverManager.getConnection("jdbc:postgresql://localhost:" + h.newPort + "/apmplugindb", "postgres", "")) {
                assertEquals("2", Fixture.one(apm, "SELECT count(*) FROM AM_Monitors"));
            }
            assertEquals("0", Fixture.one(db, "SELECT STATUS FROM AppManagerPGMigrationDetails"));
            assertEquals("old PostgreSQL stopped after the APM migration", -1, Fixture.oldPort(h));
            assertTrue(util.isMigrationCompleted());
            util.stopDBServerExternally();
        }
    }
}
