/* Stand-in for the server's event service: it logs the events it is given. */
package com.adventnet.nms.eventdb;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EventAPI {

    private static final Logger LOGGER = Logger.getLogger(EventAPI.class.getName());

    public void addEvent(InputEvent event) {
        LOGGER.log(Level.INFO, "addEvent() :: {0}", event.getProperties());
    }
}
