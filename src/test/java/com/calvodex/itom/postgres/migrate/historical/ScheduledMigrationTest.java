/*
 * Sets a one-thread pool and an initial delay of 300, marks NCMOperationAudit with status 3 and
 * checks that NCMRecordedFile is listed before it among rows with status 2 or 3. It then starts
 * scheduleFetcher and polls every five seconds until no migration is needed and Fixture.oldPort
 * reports -1. At that point every row must share status 0 and NCMRecordedFile must hold 10 rows.
 */
package com.calvodex.itom.postgres.migrate.historical;

import static com.calvodex.itom.postgres.migrate.ServerHome.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.itom.postgres.migrate.ServerHome;
import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

/** Job 1 as the server schedules it, after the initial delay, on a pool of one thread. */
public class ScheduledMigrationTest {

    /**
     * The polling loop has no limit of its own, so the 600000 ms timeout (ten minutes) is what
     * ends a run that never finishes.
     */
    @Test(timeout = 600000)
    public void parentTableListedAfterItsChildIsMigratedFirst() throws Exception {
        try (ServerHome h = Fixture.install(); Connection db = h.newDB()) {
            Fixture.settings(h, "threadpool.count=1", "initial.delay=300");
            // an earlier start stopped while NCMOperationAudit was in progress
            db.createStatement().execute("UPDATE PostgresMigrationStatus SET STATUS = 3 WHERE TABLENAME = 'NCMOperationAudit'");
            // Without ORDER BY, the list follows the order the database returns the rows, which is
            // the order the next check relies on.
            List<String> listed = column(db, "SELECT TABLENAME FROM PostgresMigrationStatus WHERE STATUS IN (2, 3)");
            assertTrue(listed.toString(), listed.indexOf("NCMRecordedFile") < listed.indexOf("NCMOperationAudit"));

            PGHistoricalMigrateUtil util = PGHistoricalMigrateUtil.getInstance();
            util.scheduleFetcher();
            // Both conditions must clear: migration no longer needed, and the old server reporting
            // port -1.
            while (util.isMigrationNeeded() || Fixture.oldPort(h) != -1) {
                Thread.sleep(5000);
            }
            assertEquals(Collections.singletonList("0"), column(db, "SELECT DISTINCT STATUS FROM PostgresMigrationStatus"));
            assertEquals("10", Fixture.one(db, "SELECT count(*) FROM NCMRecordedFile"));
            util.stopDBServerExternally();
        }
    }
}
