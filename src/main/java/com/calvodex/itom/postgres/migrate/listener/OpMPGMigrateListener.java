/*
 * Tells a PostgreSQL migration which archived tables to migrate and restores or tidies their
 * MetaTable rows. getTableDetails reads closed MetaTable rows (ENDTIME not -1), turns each
 * archive/lookup pair into a physical table name, and adds raw stats and string tables found in
 * information_schema, keyed under "MetaTable" and "OpMRawTable". handlePostMigration reverses that
 * naming to recover the archive and lookup names, then copies the matching rows back from a
 * release-suffixed copy of the meta table. removeMetaTableEntries deletes closed rows, and
 * removeMetaTableStaleEntries collapses duplicate archive/lookup rows into one row spanning their
 * combined time range. Every method logs exceptions and returns normally instead of throwing.
 */
package com.calvodex.itom.postgres.migrate.listener;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.itom.postgres.migrate.PGMigrateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OpMPGMigrateListener extends DefaultPGMigrateListener {
    
    private static final Logger LOGGER = Logger.getLogger(OpMPGMigrateListener.class.getName());
    
    /**
     * Index 0 keys the list built from MetaTable rows and index 1 keys the raw stats list;
     * handlePostMigration does nothing for index 1.
     */
    private static final String[] METATABLE = {"MetaTable", "OpMRawTable"};
    
    /**
     * Returns a map with both keys filled on success; if the MetaTable query fails, the exception
     * is logged and the map comes back empty.
     */
    @Override
    public Map<String, List<String>> getTableDetails(Connection con) {
        
        Map<String, List<String>> tableDetails = new HashMap<>();
        List<String> tableList = new ArrayList<>();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // Availability lookups form table names by direct concatenation, while interface lookups
        // are upper-cased and joined with a suffix and underscore.
        String[] availLookupTables = new String[] {"DownTime","DependentUnavailable","OnHold","OnMaintenance","ParentDown","TempDownTimeHourly","TempDependentUnavailableHourly","TempOnHoldHourly","TempOnMaintenanceHourly","TempParentDownHourly","TempNotMonitoredHourly","ElementAvailabilityHourly","ElementAvailabilityDaily"};
        String[] intfLookupTables = new String[] {"IfRaw","IfHCRaw","IfHourly","IfHCHourly","IfDaily","IfHCDaily"};	
        
        try {
            //get list of tables which needs to be migrated
            List<String> availTables = Arrays.asList(availLookupTables);
            List<String> intfTables = Arrays.asList(intfLookupTables); 
            
            //fetch the archived (closed) entries only
            String tableQuery = "Select * from MetaTable where ENDTIME!=?";
            
            // ENDTIME -1 marks open rows, so only closed rows are read; the same filter is used by
            // removeMetaTableEntries.
            stmt = con.prepareStatement(tableQuery);
            stmt.setLong(1, -1);
            
            rs = stmt.executeQuery();
            
            while(rs.next()) {
                
                String tablename = null;
                String rateTablename = null;

                //fetch the archive table name
                String archiveTable = rs.getString("ARCHIVETABLENAME");
                //fetch the lookup table name
                String lookupTable = rs.getString("LOOKUPTABLENAME");
                //check whether the lookup table is availability or interface.
                if(availTables.contains(lookupTable)) {
                    // For example, lookup "DownTime" with archive "T1" gives "DownTimeT1", with no
                    // separator.
                    tablename = lookupTable + archiveTable;
                } else if(intfTables.contains(lookupTable)) {
                    if (lookupTable.equals("IfRaw") || lookupTable.equals("IfHCRaw")) {
                        // Raw interface tables take only an underscore: "IfRaw" with archive "T1"
                        // gives "IFRAW_T1".
                        tablename = lookupTable.toUpperCase() + "_" + archiveTable;
                    } else {
                        // Summarised interface lookups yield two tables: "IfHourly" with "T1"
                        // gives "IFHOURLYSUM_T1" and "IFHOURLYRATE_T1".
                        tablename = lookupTable.toUpperCase() + "SUM_" + archiveTable;
                        rateTablename = lookupTable.toUpperCase() + "RATE_" + archiveTable;	
                    }
                } else {
                    // Any other lookup name, including null, uses the archive name as the table
                    // name.
                    tablename = archiveTable;
                }

                // Several rows can map to one name, so duplicates are skipped; List.contains is a
                // linear scan per row.
                if(tablename != null && !tableList.contains(tablename)){
                    //add the converted table name to list
                    tableList.add(tablename);
                }

                if(rateTablename != null && !tableList.contains(rateTablename)) {
                    //add the converted rate table name to list
                    tableList.add(rateTablename);
                }
            }
            
            tableDetails.put(METATABLE[0], tableList);
            tableDetails.put(METATABLE[1], getRawStatsTables(con));
            
            LOGGER.log(Level.INFO, "OpMPGMigrateListener.getTableDetails() :: tableDetails :: {0}", tableDetails);
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while fetching skip table list ", e);
        } finally {
            // Closes the result set and statement whether or not the loop finished; the caller's
            // connection stays open.
            PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs, stmt);
        }

        return tableDetails;
    }
    
    /**
     * Matches tables starting with statsdata or stringdata, case-insensitively, then removes those
     * starting with "statsdata_" (the backslash makes the underscore literal, not a wildcard) or
     * "statsdatas". On failure the list built so far is returned.
     */
    private List<String> getRawStatsTables(Connection con) {
        
        String query = "Select table_name from information_schema.tables where (table_name ilike 'statsdata%' or table_name ilike 'stringdata%') and table_name not in (Select table_name from information_schema.tables where"
                + " table_name ilike 'statsdata\\_%' or table_name ilike 'statsdatas%')";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        List<String> tableList = new ArrayList<>();
        
        try {
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(System.currentTimeMillis());
            // Month and day are not zero-padded, so month 3, day 5 gives "3_5_" followed by the
            // four-digit year; only names containing exactly this form are excluded below.
            String currentDate = ( startCal.get(Calendar.MONTH) + 1 ) + "_" + startCal.get(Calendar.DAY_OF_MONTH) + "_"  + startCal.get(Calendar.YEAR);
            LOGGER.log(Level.INFO, "current date string is {0}", currentDate);

            stmt = con.prepareStatement(query);
            rs = stmt.executeQuery();
            
            while(rs.next()) {
                String table_name = rs.getString(1);
                // Tables whose name contains the current date string are left out of the list.
                if(table_name.indexOf(currentDate) == -1) {
                    tableList.add(table_name);
                }
            }
            LOGGER.log(Level.INFO, "OpMPGMigrateListener.getRawStatsTables() :: tableList :: {0}", tableList);
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while fetching raw table list ", e);
        } finally {
            PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs, stmt);
        }

        return tableList;
    }
    
    /**
     * Restores the meta rows for one migrated table by inferring its archive and lookup names from
     * tableName, using the inverse of the naming in getTableDetails.
     */
    @Override
    public void handlePostMigration(String tableName, String metaTable) {
        
        // Raw stats tables have no meta rows to copy, so the method returns at once.
        if(METATABLE[1].equals(metaTable)) {
            return;
        }
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String[] availLookupTables = new String[] {"DownTime","DependentUnavailable","OnHold","OnMaintenance","ParentDown","TempDownTimeHourly","TempDependentUnavailableHourly","TempOnHoldHourly","TempOnMaintenanceHourly","TempParentDownHourly","TempNotMonitoredHourly","ElementAvailabilityHourly","ElementAvailabilityDaily"};
        String[] intfLookupTables = new String[] {"IfRaw","IfHCRaw","IfHourly","IfHCHourly","IfDaily","IfHCDaily"};

        Connection con = null;
        try {
            String archiveTable = tableName;
            String lookupTable = null;
            boolean needLookUp = false;
            //get list of tables which needs to be migrated
            List<String> availTables = Arrays.asList(availLookupTables);
            List<String> intfTables = Arrays.asList(intfLookupTables); 
            if(!needLookUp) {
                for(String table : availTables) {
                    // Prefix match in array order, first match wins: "DownTimeT1" gives lookup
                    // "DownTime" and archive "T1".
                    if(tableName.startsWith(table)) {
                        needLookUp = true;
                        archiveTable = tableName.substring(table.length());
                        lookupTable = table;
                        break;
                    }
                }
            }

            if(!needLookUp) {
                for(String table : intfTables) {
                    // SUM tables are excluded here, so they keep needLookUp false and are looked
                    // up by their whole name as ARCHIVETABLENAME with no lookup filter.
                    if(tableName.startsWith(table.toUpperCase()) && !tableName.startsWith("IFHOURLYSUM") && !tableName.startsWith("IFHCHOURLYSUM") &&  !tableName.startsWith("IFDAILYSUM") && !tableName.startsWith("IFHCDAILYSUM")) {
                        needLookUp = true;
                        if (table.equals("IfRaw") || table.equals("IfHCRaw")) {
                            // Adding one skips the underscore: "IFRAW_T1" gives "T1".
                            archiveTable = tableName.substring(table.length() + 1);
                        } else {
                            // Adding five skips "RATE_": "IFHOURLYRATE_T1" (prefix length 8) gives
                            // "T1".
                            archiveTable = tableName.substring(table.length() + 5);
                        }
                        lookupTable = table;
                        break;
                    }
                }
            }

            // Table names are concatenated into the SQL because they cannot be bound; only the two
            // values are parameters.
            String tableQuery = "INSERT INTO " + metaTable + " SELECT * FROM " + metaTable + "_" + PGMigrateUtil.CURRENT_ITOM_MAJOR_PG_MIGRATE_RELEASE_VERSION + " where ARCHIVETABLENAME=? ";
            if(needLookUp) {
                tableQuery += "AND LOOKUPTABLENAME=?";
            }

            // Uses its own connection from RelationalAPI, not one passed in, and closes it in the
            // finally block.
            con = RelationalAPI.getInstance().getConnection();
            stmt = con.prepareStatement(tableQuery);
            stmt.setString(1, archiveTable);
            if(needLookUp) {
                stmt.setString(2, lookupTable);
            }
            int rowsCount = stmt.executeUpdate();

            LOGGER.log(Level.INFO, "Inserted {0} rows in MetaTable for tableName :: {1}, metaTable :: {2}", new Object[]{rowsCount, tableName, metaTable});

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while migrating skip table list ", e);
        } finally {
            PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs, stmt);
            PGMigrateUtil.getInstance().closeConnection(con);
        }

    }
    
    /**
     * Lists only MetaTable; OpMRawTable is not returned as a meta table.
     */
    @Override
    public String[] getMetaTableName() {
        return new String[] {"MetaTable"};
    }
    
    @Override
    public void removeMetaTableEntries(Connection con) {
        
        PreparedStatement stmt = null;
        
        try {
            // Deletes exactly the closed rows that getTableDetails read, leaving open rows
            // (ENDTIME -1).
            String tableQuery = "delete from MetaTable where ENDTIME!=?";
            stmt = con.prepareStatement(tableQuery);
            stmt.setLong(1, -1);
            int rowsCount = stmt.executeUpdate();
            
            LOGGER.log(Level.INFO, "Deleted the {0} from MetaTable", rowsCount);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while removing metatable entries statement ", e);
        } finally {
            PGMigrateUtil.getInstance().closePreparedStatement(stmt);
        }
    }
    
    /**
     * Works in two phases: first it collects every FROMTIME and ENDTIME of archive/lookup pairs
     * that occur more than once, then it deletes and updates them in batches.
     */
    @Override
	public void removeMetaTableStaleEntries(Connection con) {
		// Joins the two names into one map key and is split again below; a null name becomes the
		// text "null" in the key and is bound back as that text.
		String delimiter = "#####";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Set<String> tableSet = new HashSet<>();
		HashMap<String, HashMap<String, TreeSet<Long>>> duplicateTablesMap = new HashMap<>();
		HashMap<String, TreeSet<Long>> timeMap = null;
		try {
			String staleQuery = "select ARCHIVETABLENAME, LOOKUPTABLENAME from MetaTable group by ARCHIVETABLENAME, LOOKUPTABLENAME having count(*) > 1";
            LOGGER.log(Level.INFO, "OpMPGMigrateListener.removeMetaTableStaleEntries() :: staleQuery :: {0}", staleQuery);
            stmt = con.prepareStatement(staleQuery);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String archiveTableName = rs.getString("ARCHIVETABLENAME");
                String lookupTableName = rs.getString("LOOKUPTABLENAME");
                tableSet.add(archiveTableName + delimiter + lookupTableName);
            }
            LOGGER.log(Level.INFO, "OpMPGMigrateListener.removeMetaTableStaleEntries() :: Duplicate tables list in MetaTable :: tableSet -> {0}", tableSet);
            // Closes the first statement before the variables are reused; the finally block closes
            // the second one.
            PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs, stmt);

            String tableQuery = "Select * from MetaTable";
            stmt = con.prepareStatement(tableQuery);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String archiveTableName = rs.getString("ARCHIVETABLENAME");
                String lookupTableName = rs.getString("LOOKUPTABLENAME");
                String key = archiveTableName + delimiter + lookupTableName;
                if (!tableSet.contains(key)) {
                    continue;
                }
                // Each duplicate pair gets two TreeSets, which drop repeated times and keep them
                // sorted ascending for first() and last().
                if (!duplicateTablesMap.containsKey(key)) {
                    timeMap = new HashMap<>();
                    timeMap.put("fromTime", new TreeSet<>());
                    timeMap.put("endTime", new TreeSet<>());
                    duplicateTablesMap.put(key, timeMap);
                }
                timeMap = duplicateTablesMap.get(key);
                timeMap.get("fromTime").add(rs.getLong("FROMTIME"));
                timeMap.get("endTime").add(rs.getLong("ENDTIME"));
            }
		} catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting metatable entries statement ", e);
		} finally {
            PGMigrateUtil.getInstance().closeResultSetAndPreparedStatement(rs, stmt);
		}
		// This phase runs even if collection failed, acting on whatever the map holds; an empty
		// map gives empty batches.
		PreparedStatement delStmt = null;
		PreparedStatement updStmt = null;
		try {
			String deleteQuery = "delete from MetaTable where ARCHIVETABLENAME = ? and LOOKUPTABLENAME = ? and FROMTIME != ?";
			delStmt = con.prepareStatement(deleteQuery);
			String updateQuery = "update MetaTable set ENDTIME = ? where ARCHIVETABLENAME = ? and LOOKUPTABLENAME = ?";
			updStmt = con.prepareStatement(updateQuery);
			for (Map.Entry<String, HashMap<String, TreeSet<Long>>> entry : duplicateTablesMap.entrySet()) {
				String key = entry.getKey();
				String[] keys = key.split(delimiter);
				String archiveTableName = keys[0];
				String lookupTableName = keys[1];
				LOGGER.log(Level.INFO,"OpMPGMigrateListener.removeMetaTableStaleEntries() :: Going to remove the stale entry for the ARCHIVETABLENAME[{0}] & LOOKUPTABLENAME[{1}]", new Object[] { archiveTableName, lookupTableName });
				timeMap = entry.getValue();
				// The earliest FROMTIME is the row kept for each pair.
				long fromTime = timeMap.get("fromTime").first();
				// -1 sorts below real times, so an open row makes first() -1: ENDTIMEs {-1, 500}
				// give the current time, while {300, 500} give 500.
				long endTime = timeMap.get("endTime").first() == -1 ? System.currentTimeMillis() : timeMap.get("endTime") .last();
				delStmt.setString(1, archiveTableName);
				delStmt.setString(2, lookupTableName);
				delStmt.setLong(3, fromTime);
				// Deletes every row of the pair whose FROMTIME differs from the earliest; rows
				// sharing that earliest FROMTIME all remain.
				delStmt.addBatch();
				updStmt.setLong(1, endTime);
				updStmt.setString(2, archiveTableName);
				updStmt.setString(3, lookupTableName);
				// Sets the combined ENDTIME on every remaining row of the pair.
				updStmt.addBatch();
			}
			LOGGER.log(Level.INFO, "OpMPGMigrateListener.removeMetaTableStaleEntries() :: delStmt :: {0}", delStmt.toString());
			LOGGER.log(Level.INFO, "OpMPGMigrateListener.removeMetaTableStaleEntries() :: updStmt :: {0}", updStmt.toString());
			// Deletes run before the update, so the update only touches the surviving rows.
			delStmt.executeBatch();
			updStmt.executeBatch();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while removing metatable entries statement ", e);
		} finally {
			PGMigrateUtil.getInstance().closePreparedStatement(updStmt);
			PGMigrateUtil.getInstance().closePreparedStatement(delStmt);
		}
	}
}
