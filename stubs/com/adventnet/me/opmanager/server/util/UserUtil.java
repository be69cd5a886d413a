/* Stand-in for the server's user authorization: the authorized user ids are the comma list
   in the system property authorized.user.ids. */
package com.adventnet.me.opmanager.server.util;

public class UserUtil {

    private static final UserUtil INSTANCE = new UserUtil();

    public static UserUtil getInstance() {
        return INSTANCE;
    }

    public boolean isUserAuthorized(long userId) {
        for (String id : System.getProperty("authorized.user.ids", "").split(",")) {
            if (!id.isBlank() && Long.parseLong(id.trim()) == userId) {
                return true;
            }
        }
        return false;
    }
}
