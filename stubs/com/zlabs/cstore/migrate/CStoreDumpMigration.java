/* Replacement for the CStore dump migration of the PostgreSQL migration framework: moves the old database
   into the new server section by section (pg_dump | psql); the skipped tables go over without their rows. */
package com.zlabs.cstore.migrate;

import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.migrate.AbstractMigrationHandler;
import com.zoho.postgres.migrate.DefaultSanityTester;
import com.zoho.postgres.migrate.DeleteUtil;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationStatus;
import com.zoho.postgres.migrate.MigrationUtil;
import com.zoho.postgres.migrate.Section;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class CStoreDumpMigration extends AbstractMigrationHandler {

    private static final Logger LOGGER = Logger.getLogger(CStoreDumpMigration.class.getName());

    protected String getDataMigrationClass(MigrationConfig migrationConfig) {
        return CStoreDumpMigrationHandler.class.getName();
    }

    /* Whether each section goes through a dump file (CStoreFileMigration) rather than a pipe. */
    boolean throughFile() {
        return false;
    }

    @Override
    protected void migrate(MigrationConfig config, Properties oldDBProps, Properties newDBProps) throws Exception {
        List<String> tables;
        List<String> skipTables;
        try (Connection conn = DriverManager.getConnection(oldDBProps.getProperty("url"), oldDBProps.getProperty("username"), oldDBProps.getProperty("password"))) {
            List<String> catalog = MigrationUtil.getTables(conn);
            Set<String> catalogNames = new HashSet<>(catalog);
            Map<String, String> byLowerName = new HashMap<>();
            catalog.forEach(t -> byLowerName.putIfAbsent(t.toLowerCase(Locale.ENGLISH), t));
            TreeSet<String> skipped = new TreeSet<>();
            CStoreSkipTableHandler skipHandler = config.newInstance("skip.table.handler", CStoreSkipTableHandler.class);
            if (skipHandler != null) {
                // Schema skips are treated like data skips: every table's schema goes over.
                for (List<String> entries : Arrays.asList(skipHandler.getTablesToSkipSchema(conn), skipHandler.getTablesToSkipData(conn),
                        skipHandler.getCStoreTablesToSkipSchema(conn), skipHandler.getCStoreTablesToSkipData(conn))) {
                    for (String entry : entries == null ? List.<String>of() : entries) {
                        String name = entry.trim().replaceFirst("(?i)^\"?public\"?\\.", "").replace("\"", "");
                        String table = catalogNames.contains(name) ? name : byLowerName.get(name.toLowerCase(Locale.ENGLISH));
                        if (table != null) {
                            skipped.add(table);
                        } else {
                            LOGGER.log(Level.INFO, "Skip entry {0} names no table of the old database, ignored", entry);
                        }
                    }
                }
            }
            tables = catalog.stream().filter(t -> !skipped.contains(t)).sorted().collect(Collectors.toList());
            skipTables = new ArrayList<>(skipped);
        }
        MigrationStatus.getStatus().setTables(tables);
        MigrationStatus.getStatus().setSkipTables(skipTables);
        LOGGER.log(Level.INFO, "{0} tables to migrate, {1} tables skipped :: {2}", new Object[]{tables.size(), skipTables.size(), skipTables});

        File scriptDir = new File(config.getServerHome(), "_pgmigrate");
        DeleteUtil.delete(scriptDir.toPath());
        Files.createDirectories(scriptDir.toPath());
        try {
            CStoreDumpMigrationHandler handler = (CStoreDumpMigrationHandler) Class.forName(getDataMigrationClass(config)).getDeclaredConstructor().newInstance();
            handler.throughFile = throughFile();
            for (Section section : Section.values()) {
                LOGGER.log(Level.INFO, "Migrating section {0} with {1}", new Object[]{section, handler.getClass().getName()});
                handler.migrateSection(config, scriptDir, section, oldDBProps, newDBProps, section == Section.DATA ? tables : null,
                        skipTables, true, oldDBProps.getProperty("DBName"));
            }
        } finally {
            DeleteUtil.delete(scriptDir.toPath());
        }
    }

    @Override
    protected void verify(MigrationConfig config, Properties oldDBProps, Properties newDBProps) throws Exception {
        DefaultSanityTester tester = config.newInstance("sanity.tester", DefaultSanityTester.class);
        tester = tester != null ? tester : new DefaultSanityTester();
        LOGGER.log(Level.INFO, "Testing sanity with {0}", tester.getClass().getName());
        if (!tester.testSanity(oldDBProps, newDBProps)) {
            throw new MigrationFailureException("Sanity test failed for tables " + MigrationStatus.getStatus().getSanityFailedTables());
        }
    }

    /* Moves one section of the old database into the new one with the new server's pg_dump and psql. */
    public static class CStoreDumpMigrationHandler {

        private boolean throughFile;

        protected void execute(List<String> commandList, String password, boolean writeToFile) throws MigrationFailureException {
            // Every command runs through "sh -c" (so writeToFile, the framework's script-file mode, changes nothing here).
            String command = commandList.stream().map(CStoreDumpMigrationHandler::shellWord).collect(Collectors.joining(" "));
            LOGGER.log(Level.INFO, "Executing :: {0}", command);
            ProcessBuilder builder = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true);
            if (password != null && !password.isEmpty()) {
                builder.environment().put("PGPASSWORD", password);
            }
            List<String> errors = new ArrayList<>();
            int exitCode;
            try {
                Process process = builder.start();
                process.getOutputStream().close();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        LOGGER.log(Level.INFO, "> {0}", line);
                        if (line.toLowerCase(Locale.ENGLISH).contains("error:")) {
                            errors.add(line);
                        }
                    }
                }
                exitCode = process.waitFor();
            } catch (IOException e) {
                throw new MigrationFailureException("Could not run " + command, e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new MigrationFailureException("Interrupted while running " + command, e);
            }
            if (exitCode != 0 || !errors.isEmpty()) {
                throw new MigrationFailureException("Command failed with exit code " + exitCode + " :: " + command + " :: " + errors);
            }
        }

        protected void migrateSection(MigrationConfig migrationConfig, File scriptDir, Section section, Properties srcDbParams, Properties destDbParams,
                List<String> sortedTableList, List<String> excludeTableList, boolean excludeCatalog, String database) throws Exception {
            String bin = Paths.get(migrationConfig.getServerHome(), "pgsql", "bin").toString() + File.separator;
            List<String> dump = clientCommand(bin + "pg_dump", srcDbParams);
            dump.add("--section=" + section.name().toLowerCase(Locale.ENGLISH).replace('_', '-'));
            if (excludeCatalog) {
                dump.addAll(List.of("-x", "-O"));
            }
            if (section == Section.DATA && excludeTableList != null) {
                excludeTableList.forEach(t -> dump.add("--exclude-table-data=\"public\".\"" + t.replace("\"", "\"\"") + "\""));
            }
            List<String> restore = clientCommand(bin + "psql", destDbParams);
            restore.addAll(List.of("-q", "-v", "ON_ERROR_STOP=1"));
            String srcDb = database != null ? database : srcDbParams.getProperty("DBName");
            if (throughFile) {
                String file = new File(scriptDir, section + ".sql").getAbsolutePath();
                dump.addAll(List.of("-f", file, srcDb));
                restore.addAll(List.of("-f", file, destDbParams.getProperty("DBName")));
                try {
                    execute(dump, srcDbParams.getProperty("password"), true);
                    execute(restore, destDbParams.getProperty("password"), true);
                } finally {
                    DeleteUtil.delete(Paths.get(file));
                }
            } else {
                dump.add(srcDb);
                dump.add("|");
                dump.addAll(restore);
                dump.add(destDbParams.getProperty("DBName"));
                execute(dump, srcDbParams.getProperty("password"), true);
            }
        }

        private static List<String> clientCommand(String program, Properties dbParams) {
            return new ArrayList<>(List.of(program, "-h", String.valueOf(dbParams.get("Server")), "-p", String.valueOf(dbParams.get("Port")),
                    "-U", dbParams.getProperty("username"), "-w"));
        }

        /* The token as one shell word: "|" and plain words as they are, anything else single-quoted. */
        private static String shellWord(String token) {
            return token.equals("|") || token.matches("[A-Za-z0-9_./=:,+@%-]+") ? token : "'" + token.replace("'", "'\\''") + "'";
        }
    }
}
