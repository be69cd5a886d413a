/* Stand-in for the DB analyzer's corruption repair: it logs the corruption details it is given
   and repairs nothing (answers false). */
package jdbc.dbanalyze;

import java.sql.Connection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAnalyzerAction {

    public static boolean handleCorruptions(Connection connection, String tableName, Map<String, Object> corruptionDetails, Logger logger) {
        logger.log(Level.INFO, "DBAnalyzerAction.handleCorruptions() :: table :: {0}, details :: {1}; nothing repaired", new Object[]{tableName, corruptionDetails});
        return false;
    }
}
