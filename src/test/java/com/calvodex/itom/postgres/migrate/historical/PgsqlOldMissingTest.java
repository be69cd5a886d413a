/*
 * Runs one fixture install through the pre-check. It confirms migration applies, stops the old
 * PostgreSQL with the home's stopPgSQL.sh and renames that folder away. It then checks that
 * doPreCheck fails, one SendEmail record appears, the alert flag lands in pgmigrate_127.properties
 * and no row changes. Next it restores the folder, deletes the backup folder and checks that the
 * pre-check follows each change. Last, it switches persistence-configurations.xml to mssql. The
 * same mails list is read again near the end, so its size counts the alerts of all three
 * doPreCheck calls.
 */
package com.calvodex.itom.postgres.migrate.historical;

import static com.calvodex.itom.postgres.migrate.ServerHome.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.nms.eventdb.SendEmail;
import com.calvodex.itom.postgres.migrate.ServerHome;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.logging.LogRecord;
import org.junit.Test;

/** Job 3: without pgsql_old the pre-check fails, the mail alert goes once and nothing is migrated. */
public class PgsqlOldMissingTest {

    @Test
    public void preCheckFailsAndTheMailAlertIsSentOnce() throws Exception {
        try (ServerHome h = Fixture.install(); Connection db = h.newDB()) {
            assertTrue(PGHistoricalMigrateUtil.isPGMigrationApplicable());
            Fixture.exec("sh", new File(h.home, "bin/stopPgSQL.sh").getPath(), h.oldPgHome.getPath());
            File moved = new File(h.oldPgHome.getPath() + ".moved");
            assertTrue(h.oldPgHome.renameTo(moved));
            // Taken before scheduleFetcher and doPreCheck run, so the list covers the alerts that
            // this test's calls log.
            List<LogRecord> mails = Fixture.records(SendEmail.class);

            PGHistoricalMigrateUtil util = PGHistoricalMigrateUtil.getInstance();
            util.scheduleFetcher();
            assertFalse(util.doPreCheck());
            assertEquals("mail alert sent once", 1, mails.size());
            // The first log parameter of the mail record carries the alert's subject text.
            assertEquals("Historical Database Migration failure", mails.get(0).getParameters()[0]);
            assertTrue(h.read("conf/pgmigrate_127.properties").contains("pgfolder.missing.mailalert.sent=true"));
            assertEquals("nothing migrated", Collections.singletonList("2"), column(db, "SELECT DISTINCT STATUS FROM PostgresMigrationStatus"));
            // An empty DownTime10_2026 in the new database shows that no rows were copied even
            // though the fetcher was scheduled.
            assertEquals("0", Fixture.one(db, "SELECT count(*) FROM DownTime10_2026"));
            // A missing old folder must not be reported as a start failure of the old server.
            assertFalse(util.isOldDBStartFailed());
            assertTrue(util.isMigrationNeeded());

            assertTrue(moved.renameTo(h.oldPgHome));
            // With the folder back the check passes, and removing the backup folder makes it fail
            // again.
            assertTrue(util.doPreCheck());
            Fixture.exec("rm", "-rf", h.backupDir.getPath());
            assertFalse("the backup folder is needed too", util.doPreCheck());
            // Still one mail: neither the passing check nor the backup-folder failure sends
            // another alert.
            assertEquals(1, mails.size());
            util.stopDBServerExternally();

            Path persistence = new File(h.home, "conf/Persistence/persistence-configurations.xml").toPath();
            Files.writeString(persistence, Files.readString(persistence).replace("value=\"postgres\"", "value=\"mssql\""));
            // Read again after the edit, so applicability is decided from the current
            // configuration file on each call.
            assertFalse("not applicable on another database", PGHistoricalMigrateUtil.isPGMigrationApplicable());
        }
    }
}
