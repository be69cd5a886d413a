package com.calvodex.itom.postgres.migrate;

import static com.calvodex.itom.postgres.migrate.ServerHome.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zoho.postgres.migrate.ITOMPostgresPostProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The branches of the two post-processors, each on a new server home. */
public class PostProcessorBranchesTest {

    /**
     * Each test gets its own server home, because install and revert change both databases and the
     * conf files.
     */
    private ServerHome home;

    @Before
    public void layOut() throws Exception {
        home = new ServerHome();
    }

    @After
    public void close() throws Exception {
        for (String p : List.of("file.dump.migration", "dump.db", "appmanager.installed", "pg.directory.move.retry", "pg.migrate.major",
                "installed.db.pg.migrate.not.compatible", "metrack_newpgversion", "isCStoreInstalledInOldPgsql", "InstallCstoreExtension",
                "isRemotePgSQL")) {
            System.clearProperty(p);
        }
        // One test raises previous.build.number, so it is set back to the value ServerHome starts
        // with.
        System.setProperty("previous.build.number", "126500");
        home.close();
    }

    private Properties installProps() throws Exception {
        Properties p = new Properties();
        try (FileReader r = new FileReader(ServerHome.DEFINITION)) {
            p.load(r);
        }
        p.setProperty("home", home.home.getPath());
        return p;
    }

    /**
     * StartDBServer=false makes the product database count as installed rather than bundled.
     */
    private void startDBServer(boolean start) throws Exception {
        Path xml = new File(home.home, "conf/Persistence/persistence-configurations.xml").toPath();
        Files.writeString(xml, Files.readString(xml).replaceAll("\"StartDBServer\" value=\"\\w+\"", "\"StartDBServer\" value=\"" + start + "\""));
    }

    /** pgsql/bin as links to the machine's binaries, `postgres --version` answering the version (null: the machine's). */
    private void bundledPostgres(String version) throws Exception {
        // pgsql/bin may be a single link to the machine's bin directory; it is replaced by a
        // directory of per-file links so that postgres alone can be swapped without touching the
        // machine's binaries.
        Path bin = new File(home.home, "pgsql/bin").toPath();
        Path machine = bin.resolve("pg_ctl").toRealPath().getParent();
        if (Files.isSymbolicLink(bin)) {
            Files.delete(bin);
            Files.createDirectory(bin);
            for (File f : machine.toFile().listFiles()) {
                Files.createSymbolicLink(bin.resolve(f.getName()), f.toPath());
            }
        }
        Path postgres = bin.resolve("postgres");
        Files.delete(postgres);
        if (version == null) {
            Files.createSymbolicLink(postgres, machine.resolve("postgres"));
            return;
        }
        // A script standing in for postgres that prints only the version line.
        Files.writeString(postgres, "#!/bin/sh\necho 'postgres (PostgreSQL) " + version + "'\n");
        postgres.toFile().setExecutable(true);
    }

    /**
     * Only the new server's port in the product url is rewritten; port 1 leaves the product
     * database unreachable.
     */
    private void productDBPort(int port) throws Exception {
        Path params = new File(home.home, "conf/database_params.conf").toPath();
        Files.writeString(params, Files.readString(params).replace("localhost:" + home.newPort + "/", "localhost:" + port + "/"));
    }

