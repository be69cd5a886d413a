/* Replacement for the persistence framework's QueryConstants: the comparators a Criteria supports. */
package com.adventnet.ds.query;

public final class QueryConstants {

    public static final int EQUAL = 0;
    public static final int IN = 8;
    public static final int NOT_IN = 9;

    private QueryConstants() {
    }
}
