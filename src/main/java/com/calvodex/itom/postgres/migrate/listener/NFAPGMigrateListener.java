/*
 * Listener for a set of meta tables kept in two static maps, each mapping a table name to "lookup
 * column,index column". The maps are filled on the first call to any public database method, while
 * prop is still empty, after checking whether a dpi_metatable foreign table exists.
 * getTableDetails and getCStoreTableDetails list the lookup names of rows whose index column is
 * not -1. handlePostMigration copies one table's rows back from a versioned backup, and
 * removeMetaTableEntries deletes the non -1 rows. The maps and the metaTable array are static and
 * shared by all instances, but the DPI flag belongs to each instance.
 */
package com.calvodex.itom.postgres.migrate.listener;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.itom.postgres.migrate.PGMigrateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NFAPGMigrateListener extends DefaultPGMigrateListener {

    private static final Logger LOGGER = Logger.getLogger(NFAPGMigrateListener.class.getName());
    /**
     * Assigned from prop's keys in loadMetatableProps and null before that.
     */
    private static String metaTable[] = null;
    /**
     * Null until isDPIMetaTableExists runs, and a failed check stores FALSE.
     */
    private Boolean isDPIMetaTableExists = null;
    /**
     * The subset of prop that getCStoreTableDetails walks.
     */
    private static HashMap<String,String> rawMetaTableMap = new HashMap<>();
    /**
     * Every meta table; while it is empty, loading has not happened yet.
     */
    private static HashMap<String,String> prop = new HashMap<>();
    

    /**
     * Loads the metatables and their "lookup column,index column" pairs; the raw metatables
     * used for cstore go into rawMetaTableMap, all of them into prop.
     */
    private void loadMetatableProps() {
            rawMetaTableMap.put("RawMetaTable", "LOOKUP_TABLENAME,END_INDEX");
            rawMetaTableMap.put("MEDIANET_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
            rawMetaTableMap.put("APPFLOW_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
            rawMetaTableMap.put("ArtFlow_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
            rawMetaTableMap.put("QoSFlow_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
            rawMetaTableMap.put("QoSDrop_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
            rawMetaTableMap.put("UrlFlow_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
            rawMetaTableMap.put("WLCFlow_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
            // DPI_MetaTable is added only if the earlier check found it. Because the maps are
            // static, the result of the first check holds for all instances and later calls.
            if (isDPIMetaTableExists != null && isDPIMetaTableExists) {
                rawMetaTableMap.put("DPI_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
            }
            // Copying the raw entries first means getTableDetails and removeMetaTableEntries cover
            // the raw meta tables too.
            prop.putAll(rawMetaTableMap);
            prop.put("NFA_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
            prop.put("NBAR_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
            prop.put("QOS_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
            prop.put("MATCH_QOS_MetaTable", "LOOKUP_TABLENAME,END_INDEX");
            prop.put("TopStatsMetaTable", "LOOKUP_TABLENAME,END_INDEX");
            prop.put("AvcAppMetaTable", "LOOKUP_TABLENAME,END_INDEX");
            prop.put("WlcMetaTable", "LOOKUP_TABLENAME,END_INDEX");
            prop.put("WLCTopStatsMetaTable", "LOOKUP_TABLENAME,END_INDEX");
            prop.put("TopDboardMetaTable", "LOOKUP_TABLENAME,END_INDEX");
            prop.put("TopDboard6HourMetaTable", "LOOKUP_TABLENAME,END_INDEX");
            prop.put("TopDboard24HourMetaTable", "LOOKUP_TABLENAME,END_INDEX");
            // Built from HashMap keys, so the array order is unspecified.
            metaTable = prop.keySet().toArray(new String[0]);
    }

     @Override
    public Map<String, List<String>> getTableDetails(Connection con) {
        Map<String, List<String>> tableDetails = new HashMap<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The DPI check must run before loading, because loadMetatableProps reads the flag it
            // sets.
            if (prop.isEmpty()) {
                isDPIMetaTableExists(con);
                loadMetatableProps();
            }
            Iterator<String> itr = prop.keySet().iterator();
            while (itr.hasNext()) {
                List<String> tableList = new ArrayList<>();
                String metatable = itr.next();
                // values[0] is the lookup column and values[1] is the index column. For
                // "LOOKUP_TABLENAME,END_INDEX" the query is "Select * from X where END_INDEX!=?"
                // with -1 bound.
                String[] values = prop.get(metatable).split(",");
                String tableQuery = "Select * from " + metatable + " where " + values[1] + "!=?";
                // Closes the previous pass's result set and statement before the variables are
                // reused; on the first pass both are null.
                PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs, stmt);
                stmt = con.prepareStatement(tableQuery);
                stmt.setLong(1, -1L);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    String archiveTable = rs.getString(values[0]);
                    tableList.add(archiveTable);
                }
                tableDetails.put(metatable, tableList);
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while fetching skip table list ", ex);
        } finally {
            PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs, stmt);
        }
        return tableDetails;
    }

    @Override
    public void handlePostMigration(String tableName, String metaTable) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;
        try {
            // Opens its own connection, which is closed in finally.
            con = RelationalAPI.getInstance().getConnection();
            if (prop.isEmpty()) {
                isDPIMetaTableExists(con);
                loadMetatableProps();
            }
            // metaTable must be a key in prop. For an unknown name, prop.get returns null and
            // split throws, which is caught and logged.
            String[] values = prop.get(metaTable).split(",");
            // Reads from metaTable plus "_" plus the release version, so RawMetaTable with version
            // V reads RawMetaTable_V, matching the lookup column against tableName. There is no
            // skip list here.
            String tableQuery = "INSERT INTO " + metaTable + " SELECT * FROM " + metaTable + "_" + PGMigrateUtil.CURRENT_ITOM_MAJOR_PG_MIGRATE_RELEASE_VERSION + " where " + values[0] + "=? ";

            stmt = con.prepareStatement(tableQuery);
            stmt.setString(1, tableName);
            int rowsCount = stmt.executeUpdate();
            LOGGER.log(Level.INFO, "Inserted {0} rows in MetaTable for tableName :: {1}, metaTable :: {2}", new Object[]{rowsCount, tableName, metaTable});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while migrating skip table list ", ex);
        } finally {
            PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs, stmt);
            PGMigrateUtil.getInstance().closeConnection(con);
        }

    }

    @Override
    public String[] getMetaTableName() {
        // Returns null until one of the loading methods has run.
        return metaTable;
    }

    @Override
    public void removeMetaTableEntries(Connection con) {
        PreparedStatement stmt = null;
        try {
            if (prop.isEmpty()) {
                isDPIMetaTableExists(con);
                loadMetatableProps();
            }
            Iterator<String> itr = prop.keySet().iterator();
            while (itr.hasNext()) {
                String metatable = itr.next();
                String[] values = prop.get(metatable).split(",");
                // Deletes every row whose index column is not -1. A failure stops the loop and
                // leaves later meta tables untouched.
                String tableQuery = "delete from " + metatable + " where " + values[1] + "!=?";
                PGMigrateUtil.getInstance().closePreparedStatement(stmt);
                stmt = con.prepareStatement(tableQuery);
                stmt.setLong(1, -1L);
                int rowsCount = stmt.executeUpdate();
                LOGGER.log(Level.INFO, "Deleted the {0} from MetaTable", rowsCount);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while removing metatable entries statement ", ex);
        } finally {
            PGMigrateUtil.getInstance().closePreparedStatement(stmt);
        }
    }
    
     /**
      * Works like getTableDetails but covers only rawMetaTableMap and prefixes each name with
      * "public.", so t becomes "public.t".
      */
     public  Map<String, List<String>> getCStoreTableDetails(Connection con) {
        Map<String, List<String>> tableDetails = new HashMap<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            if (prop.isEmpty()) {
                isDPIMetaTableExists(con);
                loadMetatableProps();
            }
            Iterator<String> itr = rawMetaTableMap.keySet().iterator();
            while (itr.hasNext()) {
                List<String> tableList = new ArrayList<>();
                String metatable = itr.next();
                String[] values = rawMetaTableMap.get(metatable).split(",");
                String tableQuery = "Select * from " + metatable + " where " + values[1] + "!=?";
                PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs, stmt);
                stmt = con.prepareStatement(tableQuery);
                stmt.setLong(1, -1L);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    String archiveTable = rs.getString(values[0]);
                    tableList.add("public."+archiveTable);
                }
                tableDetails.put(metatable, tableList);
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while fetching skip table list ", ex);
        } finally {
            PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs, stmt);
        }
        return tableDetails;
    }

    /**
     * Sets the flag instead of returning it: TRUE if information_schema.foreign_tables lists a
     * foreign table named dpi_metatable in any letter case, and FALSE if it does not or the query
     * fails.
     */
    private void isDPIMetaTableExists(Connection con) {
        String query = "SELECT foreign_table_name FROM information_schema.foreign_tables WHERE lower(foreign_table_name) = 'dpi_metatable'";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            LOGGER.log(Level.INFO, "Executing : {0}", query);
            stmt = con.prepareStatement(query);
            rs = stmt.executeQuery();
            if (rs.next()) {
                isDPIMetaTableExists = Boolean.TRUE;
            } else {
                isDPIMetaTableExists = Boolean.FALSE;
            }
            LOGGER.log(Level.INFO, "does dpi_metatable exist : {0}", isDPIMetaTableExists);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in isDPIMetaTableExists.", ex);
            isDPIMetaTableExists = Boolean.FALSE;
        } finally {
            PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs, stmt);
        }
    }

}
