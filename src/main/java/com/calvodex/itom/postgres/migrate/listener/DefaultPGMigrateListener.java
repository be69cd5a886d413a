/*
 * Base listener that only stores a module name. getTableDetails, handlePostMigration,
 * getMetaTableName and removeMetaTableEntries throw UnsupportedOperationException, and subclasses
 * override the ones they support.
 */
package com.calvodex.itom.postgres.migrate.listener;

import java.sql.Connection;
import java.util.Map;

public class DefaultPGMigrateListener implements PGMigrateListener{
    public String moduleName=null;
    
    @Override
    public void setModuleName(String moduleName){
        this.moduleName=moduleName;
    }
    
    @Override
    public String getModuleName(){
        return moduleName;
    }
    
    @Override
    public Map getTableDetails(Connection con) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void handlePostMigration(String tableName, String metaTable) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String[] getMetaTableName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeMetaTableEntries(Connection con) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Left empty rather than throwing, so a subclass that does not override it can be called
     * without an exception.
     */
    @Override
    public void removeMetaTableStaleEntries(Connection con) {
    
    }
    
    
}
