/* Stand-in for the update manager's progress API (host program, not rebuilt):
   it keeps the completed percentage and logs the progress it is told. */
package com.adventnet.tools.update;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateManagerUtil {

    private static final Logger LOGGER = Logger.getLogger(UpdateManagerUtil.class.getName());

    private static volatile int completedPercentage;

    public static void updateInstallUIProgress(int percent, String message, String status) {
        update("Install", percent, message, status);
    }

    public static void updateRevertUIProgress(int percent, String message, String status) {
        update("Revert", percent, message, status);
    }

    public static void updateProgress(int percent, String message, String status) {
        update("Progress", percent, message, status);
    }

    public static int getCurrentCompletedPercentage() {
        return completedPercentage;
    }

    private static void update(String kind, int percent, String message, String status) {
        completedPercentage = percent;
        LOGGER.log(Level.INFO, "{0} :: {1}% :: {2} :: {3}", new Object[]{kind, percent, status, message});
    }
}
