/* Stand-in for the server's post-invocation audit trail: it logs the lines it is told. */
package com.adventnet.me.opmanager.operations.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OpmPostInvocationUtil {

    private static final Logger LOGGER = Logger.getLogger(OpmPostInvocationUtil.class.getName());

    public static void writeToCSV(String line) {
        LOGGER.log(Level.INFO, line);
    }
}
