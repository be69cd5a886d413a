/* Stand-in for the Firewall Analyzer's meta table cache (server service): it logs the refresh request. */
package com.adventnet.la.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MetaTableCache {

    private static final Logger LOGGER = Logger.getLogger(MetaTableCache.class.getName());

    private static final MetaTableCache INSTANCE = new MetaTableCache();

    public static MetaTableCache getInstance() {
        return INSTANCE;
    }

    public void refreshMetaTableCache() {
        LOGGER.log(Level.INFO, "refreshMetaTableCache() :: meta table cache refresh requested");
    }
}
