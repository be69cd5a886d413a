/* Stand-in for the server's severity table: the event severities by name. */
package com.me.opmanager.extranet.utils.server;

import java.util.Map;

public class SeverityInfo {

    private static final Map<String, Integer> SEVERITIES = Map.of(
            "Critical", 1, "Major", 2, "Minor", 3, "Warning", 4, "Clear", 5, "Info", 6);

    public int getValue(String severityName) {
        Integer value = SEVERITIES.get(severityName);
        if (value == null) {
            throw new IllegalArgumentException("Unknown severity " + severityName);
        }
        return value;
    }
}
