/* Replacement for the framework's OS check: reads the os.name system property. */
package com.zoho.framework.utils;

import java.util.Locale;

public class OSCheckUtil {

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }
}
