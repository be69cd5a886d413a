/* Stand-in for the server's service-pack audit: it stores the patch status it is told in
   <server.dir>/conf/ppm_audit.properties. */
package com.adventnet.me.opmanager.operations.server.ppmaudit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PPMAuditUtil {

    private static final Logger LOGGER = Logger.getLogger(PPMAuditUtil.class.getName());

    private static final PPMAuditUtil INSTANCE = new PPMAuditUtil();

    public static PPMAuditUtil getInstance() {
        return INSTANCE;
    }

    public synchronized void updatePatchEntry(String status) throws IOException {
        File file = new File(System.getProperty("server.dir"), "conf" + File.separator + "ppm_audit.properties");
        Properties props = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        props.setProperty("status", status);
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, "Service pack audit");
        }
        LOGGER.log(Level.INFO, "updatePatchEntry() :: patch status {0} stored in {1}", new Object[]{status, file.getAbsolutePath()});
    }
}