    /**
     * The return code is asserted inside the try, so System.out is restored even when that
     * assertion fails.
     */
    private static String stdout(Callable<Integer> call, int expected) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            assertEquals(expected, (int) call.call());
        } finally {
            System.setOut(original);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private String archivedRows() throws Exception {
        try (Connection c = home.newDB()) { return column(c, "SELECT count(*) FROM DownTime10_2026").get(0); }
    }

    /** Job 1: the file dump is taken only for bundled PostgreSQL without AppManager, and then migrates DB to DB. */
    @Test
    public void fileDumpMigrationOnlyWithoutAppManager() throws Exception {
        System.setProperty("file.dump.migration", "true");
        System.setProperty("appmanager.installed", "true");
        // This value becomes move.retries; without it the default is 75.
        System.setProperty("pg.directory.move.retry", "3");
        Properties props = installProps();
        assertEquals(1, new ITOMPostgresPostProcessor().install(props));
        assertEquals(BundledDBMigrationHandler.class.getName(), props.getProperty("bundled.db.migration.handler"));
        assertNull(System.getProperty("dump.db"));
        assertEquals("3", props.getProperty("move.retries"));
        // No file dump was taken, so the archive table arrives with no rows.
        assertEquals("0", archivedRows());

        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:" + home.newPort + "/postgres", "postgres", "");
             Statement st = c.createStatement()) {
            // FORCE drops the database despite open sessions, giving the second install an empty
            // database to migrate into.
            st.execute("DROP DATABASE opmanagerdb WITH (FORCE)");
            st.execute("CREATE DATABASE opmanagerdb");
        }
        System.clearProperty("appmanager.installed");
        System.clearProperty("pg.directory.move.retry");
        props = installProps();
        assertEquals(1, new ITOMPostgresPostProcessor().install(props));
        assertEquals(BundledDBFileDumpMigrationHandler.class.getName(), props.getProperty("bundled.db.migration.handler"));
        assertEquals("true", System.getProperty("dump.db"));
        assertEquals("75", props.getProperty("move.retries"));
        // The file dump copies everything, archive rows included.
        assertEquals("20", archivedRows());
    }

    /** Job 1: an installed DB flagged not compatible whose upgrade answers 9 is upgraded again and answers 1. */
    @Test
    public void installedDBFlaggedNotCompatibleIsRetried() throws Exception {
        startDBServer(false);
        bundledPostgres("99.1"); // the first try asks the product DB for its version, the retry takes the bundled one
        // Port 1 keeps the first try from reaching the product database.
        productDBPort(1);
        System.setProperty("file.dump.migration", "true");
        Properties props = installProps();
        // 9 is the failing answer that the not-compatible flag below retries.
        assertEquals(9, new ITOMPostgresPostProcessor().install(props));
        assertEquals("not bundled: no file dump", BundledDBMigrationHandler.class.getName(), props.getProperty("bundled.db.migration.handler"));
        assertNull(System.getProperty("dump.db"));

        System.setProperty("installed.db.pg.migrate.not.compatible", "true");
        props = installProps();
        assertEquals(1, new ITOMPostgresPostProcessor().install(props));
        assertEquals("false", props.getProperty("init.data.dir.installed.db"));
        assertEquals("the retry upgraded to the bundled version", "99.1", System.getProperty("metrack_newpgversion"));

        System.clearProperty("file.dump.migration");
        startDBServer(true); // a bundled DB is not retried
        assertEquals(9, new ITOMPostgresPostProcessor().install(installProps()));
    }

    /** Job 3: APM's migration status and the central server's probes, through the update manager. */
    @Test
    public void centralServerWithAppManagerRecordsProbesAndAPMStatus() throws Exception {
        try (Connection old = home.oldDB(); Statement st = old.createStatement()) { // a device named like a probe is no probe
            st.execute("INSERT INTO ManagedObject VALUES (401, 'probe-west', 'Router')");
            st.execute("INSERT INTO RegionalServerInfo VALUES ('probe-west')");
        }
        // This runs as a central server (role 1) with AppManager, and DB changes are allowed.
        String out = home.updateManager("install", "-Dappmanager.installed=true", "-DallowDBChangesForPGMigrate=true", "-DserverRoleForPGMigrate=1");
        assertTrue(out, out.contains("install com.calvodex.itom.postgres.migrate.PGMigrateStatusProcessor :: 1"));
        // The install leaves the product database stopped, so it is started again before querying.
        home.startNewDB();
        try (Connection c = home.newDB()) {
            assertEquals(List.of("1|2|true"), column(c, "SELECT ID || '|' || STATUS || '|' || (STARTTIME > 0) FROM AppManagerPGMigrationDetails"));
            // Only RegionalServerInfo entries that are real probes are recorded; probe-west is a
            // Router in ManagedObject.
            assertEquals(List.of("301|probe-east"), column(c, "SELECT PROBEID || '|' || PROBENAME FROM PostgresMigrationRegionalStatus"));
        }
    }

    /** Job 3: remote PostgreSQL older than expected is reported; no major records after 12.7; 9 when initialisation fails. */
    @Test
    public void statusProcessorRemoteAndFailureBranches() throws Exception {
        startDBServer(false);
        bundledPostgres("99.1");
        File remoteProps = new File(home.home, "conf/remote_pgsql_migration.properties");
        // The presence of this file marks the remote migration; the processor deletes it once it
        // has reported.
        Files.writeString(remoteProps.toPath(), "migrate=true\n");
        String out = stdout(() -> new PGMigrateStatusProcessor().install(installProps()), 1);
        assertTrue(out, out.matches("(?s)Please migrate the Remote PostgreSQL version from version 1\\d\\.[^\n]* to version 99 or above, before starting the product\\.\n"));
        assertFalse(remoteProps.exists());
        assertTrue("a remote database is not stopped", new File(home.home, "pgsql/data/postmaster.pid").exists());

        bundledPostgres(null); // as new as expected, and not a major migration (from 12.7 on)
        // From 127000 on the migration is not major, so no pgmigrate_127.properties is written.
        System.setProperty("previous.build.number", "127000");
        File migrateProps = new File(home.home, "conf/pgmigrate_127.properties");
        migrateProps.delete();
        assertEquals("", stdout(() -> new PGMigrateStatusProcessor().install(installProps()), 1));
        assertFalse(migrateProps.exists());

        productDBPort(1); // the product database does not answer
        new File(home.home, "conf/server_status.properties").delete();
        new File(home.home, "conf/ppm_audit.properties").delete();
        // When the product database cannot be reached the processor answers 9 before writing
        // either file.
        assertEquals(9, new PGMigrateStatusProcessor().install(installProps()));
        assertFalse(new File(home.home, "conf/server_status.properties").exists());
        assertFalse(new File(home.home, "conf/ppm_audit.properties").exists());
    }

    /** Job 3: a metatable that cannot be backed up, or skip tables that cannot be recorded, answer 9 and keep its entries. */
    @Test
    public void statusProcessorKeepsMetaTableEntriesItCouldNotRecord() throws Exception {
        // This install leaves 3 closed MetaTable entries for the status processor to back up and
        // remove.
        assertEquals(1, new ITOMPostgresPostProcessor().install(installProps()));
        String closedEntries = "SELECT count(*) FROM MetaTable WHERE ENDTIME != -1";
        try (Connection c = home.newDB(); Statement st = c.createStatement()) {
            assertEquals("3", column(c, closedEntries).get(0));
            st.execute("CREATE VIEW MetaTable_127000 AS SELECT 1 AS X"); // the backup's name taken by another object
        }
        // The backup table cannot be created, so the entries stay in MetaTable.
        assertEquals(9, new PGMigrateStatusProcessor().install(installProps()));
        // The failed run still stops the database, so it is started again before checking.
        home.startNewDB();
        try (Connection c = home.newDB(); Statement st = c.createStatement()) {
            assertEquals("3", column(c, closedEntries).get(0));
            st.execute("DROP VIEW MetaTable_127000");
            st.execute("ALTER TABLE PostgresMigrationStatus DROP COLUMN METATABLE"); // a status table of an earlier layout
        }
        assertEquals(9, new PGMigrateStatusProcessor().install(installProps()));
        home.startNewDB();
        try (Connection c = home.newDB()) {
            assertEquals("3", column(c, closedEntries).get(0));
        }
    }

    /** Job 4: in the PROBE context with bundled PostgreSQL the patch is unzipped into lib/fix, never outside it. */
    @Test
    public void probeRevertUnzipsThePatchIntoLibFix() throws Exception {
        // The same patch zip is placed in both contexts, so only the context and StartDBServer
        // decide whether it is unzipped.
        for (String context : List.of("BE", "PROBE")) {
            File zip = new File(home.home, "Patch/127000/" + context + "/PostInstall/ee_comm_disable_patch_12_7_zip");
            zip.getParentFile().mkdirs();
            try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
                // The "../../" entry must not be written outside lib/fix; the checks on
                // escaped.txt below test this.
                for (String entry : List.of("com/", "com/Fix.class", "../../escaped.txt")) {
                    z.putNextEntry(new ZipEntry(entry));
                    z.write(entry.endsWith("/") ? new byte[0] : "fix".getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        File fix = new File(home.home, "lib/fix/com/Fix.class");
        File audit = new File(home.home, "conf/ppm_audit.properties");
        Properties props = installProps();
        // Without a context property the revert runs as BE.
        assertEquals(1, new ITOMPostgresPostProcessor().revert(props));
        assertTrue(home.read("conf/ppm_audit.properties").contains("status=FAILURE"));
        assertFalse("not in the BE context", fix.exists());

        props.setProperty("context", "PROBE");
        startDBServer(false);
        assertEquals(1, new ITOMPostgresPostProcessor().revert(props));
        assertFalse("not without bundled PostgreSQL", fix.exists());

        startDBServer(true);
        assertEquals(1, new ITOMPostgresPostProcessor().revert(props));
        assertEquals("fix", home.read("lib/fix/com/Fix.class"));
        assertFalse(new File(home.home, "escaped.txt").exists());
        assertFalse(new File(home.home, "lib/escaped.txt").exists());

        // the status processor audits FAILURE too, and keeps the CStore version when CStore was not installed
        audit.delete();
        Path versions = new File(home.home, "conf/netflow/HighperfVersions.xml").toPath();
        // A HighperfVersions entry for this build, which revert removes only when
        // isCStoreInstalledInOldPgsql is set.
        String xml = Files.readString(versions).replace("</HighperfVersions>", "<Version Build_version=\"127000\" HighPerf_version=\"50140\"/></HighperfVersions>");
        Files.writeString(versions, xml);
        assertEquals(1, new PGMigrateStatusProcessor().revert(props));
        assertTrue(home.read("conf/ppm_audit.properties").contains("status=FAILURE"));
        assertEquals(xml, home.read("conf/netflow/HighperfVersions.xml"));
    }
}
