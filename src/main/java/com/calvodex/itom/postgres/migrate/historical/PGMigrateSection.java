/*
 * Names the migration sections: everything, pre-data, data and post-data.
 */
package com.calvodex.itom.postgres.migrate.historical;

public enum PGMigrateSection {
    ALL,PRE_DATA,DATA,POST_DATA;
}
