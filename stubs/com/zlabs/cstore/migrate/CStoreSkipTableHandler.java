/* Replacement for the CStore migration's contract for the tables whose schema or data stays behind;
   each list holds table names (null for none), the CStore ones prefixed by their schema. */
package com.zlabs.cstore.migrate;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface CStoreSkipTableHandler {

    List<String> getTablesToSkipSchema(Connection conn) throws SQLException;

    List<String> getTablesToSkipData(Connection conn) throws SQLException;

    List<String> getCStoreTablesToSkipSchema(Connection conn) throws SQLException;

    List<String> getCStoreTablesToSkipData(Connection conn) throws SQLException;
}
