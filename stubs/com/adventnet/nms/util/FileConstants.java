/* Stand-in for the server's file constants: the Windows system folder (from the SystemRoot
   environment variable) and the product database's parameters file in the server home. */
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {

    public static final String WIN_SYS_ROOT = System.getenv("SystemRoot") == null ? ""
            : System.getenv("SystemRoot") + File.separator + "system32" + File.separator;

    public static final String DBPARAMS_CONF = System.getProperty("server.dir") + File.separator + "conf"
            + File.separator + "database_params.conf";
}
