/* Replacement for the PostgreSQL migration framework's dump sections (pg_dump --section). */
package com.zoho.postgres.migrate;

public enum Section {
    PRE_DATA, DATA, POST_DATA
}
