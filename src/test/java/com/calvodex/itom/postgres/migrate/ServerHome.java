package com.calvodex.itom.postgres.migrate;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An example server home laid out by examples/layout-server-home.sh, with its two PostgreSQL servers running,
 * and the system properties that the install and the server read.
 */
public class ServerHome implements AutoCloseable {

    public static final String DEFINITION = "src/main/resources/ppm/pgmigrate-ppm.properties";
    public static final String BACKUP_DIR = "12_7_Migration_Backup";

    public final File home;
    public final File oldPgHome;
    public final File backupDir;
    public final int newPort;
    public final int oldPort;

    public ServerHome() throws Exception {
        // A fixed base under /tmp, made traversable by every user so that paths inside the server
        // home can be reached by other accounts.
        Path base = Paths.get("/tmp", "pgmigrate-test");
        Files.createDirectories(base);
        base.toFile().setExecutable(true, false);
        home = Files.createTempDirectory(base, "home").toFile();
        String output = run("bash", "examples/layout-server-home.sh", home.getPath());
        // The layout script reports the two ports it started; with no such line the layout failed,
        // and its output is raised.
        Matcher ports = Pattern.compile("new PostgreSQL on port (\\d+), old PostgreSQL on port (\\d+)").matcher(output);
        if (!ports.find()) {
            throw new IllegalStateException("layout failed :: " + output);
        }
        newPort = Integer.parseInt(ports.group(1));
        oldPort = Integer.parseInt(ports.group(2));
        oldPgHome = new File(home, "Patch/127000/BE/PostInstall/pg_migrate/pgsql_old");
        backupDir = new File(home, "Patch/" + BACKUP_DIR);
        // These are JVM-wide and are read by the handlers run in-process; updateManager passes its
        // own -D values because it starts another JVM.
        System.setProperty("server.dir", home.getPath());
        System.setProperty("server.home", home.getPath());
        System.setProperty("12.7.mig.bkp.dir", BACKUP_DIR);
        System.setProperty("previous.build.number", "126500");
        System.setProperty("current.build.number", "127000");
    }

    /** Runs the update manager on this server home in its own JVM, as the README does; answers its output. */
    public String updateManager(String operation, String... systemProperties) throws Exception {
        // target/classpath.txt holds the dependency classpath, with target/classes in front of it.
        List<String> command = new ArrayList<>(List.of("java", "-cp", "target/classes:" + Files.readString(Paths.get("target/classpath.txt")).trim(),
                "-D12.7.mig.bkp.dir=" + BACKUP_DIR, "-Dprevious.build.number=126500", "-Dcurrent.build.number=127000"));
        command.addAll(List.of(systemProperties));
        command.addAll(List.of("com.adventnet.tools.update.installer.UpdateManager", home.getPath(), DEFINITION, operation));
        return run(command.toArray(new String[0]));
    }

    public void startNewDB() throws Exception {
        run("sh", new File(home, "bin/startPgSQL.sh").getPath(), new File(home, "pgsql").getPath(), String.valueOf(newPort));
    }

    public Connection newDB() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://localhost:" + newPort + "/opmanagerdb", "postgres", "");
    }

    public Connection oldDB() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://localhost:" + oldPort + "/opmanagerdb", "postgres", "");
    }

    /** The first column of each row that the query answers, as text. */
    public static List<String> column(Connection conn, String sql) throws SQLException {
        List<String> values = new ArrayList<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    public String read(String relativePath) throws IOException {
        return Files.readString(new File(home, relativePath).toPath(), StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws Exception {
        // Only a server whose postmaster.pid exists is stopped, since a test may already have
        // stopped it.
        for (File pgHome : new File[] {new File(home, "pgsql"), oldPgHome}) {
            if (new File(pgHome, "data/postmaster.pid").exists()) {
                run("sh", new File(home, "bin/stopPgSQL.sh").getPath(), pgHome.getPath());
            }
        }
        run("rm", "-rf", home.getPath());
    }

    static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The merged output is read to the end before waitFor, so the child never blocks on a full
        // pipe; the exit code is not checked.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }
}
