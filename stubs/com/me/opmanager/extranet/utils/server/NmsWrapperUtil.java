/* Stand-in for the server's service lookups: the region's managed object id from the product
   database, the severity table and the event service. */
package com.me.opmanager.extranet.utils.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.eventdb.EventAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NmsWrapperUtil {

    private static final Logger LOGGER = Logger.getLogger(NmsWrapperUtil.class.getName());

    private static final SeverityInfo SEVERITY_INFO = new SeverityInfo();
    private static final EventAPI EVENT_API = new EventAPI();

    public static Properties getRegionIDProps(String regionId) throws SQLException {
        Properties props = new Properties();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
                PreparedStatement stmt = connection.prepareStatement("SELECT MOID FROM ManagedObject WHERE NAME=? AND TYPE='Region'")) {
            stmt.setString(1, regionId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    props.setProperty("moID", String.valueOf(rs.getLong(1)));
                }
            }
        }
        LOGGER.log(Level.INFO, "getRegionIDProps() :: region {0} :: {1}", new Object[]{regionId, props});
        return props;
    }

    public static SeverityInfo getSeverityInfo() {
        return SEVERITY_INFO;
    }

    public static Object getAPI(String name) {
        if ("EventAPI".equals(name)) {
            return EVENT_API;
        }
        throw new IllegalArgumentException("Unknown API " + name);
    }
}
