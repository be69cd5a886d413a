/* Stand-in for the probe's link to the central server: the region id comes from the system
   property probe.region.id, and it logs the data it is told to send. */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NOCServerCommAPI {

    private static final Logger LOGGER = Logger.getLogger(NOCServerCommAPI.class.getName());

    private static final NOCServerCommAPI INSTANCE = new NOCServerCommAPI();

    public static NOCServerCommAPI getInstance() {
        return INSTANCE;
    }

    public String getRegionID() {
        return System.getProperty("probe.region.id");
    }

    public void sendData(DataObject dataObject, int requestType, int priority) {
        LOGGER.log(Level.INFO, "sendData() :: requestType :: {0}, priority :: {1}, data :: {2}", new Object[]{requestType, priority, dataObject});
    }
}
