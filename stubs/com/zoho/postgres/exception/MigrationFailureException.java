/* Replacement for the PostgreSQL migration framework's checked failure of a migration step. */
package com.zoho.postgres.exception;

public class MigrationFailureException extends Exception {

    public MigrationFailureException(String message) {
        super(message);
    }

    public MigrationFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
