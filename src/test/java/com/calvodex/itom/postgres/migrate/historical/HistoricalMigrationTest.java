/*
 * Runs the historical migration of an untouched example home from start to end in one test. It
 * records each registered table's row count in the old database and lets scheduleFetcher() start
 * the old PostgreSQL. The first table is migrated alone to see it dropped from the old side before
 * the rest run. The test then checks row counts and statuses, the rebuilt MetaTable and the
 * stopped old server. It also checks the log backup and zip, the alarm event, the socket message
 * to the authorized user only, the log summary and the pushed details.
 */
package com.calvodex.itom.postgres.migrate.historical;

import static com.calvodex.itom.postgres.migrate.ServerHome.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.nms.eventdb.EventAPI;
import com.calvodex.itom.postgres.migrate.ServerHome;
import com.me.tools.zcutil.METrack;
import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.LogRecord;
import java.util.zip.ZipFile;
import org.junit.Test;

/** Job 1 as the server joins it: the bundled historical migration of the example server home, start to end. */
public class HistoricalMigrationTest {

    /**
     * Lists a metadata table's rows as archive name, lookup name, from time and end time; the
     * table name is appended.
     */
    private static final String ROWS = "SELECT ARCHIVETABLENAME || ' ' || LOOKUPTABLENAME || ' ' || FROMTIME || ' ' || ENDTIME FROM ";

    @Test
    public void movesEveryArchiveTableAndEndsTheMigration() throws Exception {
        try (ServerHome h = Fixture.install(); Connection db = h.newDB()) {
            System.setProperty("authorized.user.ids", "5");
            List<String> toAuthorized = Fixture.session("5");
            // User 9 gets a session too, to show that a user not in authorized.user.ids receives
            // nothing.
            List<String> toOther = Fixture.session("9");
            // These log records are what the test sees of the alarm event and the tracking call.
            List<LogRecord> events = Fixture.records(EventAPI.class);
            List<LogRecord> tracked = Fixture.records(METrack.class);
            List<String> tables = column(db, "SELECT TABLENAME FROM PostgresMigrationStatus ORDER BY ID");
            List<String> oldCounts = new ArrayList<>();
            try (Connection old = h.oldDB()) {
                for (String table : tables) {
                    // Counted before the migration, since each table is dropped from the old
                    // database once it is moved.
                    oldCounts.add(Fixture.one(old, "SELECT count(*) FROM " + table));
                }
            }

            assertTrue(PGHistoricalMigrateUtil.isPGMigrationApplicable());
            PGHistoricalMigrateUtil util = PGHistoricalMigrateUtil.getInstance();
            util.scheduleFetcher();
            // newPort + 1 here, since nothing holds that port.
            assertEquals("old PostgreSQL on the first free port after the new one", h.newPort + 1, Fixture.oldPort(h));
            assertFalse(util.isOldDBStartFailed());
            assertTrue(util.isMigrationNeeded());
            assertFalse(util.isMigrationCompleted());

            Fixture.run(tables.get(0));
            try (Connection old = Fixture.db(h.newPort + 1)) {
                List<String> left = column(old, "SELECT table_name FROM information_schema.tables WHERE table_schema = 'public'");
                // Compared in lower case, as information_schema reports the names.
                assertFalse(tables.get(0) + " dropped from the old database", left.contains(tables.get(0).toLowerCase()));
                assertTrue(left.contains(tables.get(1).toLowerCase()));
            }
            Fixture.run(tables.subList(1, tables.size()).toArray(new String[0]));

            for (int i = 0; i < tables.size(); i++) {
                assertEquals(tables.get(i), oldCounts.get(i), Fixture.one(db, "SELECT count(*) FROM " + tables.get(i)));
            }
            // A single distinct value of 0 means every table is done.
            assertEquals(Collections.singletonList("0"), column(db, "SELECT DISTINCT STATUS FROM PostgresMigrationStatus"));
            List<String> meta = column(db, ROWS + "MetaTable ORDER BY 1");
            // After the last table, MetaTable matches the copy kept at install row for row.
            assertEquals("MetaTable whole again", column(db, ROWS + "MetaTable_127000 ORDER BY 1"), meta);
            assertEquals(4, meta.size());
            assertFalse(util.isMigrationNeeded());
            assertTrue(util.isMigrationCompleted());
            assertFalse(util.isMigrationFailed(new String[] {"OpManager", "FirewallAnalyzer", "NCM"}));

            assertEquals("old PostgreSQL stopped", -1, Fixture.oldPort(h));
            // Exactly one log backup folder whose name starts with pghistoricalmigrate_.
            File[] logBackups = h.backupDir.listFiles((d, n) -> n.startsWith("pghistoricalmigrate_"));
            assertEquals(1, logBackups.length);
            assertTrue(new File(logBackups[0], "pghistoricalmigrate_0.txt").exists());
            assertTrue(new File(logBackups[0], "pgmigrate_127.properties").exists());
            try (ZipFile zip = new ZipFile(new File(h.home, "logs/pghistoricalmigrate/12_7_Migration_Backup.zip"))) {
                String prefix = "12_7_Migration_Backup/" + logBackups[0].getName() + "/";
                assertTrue(zip.stream().anyMatch(e -> e.getName().equals(prefix + "pghistoricalmigrate_0.txt")));
                // database_params.conf must not appear in any folder of the zip.
                assertFalse("database credentials left out", zip.stream().anyMatch(e -> e.getName().endsWith("database_params.conf")));
            }
            assertFalse(new File(h.home, "_pghistoricalmigrate").exists());

            assertEquals(1, events.size());
            // The first logged parameter is the event's Properties.
            Properties event = (Properties) events.get(0).getParameters()[0];
            assertEquals("PostgreSQL_Archive_Data_Migration_Status", event.getProperty("ALARMCODE"));
            assertTrue(event.getProperty("text"), event.getProperty("text").endsWith("is completed."));
            assertEquals(1, toAuthorized.size());
            assertTrue(toAuthorized.get(0), toAuthorized.get(0).contains("showWebSocketMessage")
                    && toAuthorized.get(0).contains("archive data migration to version"));
            assertEquals("not sent to a user not authorized", 0, toOther.size());

            String log = Fixture.log(h);
            assertTrue(log.contains("PG Historical Data Migration Summary"));
            assertTrue(log.contains("Success Count      :: 6"));
            assertTrue(log.contains("Total Tables Count :: 6"));
            // The details file is gone from the backup directory, and the _pushed file holds the
            // table count of 6.
            assertFalse(new File(h.backupDir, "ppmdetails_127.properties").exists());
            assertTrue(h.read("Patch/12_7_Migration_Backup/ppmdetails_127_pushed.properties").contains("histmigtablescount=6"));
            assertEquals(1, tracked.size());
            // The third parameter of the tracking call carries the upgrade details.
            assertTrue(((Properties) tracked.get(0).getParameters()[2]).getProperty("PgSQL_Upgrade_Details").contains("histmigtablescount=6"));

            util.stopDBServerExternally();
        }
    }
}
