/* Replacement for the server's API utility: turns properties into an org.json object. */
package com.adventnet.me.opmanager.server.api;

import java.util.Properties;
import org.json.JSONObject;

public class APIUtil {

    private static final APIUtil INSTANCE = new APIUtil();

    public static APIUtil getInstance() {
        return INSTANCE;
    }

    public JSONObject propertiesToJSONObject(Properties props) {
        JSONObject json = new JSONObject();
        for (String key : props.stringPropertyNames()) {
            json.put(key, props.getProperty(key));
        }
        return json;
    }
}
