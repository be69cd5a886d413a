/*
 * Listener for FAMetaTable. getTableDetails returns a fixed list of skip tables plus the lookup
 * names of FAMetaTable rows whose TABLE_NAME differs from LOOKUP_TABLENAME, all under the key
 * FAMetaTable. handlePostMigration copies a table's meta rows back from a versioned backup table,
 * except for names in the fixed list. removeMetaTableEntries deletes the rows that getTableDetails
 * lists. Only handlePostMigration opens its own connection; the other methods use the caller's
 * connection and leave it open.
 */
package com.calvodex.itom.postgres.migrate.listener;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.itom.postgres.migrate.PGMigrateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FWAPGMigrateListener extends DefaultPGMigrateListener {

    private static final Logger LOGGER = Logger.getLogger(FWAPGMigrateListener.class.getName());
    /**
     * The only meta table reported by getMetaTableName; the same array object is returned each
     * time.
     */
    private static final String METATABLE[] = {"FAMetaTable"};

    private String[] skipTables = {"Live_Report_Year_Table", "Live_Report_Year_Tmp", "Live_Report_Year", "Evt_Count_Tablet", "Evt_Trend_Hour", "Evt_Trend_Day", "Evt_Vs_Pri_Hr_Trend_Tmp", "Evt_Vs_Pri_Hr_Trend", "Evt_Vs_Pri_Dow_Trend_Tmp", "Evt_Vs_Pri_Dow_Trend", "Protocol_Bandwidth_Tablet", "Bw_Trend_Hour", "Bw_Trend_Day", "Bw_Pro_Hr_Trend_Tmp", "Bw_Pro_Hr_Trend", "Bw_Pro_Dow_Trend_Tmp", "Bw_Pro_Dow_Trend", "ReportSummary_temp", "ReportSummary", "Vpn_Trend_Tablet", "Vpn_Trend_Hour", "Vpn_Hr_Trend", "Vpn_Hr_Trend_Tmp", "Rules_Vs_Pro_Tablet"};
    /**
     * Used only by handlePostMigration, which checks names against it exactly and
     * case-sensitively.
     */
    private List<String> skipTableList = new ArrayList<>(Arrays.asList(skipTables));

    @Override
    public Map<String, List<String>> getTableDetails(Connection con) {
        Map<String, List<String>> tableDetails = new HashMap<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Seeded with the fixed names, and each query row's lookup name is appended after them.
        List<String> tableList = new ArrayList<>(Arrays.asList(skipTables));
        try {
            // Rows whose TABLE_NAME equals LOOKUP_TABLENAME are excluded.
            String tableQuery = "Select * from FAMetaTable where TABLE_NAME!=LOOKUP_TABLENAME";
            stmt = con.prepareStatement(tableQuery);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String tableName = rs.getString("LOOKUP_TABLENAME");
                tableList.add(tableName);
            }
            // The put comes after the loop, so if the query fails the returned map is empty.
            tableDetails.put("FAMetaTable", tableList);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while fetching skip table list ", ex);
        } finally {
            // Only the result set and statement are closed, because the connection belongs to the
            // caller.
            PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs, stmt);
        }
        return tableDetails;
    }

    @Override
    public void handlePostMigration(String tableName, String metaTable) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;

        if (skipTableList.contains(tableName)) {
            LOGGER.log(Level.INFO, "FWA table {0} from Corruption table list skipped in Metatable Post Migration", tableName);
            return;
        }
        try {
            // metaTable is concatenated into the SQL while tableName is bound as a parameter. The
            // source table is metaTable plus "_" plus
            // PGMigrateUtil.CURRENT_ITOM_MAJOR_PG_MIGRATE_RELEASE_VERSION, so FAMetaTable with
            // version V reads FAMetaTable_V. SELECT * requires both tables to have the same
            // columns in the same order.
            String tableQuery = "INSERT INTO " + metaTable+" SELECT * FROM "+metaTable+"_" + PGMigrateUtil.CURRENT_ITOM_MAJOR_PG_MIGRATE_RELEASE_VERSION + " where LOOKUP_TABLENAME=? ";
            con = RelationalAPI.getInstance().getConnection();
            stmt = con.prepareStatement(tableQuery);
            stmt.setString(1, tableName);
            int rowsCount = stmt.executeUpdate();
            LOGGER.log(Level.INFO, "Inserted {0} rows in FAMetaTable", rowsCount);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while migrating skip table list ", ex);
        } finally {
            PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs, stmt);
            PGMigrateUtil.getInstance().closeConnection(con);
        }
    }

    @Override
    public String[] getMetaTableName() {
        return METATABLE;
    }

    @Override
    public void removeMetaTableEntries(Connection con) {

        PreparedStatement stmt = null;
        try {
            // Deletes exactly the rows that getTableDetails lists; rows where TABLE_NAME equals
            // LOOKUP_TABLENAME are kept.
            String tableQuery = "delete from FAMetaTable where TABLE_NAME!=LOOKUP_TABLENAME";
            stmt = con.prepareStatement(tableQuery);
            int rowsCount = stmt.executeUpdate();
            LOGGER.log(Level.INFO, "Deleted the {0} from FAMetaTable", rowsCount);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while removing FAMetaTable entries statement ", ex);
        } finally {
            PGMigrateUtil.getInstance().closePreparedStatement(stmt);
        }
    }

}
