/*
 * Stores and reads claim-log rows through the shared SQLite worker. Each method hands a lambda to
 * SQLiteDatabase.execute, so the SQL runs on that worker and the result arrives as a future. The
 * future fails with DatabaseException when an SQL error occurs. UUIDs are written and read as
 * text.
 */
package me.brireza.ecotrophies.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.brireza.ecotrophies.model.ClaimLog;

public final class ClaimLogDao {
    private final SQLiteDatabase database;

    public ClaimLogDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Completes with null once the row is written; a repeated id violates the primary key and
     * fails the future.
     */
    public CompletableFuture<Void> insert(ClaimLog log) {
        return database.execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO claim_logs (id, trophy_id, player_id, amount, currency, claimed_at)
                VALUES (?, ?, ?, ?, ?, ?)
                """)) {
                statement.setString(1, log.id().toString());
                statement.setString(2, log.trophyId().toString());
                statement.setString(3, log.playerId().toString());
                statement.setDouble(4, log.amount());
                statement.setString(5, log.currency());
                statement.setLong(6, log.claimedAt());
                statement.executeUpdate();
                return null;
            } catch (SQLException exception) {
                throw new DatabaseException("Could not save claim log " + log.id(), exception);
            }
        });
    }

    public CompletableFuture<List<ClaimLog>> findRecent(UUID trophyId, int limit) {
        return database.execute(connection -> {
            List<ClaimLog> result = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement("""
                SELECT id, trophy_id, player_id, amount, currency, claimed_at
                FROM claim_logs
                WHERE trophy_id=?
                ORDER BY claimed_at DESC
                LIMIT ?
                """)) {
                statement.setString(1, trophyId.toString());
                // The limit is clamped to at least one, so a limit of 0 or -5 still returns the
                // single newest row.
                statement.setInt(2, Math.max(1, limit));
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        // A row whose id fields do not parse as UUIDs is logged and skipped
                        // instead of failing the whole query.
                        try {
                            result.add(new ClaimLog(UUID.fromString(rows.getString("id")),
                                UUID.fromString(rows.getString("trophy_id")),
                                UUID.fromString(rows.getString("player_id")),
                                rows.getDouble("amount"),
                                rows.getString("currency"),
                                rows.getLong("claimed_at")));
                        } catch (IllegalArgumentException exception) {
                            database.warn("Skipped corrupt claim-log row: "
                                + exception.getMessage());
                        }
                    }
                }
                // Rows are newest first because of the ORDER BY; the copy cannot be modified.
                return List.copyOf(result);
            } catch (SQLException exception) {
                throw new DatabaseException("Could not load claim logs for " + trophyId,
                    exception);
            }
        });
    }
}
