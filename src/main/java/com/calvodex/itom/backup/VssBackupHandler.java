package com.calvodex.itom.backup;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens to the reverts of the service-pack post-processors.
 */
public class VssBackupHandler {

    private static final Logger LOGGER = Logger.getLogger(VssBackupHandler.class.getName());

    private static final VssBackupHandler INSTANCE = new VssBackupHandler();

    private VssBackupHandler() {
    }

    public static VssBackupHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Told of a post-processor's revert.
     *
     * @param status the status the post-processor's revert answered
     * @param processorClass the post-processor's class name
     * @return the status to report
     */
    public int upgradeRevertListener(int status, String processorClass) {
        LOGGER.log(Level.INFO, "upgradeRevertListener() :: {0} reverted with status {1}", new Object[]{processorClass, status});
        return status;
    }
}
