/* Stand-in for the server's severity table: the event severities by name, from the server home's
   conf/severity.properties. */
package com.me.opmanager.extranet.utils.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Properties;

public class SeverityInfo {

    public int getValue(String severityName) throws IOException {
        Properties severities = new Properties();
        try (FileInputStream in = new FileInputStream(Paths.get(System.getProperty("server.dir"), "conf", "severity.properties").toFile())) {
            severities.load(in);
        }
        return Integer.parseInt(severities.getProperty(severityName));
    }
}
