/*
 * Helpers shared by the historical migration tests. install() lays out a new server home, runs the
 * update manager and requires both post-processors to answer 1 before starting the new database.
 * The other helpers append settings before the migration singleton reads them, capture a class's
 * log records, and register a fake web socket session for a user in PNSProvider so sent texts can
 * be checked. They also read the old server's port from its pid file and run table migrations
 * synchronously.
 */
package com.calvodex.itom.postgres.migrate.historical;

import static org.junit.Assert.assertEquals;

import com.calvodex.itom.postgres.migrate.ServerHome;
import com.calvodex.itom.postgres.migrate.historical.runnable.PGHistoricalMigrateRunnable;
import com.calvodex.server.pns.PNSProvider;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpSession;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

/** Shared set-up of the historical migration tests: an installed example server home and what the host records. */
final class Fixture {

    /**
     * Strong references to loggers that were given a handler: java.util.logging holds loggers only
     * weakly, and a collected logger would lose its handler.
     */
    private static final List<Logger> KEPT = new ArrayList<>();

    private Fixture() {
    }

    /** Lays out a server home, installs the service pack (both post-processors answer 1) and starts the new database. */
    static ServerHome install(String... systemProperties) throws Exception {
        ServerHome h = new ServerHome();
        String out = h.updateManager("install", systemProperties);
        // Matches whole lines such as "install some.Class :: 1" in multi-line mode and captures
        // the answer.
        Matcher answers = Pattern.compile("(?m)^install \\S+ :: (\\d+)$").matcher(out);
        int count = 0;
        while (answers.find()) {
            assertEquals(out, "1", answers.group(1));
            count++;
        }
        // Exactly two answer lines, one per post-processor; zero or three also fail.
        assertEquals(out, 2, count);
        h.startNewDB();
        return h;
    }

    /** Adds settings to conf/pgmigrate_127.properties, read when the singleton is created. */
    static void settings(ServerHome h, String... lines) throws Exception {
        // Leading and trailing newlines keep the first added line from joining the file's last
        // line; e.g. settings(h, "pbRetryCount=2") adds that one line.
        Files.writeString(new File(h.home, "conf/pgmigrate_127.properties").toPath(), "\n" + String.join("\n", lines) + "\n",
                StandardOpenOption.APPEND);
    }

    /** The records that the stand-in class logs from now on. */
    static List<LogRecord> records(Class<?> standIn) {
        Logger logger = Logger.getLogger(standIn.getName());
        KEPT.add(logger);
        // Synchronized because the handler may publish from the migration's own threads while the
        // test reads the list.
        List<LogRecord> records = Collections.synchronizedList(new ArrayList<>());
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return records;
    }

    /** Opens a web socket session of the user in PNSProvider; answers the texts sent on it. */
    static List<String> session(String userId) {
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        // Only sendText is recorded; every other method of the remote answers null.
        Object remote = proxy(RemoteEndpoint.Basic.class, (m, a) -> m.equals("sendText") ? sent.add((String) a[0]) : null);
        // The HTTP session gives the user id for the userId attribute and null for any other.
        Object http = proxy(HttpSession.class, (m, a) -> m.equals("getAttribute") && "userId".equals(a[0]) ? userId : null);
        // A HashMap copy, so the map handed out is mutable, unlike the one from Map.of.
        Map<String, Object> userProperties = new HashMap<>(Map.of("httpSession", http));
        Session session = (Session) proxy(Session.class,
                (m, a) -> m.equals("getUserProperties") ? userProperties : m.equals("getBasicRemote") ? remote : null);
        // The key depends only on the user, so a second call for the same user replaces the first
        // session.
        PNSProvider.getAllSessions().put("session-" + userId, session);
        return sent;
    }

    /**
     * Handles a proxied call by its method name and arguments.
     */
    private interface Answer {
        Object answer(String method, Object[] args);
    }

    private static Object proxy(Class<?> type, Answer answer) {
        // toString, hashCode and equals are answered here so the proxy can be logged, hashed and
        // compared; hashCode uses identity, and equals is true only for the same proxy. Every
        // other call goes to answer, which returns null for the methods it does not handle; a null
        // for a primitive return type makes the call throw.
        return Proxy.newProxyInstance(Fixture.class.getClassLoader(), new Class<?>[] {type},
                (p, m, a) -> m.getName().equals("toString") ? type.getSimpleName() : m.getName().equals("hashCode")
                        ? System.identityHashCode(p) : m.getName().equals("equals") ? p == a[0] : answer.answer(m.getName(), a));
    }

    /** The port of the running old PostgreSQL (from its postmaster.pid), -1 when it is stopped. */
    static int oldPort(ServerHome h) throws Exception {
        File pid = new File(h.oldPgHome, "data/postmaster.pid");
        // Index 3 is the fourth line of postmaster.pid, which holds the port; the file exists only
        // while the server runs.
        return pid.exists() ? Integer.parseInt(Files.readAllLines(pid.toPath()).get(3).trim()) : -1;
    }

    static Connection db(int port) throws SQLException {
        // The product database on the given port, e.g. the old server's port from oldPort().
        return DriverManager.getConnection("jdbc:postgresql://localhost:" + port + "/opmanagerdb", "postgres", "");
    }

    /** Runs each table's migration as the scheduled task would. */
    static void run(String... tables) {
        for (String table : tables) {
            // Runs on the calling thread with 0 as the second argument, so each table finishes
            // before the next one starts.
            new PGHistoricalMigrateRunnable(table, 0).run();
        }
    }

    static String one(Connection c, String sql) throws SQLException {
        List<String> values = ServerHome.column(c, sql);
        // null when the query returns no rows.
        return values.isEmpty() ? null : values.get(0);
    }

    static String status(Connection c, String table) throws SQLException {
        // The name is matched exactly as stored, e.g. 'DownTime10_2026', not in lower case.
        return one(c, "SELECT STATUS FROM PostgresMigrationStatus WHERE TABLENAME = '" + table + "'");
    }

    static void exec(String... command) throws Exception {
        // Fails with the joined command as message when the process exits non-zero; its output
        // goes to the test's console.
        assertEquals(String.join(" ", command), 0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    static String log(ServerHome h) throws Exception {
        // First file of the historical migration log.
        return h.read("logs/pghistoricalmigrate/pghistoricalmigrate_0.txt");
    }
}
