/*
 * Listener that, without querying the database, reports NCMOperationAudit and NCMRecordedFile
 * under the key NCMOperationAudit. It reports no meta tables, and its post-migration and removal
 * methods only log.
 */
package com.calvodex.itom.postgres.migrate.listener;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NCMPGMigrateListener extends DefaultPGMigrateListener {

    private static final Logger LOGGER = Logger.getLogger(NCMPGMigrateListener.class.getName());
    
    @Override
    public Map<String, List<String>> getTableDetails(Connection con) {
        Map<String, List<String>> tableDetails = new HashMap<>();
        List<String> tableList = new ArrayList<>();
        tableList.add("NCMOperationAudit");
        tableList.add("NCMRecordedFile");
        tableDetails.put("NCMOperationAudit", tableList);
        return tableDetails;
    }

    @Override
    public void handlePostMigration(String tableName, String metaTable) {
        LOGGER.log(Level.INFO,"NCMPGMigrateListener.handlePostMigration() :: Skipping handlePostMigration for {0} with metaTable {1}",new Object[]{tableName,metaTable});
    }

    @Override
    public String[] getMetaTableName() {
        // An empty array, not null, is returned, and a new one is made on each call.
        String[] metatable = new String[0];
        LOGGER.log(Level.INFO,"NCMPGMigrateListener.getMetaTableName() :: Going to return emtpy array");
        return metatable;
    }

    @Override
    public void removeMetaTableEntries(Connection con) {
        LOGGER.log(Level.INFO,"NCMPGMigrateListener.removeMetaTableEntries() :: Skipping removeMetaTableEntries");
    }

}
