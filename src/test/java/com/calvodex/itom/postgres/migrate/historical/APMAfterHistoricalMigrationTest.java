/*
 * Runs every registered table's migration first, in ID order, so the old server is already stopped
 * when the plugin database is asked for. checkForAPMPGMigrateStatus() then has to start the old
 * PostgreSQL again to move it, and stop it afterwards. The timeout bounds a hang in that restart.
 */
package com.calvodex.itom.postgres.migrate.historical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.itom.postgres.migrate.ServerHome;
import java.sql.Connection;
import org.junit.Test;

/** Job 4: the APM plugin database asked for after this start's archive tables are moved and the old server stopped. */
public class APMAfterHistoricalMigrationTest {

    @Test(timeout = 120000)
    public void apmMigrationStartsTheOldServerAgain() throws Exception {
        try (ServerHome h = Fixture.install("-Dappmanager.installed=true", "-Dappmanager.db.name=apmplugindb"); Connection db = h.newDB()) {
            System.setProperty("appmanager.installed", "true");
            System.setProperty("appmanager.db.name", "apmplugindb");
            PGHistoricalMigrateUtil util = PGHistoricalMigrateUtil.getInstance();
            util.scheduleFetcher();
            // Table names are taken in ID order from the status table and each is migrated
            // synchronously on this thread.
            Fixture.run(ServerHome.column(db, "SELECT TABLENAME FROM PostgresMigrationStatus ORDER BY ID").toArray(new String[0]));
            assertEquals("archive tables done: old PostgreSQL stopped", -1, Fixture.oldPort(h));
            assertTrue(util.checkForAPMPGMigrateStatus());
            assertEquals("0", Fixture.one(db, "SELECT STATUS FROM AppManagerPGMigrationDetails"));
            // Stopped again after the plugin move, so the restart above leaves nothing running.
            assertEquals("old PostgreSQL stopped after the APM migration", -1, Fixture.oldPort(h));
            assertTrue(util.isMigrationCompleted());
            util.stopDBServerExternally();
        }
    }
}
