/* Stand-in for the usage tracking service: it logs the record it is given. */
package com.me.tools.zcutil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class METrack {

    private static final Logger LOGGER = Logger.getLogger(METrack.class.getName());

    public static void updateRecord(Properties record, String formName, String recordId) {
        LOGGER.log(Level.INFO, "updateRecord() :: form :: {0}, record id :: {1}, record :: {2}", new Object[]{formName, recordId, record});
    }
}
