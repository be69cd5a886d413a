/* Stand-in for the server's build information: the build numbers come from the system
   properties previous.build.number and current.build.number. */
package com.adventnet.me.opmanager.operations.util;

public class PostInvocationUtil {

    private static final PostInvocationUtil INSTANCE = new PostInvocationUtil();

    public static PostInvocationUtil getInstance() {
        return INSTANCE;
    }

    public int getPreviousBuildNumber(String context, String patchVersion) {
        return buildNumber("previous.build.number");
    }

    public int getCurrentBuildNumber() {
        return buildNumber("current.build.number");
    }

    private int buildNumber(String property) {
        Integer number = Integer.getInteger(property);
        if (number == null) {
            throw new IllegalStateException("System property " + property + " is not set to a build number");
        }
        return number;
    }
}
