/* Stand-in for the server's event object: holds the event's properties. */
package com.adventnet.nms.eventdb;

import java.util.Properties;

public class InputEvent {

    private Properties properties = new Properties();

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    Properties getProperties() {
        return properties;
    }
}
