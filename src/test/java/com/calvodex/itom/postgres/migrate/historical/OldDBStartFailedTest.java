/*
 * Installs a fixture home once for the class, sets oldpg.port.check.count to 0 and runs
 * scheduleFetcher while a loopback socket holds newPort + 1. The test method then reads the status
 * calls and the PostgresMigrationStatus rows. The class teardown calls stopDBServerExternally and
 * then closes the home.
 */
package com.calvodex.itom.postgres.migrate.historical;

import static com.calvodex.itom.postgres.migrate.ServerHome.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.itom.postgres.migrate.ServerHome;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.util.Collections;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: no free port for the old PostgreSQL; the status calls tell it. */
public class OldDBStartFailedTest {

    private static ServerHome h;
    private static PGHistoricalMigrateUtil util;

    @BeforeClass
    public static void start() throws Exception {
        h = Fixture.install();
        Fixture.settings(h, "oldpg.port.check.count=0");
        util = PGHistoricalMigrateUtil.getInstance();
        // The socket holds newPort + 1 only while scheduleFetcher runs; try-with-resources frees
        // the port again as soon as that call returns.
        try (ServerSocket taken = new ServerSocket(h.newPort + 1, 1, InetAddress.getLoopbackAddress())) {
            util.scheduleFetcher();
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        util.stopDBServerExternally();
        h.close();
    }

    @Test
    public void statusCallsTellTheOldServerDidNotStart() throws Exception {
        assertTrue(util.isOldDBStartFailed());
        assertTrue(util.isMigrationNeeded());
        assertFalse(util.isMigrationCompleted());
        // Passing the three module names must still give false, so a start failure is kept apart
        // from a failed migration.
        assertFalse(util.isMigrationFailed(new String[] {"OpManager", "FirewallAnalyzer", "NCM"}));
        try (Connection db = h.newDB()) {
            // DISTINCT returns a single "2" only when every row has status 2, so no table moved to
            // another status.
            assertEquals(Collections.singletonList("2"), column(db, "SELECT DISTINCT STATUS FROM PostgresMigrationStatus"));
        }
    }
}
