package com.calvodex.itom.postgres.migrate.listener;

import java.sql.Connection;
import java.util.Map;

public interface PGMigrateListener {
    
    public void setModuleName(String moduleName);
    
    public String getModuleName();
    
    /**
     * Returns the table names which should be migrated, grouped by meta table.
     */
    public Map getTableDetails(Connection con);
    
    /**
     * Takes no connection, so an implementation opens and closes its own.
     */
    public void handlePostMigration(String tableName, String metaTable);
    
    public String[] getMetaTableName();
    
    public void removeMetaTableEntries(Connection con);

	public void removeMetaTableStaleEntries(Connection con);
}
