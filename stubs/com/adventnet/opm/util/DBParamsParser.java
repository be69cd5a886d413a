/* Replacement for the server's database parameters parser: reads a database_params.conf file. */
package com.adventnet.opm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DBParamsParser {

    private final Properties props = new Properties();

    private DBParamsParser(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
    }

    public static DBParamsParser getInstance(File file) throws IOException {
        return new DBParamsParser(file);
    }

    public String getPassword() {
        return props.getProperty("password", "");
    }
}
