/*
 * Turns a fixture install into a probe: it sets StartDBServer to false, sets the server.role and
 * probe.region.id system properties and gives DownTime10_2026 status 1. It then calls
 * scheduleFetcher twice. It checks the single NOCServerCommAPI record, parsing the update text in
 * that record's third parameter into a column-to-value map. It also checks the flag in
 * pgmigrate_127.properties, the one METrack record and the ppmdetails file renamed with _pushed.
 * Last, it checks that the status rows, DownTime11_2026, the old port and the _pghistoricalmigrate
 * folder are untouched.
 */
package com.calvodex.itom.postgres.migrate.historical;

import static com.calvodex.itom.postgres.migrate.ServerHome.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.itom.postgres.migrate.ServerHome;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.tools.zcutil.METrack;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** Job 2: a probe whose database is not the bundled one sends its module statuses once and migrates nothing. */
public class ProbeStatusTest {

    @Test
    public void probeSendsItsModuleStatusesOnceAndMigratesNothing() throws Exception {
        try (ServerHome h = Fixture.install(); Connection db = h.newDB()) {
            Path persistence = new File(h.home, "conf/Persistence/persistence-configurations.xml").toPath();
            Files.writeString(persistence, Files.readString(persistence).replace("name=\"StartDBServer\" value=\"true\"",
                    "name=\"StartDBServer\" value=\"false\""));
            // System properties are JVM-wide and are not cleared here, so they stay set for any
            // later test in the same JVM.
            System.setProperty("server.role", "2");
            System.setProperty("probe.region.id", "probe-east");
            db.createStatement().execute("UPDATE PostgresMigrationStatus SET STATUS = 1 WHERE TABLENAME = 'DownTime10_2026'");
            // TABLENAME || STATUS joins each name and status into one string, and ORDER BY ID
            // makes the later comparison order-stable.
            List<String> before = column(db, "SELECT TABLENAME || STATUS FROM PostgresMigrationStatus ORDER BY ID");
            List<LogRecord> sent = Fixture.records(NOCServerCommAPI.class);
            List<LogRecord> tracked = Fixture.records(METrack.class);

            PGHistoricalMigrateUtil util = PGHistoricalMigrateUtil.getInstance();
            util.scheduleFetcher();
            // The second call proves the regional status is sent and tracked once, not once per
            // scheduling.
            util.scheduleFetcher();

            assertEquals("sent once", 1, sent.size());
            assertEquals(358, sent.get(0).getParameters()[0]);
            String update = sent.get(0).getParameters()[2].toString();
            Matcher columns = Pattern.compile("(\\w+) = \\?").matcher(update);
            // Takes the bracketed parameter list that follows the last placeholder. For "UPDATE T
            // SET A = ?, B = ? [1, 0]" it yields ["1", "0"].
            List<String> values = Arrays.asList(update.substring(update.indexOf("? [") + 3, update.indexOf(']', update.indexOf("? ["))).split(", "));
            Map<String, String> set = new TreeMap<>();
            // Pairs each "NAME = ?" found, in order, with the value at the same index, so the
            // example gives {A=1, B=0}; values stay text, so "1" is compared as a string.
            for (int i = 0; columns.find(); i++) {
                set.put(columns.group(1), values.get(i));
            }
            assertTrue(update, update.contains("UPDATE PostgresMigrationRegionalStatus SET"));
            // Map equality compares entries only, so the TreeMap matches Map.of whatever order the
            // columns were written in.
            assertEquals(update, Map.of("OPMANAGER", "1", "NETFLOW", "0", "FIREWALLANALYZER", "0", "PROBEID", "301"), set);
            assertTrue(h.read("conf/pgmigrate_127.properties").contains("pg.mig.regional.status.to.central=true"));

            assertEquals("METrack pushed once", 1, tracked.size());
            assertFalse(new File(h.backupDir, "ppmdetails_127.properties").exists());
            // Together with the previous check, this shows the details file was renamed rather
            // than copied.
            assertTrue(new File(h.backupDir, "ppmdetails_127_pushed.properties").exists());

            assertEquals("nothing migrated", before, column(db, "SELECT TABLENAME || STATUS FROM PostgresMigrationStatus ORDER BY ID"));
            assertEquals("0", Fixture.one(db, "SELECT count(*) FROM DownTime11_2026"));
            // The old server's port is the same as at install, so the probe did not move or
            // restart it.
            assertEquals("old PostgreSQL left alone", h.oldPort, Fixture.oldPort(h));
            assertFalse(new File(h.home, "_pghistoricalmigrate").exists());
            util.stopDBServerExternally();
        }
    }
}
