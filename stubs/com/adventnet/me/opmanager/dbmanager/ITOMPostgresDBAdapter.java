/* Stand-in for the server's PostgreSQL adapter: the expected PostgreSQL version is the one of
   the bundled PostgreSQL in <server.dir>/pgsql, read from `postgres --version`. */
package com.adventnet.me.opmanager.dbmanager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ITOMPostgresDBAdapter {

    private static final Logger LOGGER = Logger.getLogger(ITOMPostgresDBAdapter.class.getName());

    private static final Pattern VERSION = Pattern.compile("\\(PostgreSQL\\)\\s+(\\d+(?:\\.\\d+)*)");

    public static String getPGPatchVersion() {
        Path postgres = Paths.get(System.getProperty("server.dir"), "pgsql", "bin", "postgres");
        String output;
        try {
            Process process = new ProcessBuilder(postgres.toString(), "--version").redirectErrorStream(true).start();
            output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new IllegalStateException(postgres + " --version exited with " + exitCode + ": " + output);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not run " + postgres + " --version", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while running " + postgres + " --version", e);
        }
        Matcher matcher = VERSION.matcher(output);
        if (!matcher.find()) {
            throw new IllegalStateException("No PostgreSQL version in the output of " + postgres + " --version: " + output);
        }
        LOGGER.log(Level.INFO, "getPGPatchVersion() :: bundled PostgreSQL version :: {0}", matcher.group(1));
        return matcher.group(1);
    }

    public static String getExpectedPGVersion() {
        return getPGPatchVersion().split("\\.")[0];
    }

    public static boolean isCompatiblePGVersion(DatabaseMetaData metaData) throws SQLException {
        int actual = metaData.getDatabaseMajorVersion();
        int expected = Integer.parseInt(getExpectedPGVersion());
        LOGGER.log(Level.INFO, "isCompatiblePGVersion() :: database major version :: {0}, expected major version :: {1}", new Object[]{actual, expected});
        return actual >= expected;
    }
}
