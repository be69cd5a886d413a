/* Stand-in for the server's utility: the server role from the system property server.role,
   messages from the "webclient" resource bundle and the product database's RelationalAPI. */
package com.adventnet.nms.util;

import com.adventnet.db.api.RelationalAPI;
import java.util.ResourceBundle;

public class NmsUtil {

    public static RelationalAPI relapi = RelationalAPI.getInstance();

    public static int getServerRole() {
        return Integer.getInteger("server.role", 0);
    }

    public static String GetString(String key) {
        return ResourceBundle.getBundle("webclient").getString(key);
    }
}
