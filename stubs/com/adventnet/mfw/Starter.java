/* Stand-in for the server's starter (host program, not rebuilt): on a server home it starts the bundled product
   database and the PostgreSQL historical data migration as the server does at start-up, waits for it and prints
   its status; and it tells whether a port is free on the loopback address. */
package com.adventnet.mfw;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.itom.postgres.migrate.historical.PGHistoricalMigrateUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;

public class Starter {

    /**
     * Usage: Starter &lt;server home&gt;
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Starter <server home>");
            System.exit(2);
        }
        String home = new File(args[0]).getAbsolutePath();
        System.setProperty("server.dir", home);
        System.setProperty("server.home", home);
        ConfigurationParser cp = new ConfigurationParser(Paths.get(home, "conf", "Persistence", "persistence-configurations.xml").toString());
        if ("postgres".equalsIgnoreCase(cp.getConfigurationValue("DBName")) && Boolean.parseBoolean(cp.getConfigurationValue("StartDBServer"))) {
            String url = PersistenceInitializer.getDBProps(Paths.get(home, "conf", "database_params.conf").toString()).getProperty("url");
            int port = (Integer) new DBAdapter().splitConnectionURL(url).get("Port");
            Process start = new ProcessBuilder("sh", Paths.get(home, "bin", "startPgSQL.sh").toString(), Paths.get(home, "pgsql").toString(), String.valueOf(port)).inheritIO().start();
            if (start.waitFor() != 0) {
                System.err.println("the product database did not start");
                System.exit(1);
            }
        }
        if (PGHistoricalMigrateUtil.isPGMigrationApplicable()) {
            PGHistoricalMigrateUtil util = PGHistoricalMigrateUtil.getInstance();
            util.scheduleFetcher();
            if (CommonUtil.isAppManagerInstalled()) {
                util.checkForAPMPGMigrateStatus();
            }
            boolean canMigrate = util.doPreCheck();
            while (canMigrate && util.isMigrationNeeded() && !util.isOldDBStartFailed()) {
                Thread.sleep(5000);
            }
            System.out.println("isMigrationCompleted :: " + util.isMigrationCompleted());
            System.out.println("isMigrationFailed :: " + util.isMigrationFailed(new String[] {"OpManager", "FirewallAnalyzer", "NCM"}));
            System.out.println("isOldDBStartFailed :: " + util.isOldDBStartFailed());
            util.stopDBServerExternally();
        }
    }

    public static boolean isPortFree(int port) {
        try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
