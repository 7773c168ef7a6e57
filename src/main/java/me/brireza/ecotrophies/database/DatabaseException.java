/*
 * Unchecked wrapper that lets SQL failures leave the lambdas passed to the SQLite worker.
 */
package me.brireza.ecotrophies.database;

public final class DatabaseException extends RuntimeException {
    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
