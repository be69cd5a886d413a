/* Stand-in for the Applications Manager plug-in's utility (server service): reads the
   system properties appmanager.installed and appmanager.db.name. */
package com.adventnet.me.appmanager;

public class CommonUtil {

    public static boolean isAppManagerInstalled() {
        return Boolean.getBoolean("appmanager.installed");
    }

    public static String getAPMBNamePGMigrate() {
        return System.getProperty("appmanager.db.name");
    }
}
