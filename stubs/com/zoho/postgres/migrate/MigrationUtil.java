/* Replacement for the PostgreSQL migration framework's utilities. */
package com.zoho.postgres.migrate;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MigrationUtil {

    public static boolean isCurrentUserLinuxRootUser() {
        return !System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("windows")
                && "root".equals(System.getProperty("user.name"));
    }

    /* The base tables of schema public, by their catalog names. */
    public static List<String> getTables(Connection conn) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_schema = 'public'"
                     + " AND table_type = 'BASE TABLE' ORDER BY table_name")) {
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        return tables;
    }
}
