/*
 * Saves each player's extra trophy slot count in one table, with one row per player, on the SQLite
 * worker. findAll loads every row into an unmodifiable map, set writes or removes one player's
 * row, and resetAll deletes them all. A player with zero extra slots has no row, so a missing key
 * stands for zero.
 */
package me.brireza.ecotrophies.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class PlayerSlotDao {
    private final SQLiteDatabase database;

    public PlayerSlotDao(SQLiteDatabase database) {
        this.database = database;
    }

    public CompletableFuture<Map<UUID, Integer>> findAll() {
        return database.execute(connection -> {
            Map<UUID, Integer> result = new HashMap<>();
            try (PreparedStatement statement = connection.prepareStatement(
                "SELECT player_id, extra_slots FROM player_trophy_slots");
                 ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    try {
                        UUID playerId = UUID.fromString(rows.getString("player_id"));
                        // Negative stored values are clamped to 0, so -3 loads as 0; a row with an
                        // unparsable player id is logged and skipped.
                        result.put(playerId, Math.max(0, rows.getInt("extra_slots")));
                    } catch (IllegalArgumentException exception) {
                        database.warn("Skipped corrupt player-slot row: "
                            + exception.getMessage());
                    }
                }
                return Map.copyOf(result);
            } catch (SQLException exception) {
                throw new DatabaseException("Could not load player trophy slots", exception);
            }
        });
    }

    public CompletableFuture<Void> set(UUID playerId, int extraSlots) {
        // Zero or negative counts delete the row instead of storing it, so set(id, 0) and set(id,
        // -1) both remove the player's entry.
        if (extraSlots <= 0) return delete(playerId);
        return database.execute(connection -> {
            // Upsert: the first save inserts a row, and later saves overwrite extra_slots and
            // updated_at on the player_id key.
            try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO player_trophy_slots (player_id, extra_slots, updated_at)
                VALUES (?, ?, ?)
                ON CONFLICT(player_id) DO UPDATE SET
                    extra_slots=excluded.extra_slots,
                    updated_at=excluded.updated_at
                """)) {
                statement.setString(1, playerId.toString());
                statement.setInt(2, extraSlots);
                // Wall-clock milliseconds at the moment the statement runs on the worker, not when
                // set was called.
                statement.setLong(3, System.currentTimeMillis());
                statement.executeUpdate();
                return null;
            } catch (SQLException exception) {
                throw new DatabaseException("Could not save trophy slots for " + playerId,
                    exception);
            }
        });
    }

    public CompletableFuture<Integer> resetAll() {
        return database.execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM player_trophy_slots")) {
                // Completes with the number of deleted rows, which is how many players had a
                // stored count.
                return statement.executeUpdate();
            } catch (SQLException exception) {
                throw new DatabaseException("Could not reset all player trophy slots", exception);
            }
        });
    }

    /**
     * Removing a row that does not exist is not an error; the statement simply deletes zero rows.
     */
    private CompletableFuture<Void> delete(UUID playerId) {
        return database.execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM player_trophy_slots WHERE player_id=?")) {
                statement.setString(1, playerId.toString());
                statement.executeUpdate();
                return null;
            } catch (SQLException exception) {
                throw new DatabaseException("Could not reset trophy slots for " + playerId,
                    exception);
            }
        });
    }
}
