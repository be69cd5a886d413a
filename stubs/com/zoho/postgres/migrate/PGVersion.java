/* Replacement for the PostgreSQL migration framework's server version: the numeric version
   in a version string, e.g. "15.18" from "15.18 (Debian 15.18-0+deb12u1)". */
package com.zoho.postgres.migrate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PGVersion {

    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)*");

    private final String version;

    public PGVersion(String text) {
        Matcher m = NUMBER.matcher(text == null ? "" : text);
        version = m.find() ? m.group() : String.valueOf(text).trim();
    }

    public String version() {
        return version;
    }

    @Override
    public String toString() {
        return version;
    }
}
