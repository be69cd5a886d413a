/* Stand-in for the server's database name lookup: the DBName of
   <server.dir>/conf/Persistence/persistence-configurations.xml ("POSTGRESQL" for postgres). */
package com.adventnet.nms.util;

import com.adventnet.persistence.ConfigurationParser;
import java.nio.file.Paths;
import java.util.Locale;

public class PureServerUtils {

    public static String getDatabaseName() {
        String path = Paths.get(System.getProperty("server.dir"), "conf", "Persistence", "persistence-configurations.xml").toString();
        String dbName;
        try {
            dbName = new ConfigurationParser(path).getConfigurationValue("DBName");
        } catch (Exception e) {
            throw new IllegalStateException("Could not read " + path, e);
        }
        if (dbName == null) {
            throw new IllegalStateException("DBName is not configured in " + path);
        }
        return dbName.equalsIgnoreCase("postgres") ? "POSTGRESQL" : dbName.toUpperCase(Locale.ROOT);
    }
}
