/*
 * Builds the lists of tables whose data is left out of a PostgreSQL migration, with the system
 * properties "pg.migrate.major" and "dump.db" acting as shared flags between calls. The row-store
 * path asks every registered migrate listener to clear stale meta table entries and then report
 * its tables, merging them all into one list. If that list is empty, it sets "dump.db" to true.
 * The column-store path checks the same flag first, so if it runs after the row-store path found
 * nothing, it also returns an empty list.
 */
package com.calvodex.itom.postgres.migrate;

import com.calvodex.itom.postgres.migrate.listener.NFAPGMigrateListener;
import com.calvodex.itom.postgres.migrate.listener.PGMigrateListener;
import com.zlabs.cstore.migrate.CStoreSkipTableHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ITOMSkipTableHandler implements CStoreSkipTableHandler {

    private static final Logger LOGGER = Logger.getLogger(ITOMSkipTableHandler.class.getName());

    @Override
    public List<String> getTablesToSkipSchema(Connection conn) throws SQLException {
        return null;
    }

    @Override
    public List<String> getTablesToSkipData(Connection conn) throws SQLException {
        // This is set on every call before the early return, so it holds even when no listener is
        // consulted.
        System.setProperty("pg.migrate.major", "true");
        LOGGER.log(Level.INFO, "ITOMSkipTableHandler.getTablesToSkipData() :: pg.migrate.major system property value :: {0}", Boolean.getBoolean("pg.migrate.major"));
        LOGGER.log(Level.INFO, "ITOMSkipTableHandler.getTablesToSkipData() :: dump.db system property pre value :: {0}", Boolean.getBoolean("dump.db"));
        List<String> tablesToSkipDataList = new ArrayList<>();
        // When "dump.db" is already true, no listener is called and no stale meta table entries
        // are removed.
        if (Boolean.getBoolean("dump.db")) {
            LOGGER.log(Level.INFO, "ITOMSkipTableHandler.getTablesToSkipData() :: Returning without fetching skip tables as current configuration is DB to DB");
            return tablesToSkipDataList;
        }
        List<PGMigrateListener> pgMigrateListenerList = PGMigrateUtil.getInstance().getPGMigrateListenerList();
        for (PGMigrateListener pgMigrateListener : pgMigrateListenerList) {
            String moduleName = pgMigrateListener.getModuleName();
            LOGGER.log(Level.INFO, "ITOMSkipTableHandler.getTablesToSkipData() :: Current module [ {0} ]", moduleName);
            LOGGER.log(Level.INFO, "ITOMSkipTableHandler.getTablesToSkipData() :: Going to remove stale entries in metatable");
            // Stale entries are removed before getTableDetails reads them, and this happens
            // listener by listener in the order the list gives.
            pgMigrateListener.removeMetaTableStaleEntries(conn);
            Map<String, List<String>> tableDetails = pgMigrateListener.getTableDetails(conn);
            // Keys only group the names, and every value list is appended as is, with no duplicate
            // removal. For example, {a=[t1, t2], b=[t2]} adds t1, t2, t2.
            for (String table : tableDetails.keySet()) {
                tablesToSkipDataList.addAll(tableDetails.get(table));
                LOGGER.log(Level.INFO, "ITOMSkipTableHandler.getTablesToSkipData() :: Going to skip the tables [ {0} ] for module [ {1} ]", new Object[]{tableDetails.get(table), moduleName});
            }
        }
        int tablesToSkipDataCount = tablesToSkipDataList.size();
        LOGGER.log(Level.INFO, "ITOMSkipTableHandler.getTablesToSkipData() :: tablesToSkipDataCount :: {0}", tablesToSkipDataCount);
        // Nothing to skip, so a full dump is done instead
        if (tablesToSkipDataCount == 0) {
            System.setProperty("dump.db", "true");
        }
        // This reads the property again, so it shows true whenever the empty-list branch set it.
        LOGGER.log(Level.INFO, "ITOMSkipTableHandler.getTablesToSkipData() :: dump.db system property processed value :: {0}", Boolean.getBoolean("dump.db"));
        return tablesToSkipDataList;
    }

    @Override
    public List<String> getCStoreTablesToSkipSchema(Connection conn) throws SQLException {
        return null;
    }

    @Override
    public List<String> getCStoreTablesToSkipData(Connection conn) throws SQLException {
        List<String> tablesToSkipDataList = new ArrayList<>();
        // "dump.db" may have been set to true by getTablesToSkipData when that method found no
        // tables to skip.
        if (Boolean.getBoolean("dump.db")) {
            LOGGER.log(Level.INFO, "ITOMSkipTableHandler.getCStoreTablesToSkipData() :: Returning without fetching skip tables as current configuration is DB to DB");
            return tablesToSkipDataList;
        }
        // A new listener is built on each call, and only this one is consulted, unlike the
        // listener list used for the row-store tables.
        NFAPGMigrateListener nfaPGMigrateListener = new NFAPGMigrateListener();
        Map<String, List<String>> tableDetails = nfaPGMigrateListener.getCStoreTableDetails(conn);
        for (String table : tableDetails.keySet()) {
            tablesToSkipDataList.addAll(tableDetails.get(table));
        }
        LOGGER.log(Level.INFO, "ITOMSkipTableHandler.getCStoreTablesToSkipData() :: tablesToSkipDataCount :: {0}", tablesToSkipDataList.size());
        return tablesToSkipDataList;
    }
}
