/*
 * Persists trophy snapshots in the SQLite trophies table and reads them back, passing every
 * database job to SQLiteDatabase.execute and returning its CompletableFuture. Writes go through
 * one upsert statement keyed on id. bind fills its eighteen placeholders from a snapshot, and map
 * rebuilds a snapshot from a row by column name, so the column list in UPSERT, bind and map must
 * be kept in step. Armor items are stored as text through ItemSerialization: encoded on write and
 * decoded on read.
 */
package me.brireza.ecotrophies.database;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.brireza.ecotrophies.model.TrophyLocation;
import me.brireza.ecotrophies.model.TrophySnapshot;
import me.brireza.ecotrophies.util.ItemSerialization;

public final class TrophyDao {
    /**
     * On an id conflict, every column except id and created_at is overwritten with the new values,
     * so a row keeps the created_at from its first insert while updated_at changes on each save.
     */
    private static final String UPSERT = """
            INSERT INTO trophies (
                id, owner, type, world, x, y, z, yaw, pitch, entity_id, level,
                currency, custom_name, production_rate, stored_income, armor_data,
                created_at, updated_at
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET
                owner=excluded.owner, type=excluded.type, world=excluded.world,
                x=excluded.x, y=excluded.y, z=excluded.z, yaw=excluded.yaw,
                pitch=excluded.pitch, entity_id=excluded.entity_id,
                level=excluded.level, currency=excluded.currency,
                custom_name=excluded.custom_name,
                production_rate=excluded.production_rate,
                stored_income=excluded.stored_income, armor_data=excluded.armor_data,
                updated_at=excluded.updated_at
            """;

    private final SQLiteDatabase database;

    public TrophyDao(SQLiteDatabase database) { this.database = database; }

    /**
     * Loads every row. A row whose UUID text fails to parse (IllegalArgumentException) or whose
     * armor data fails to decode (IOException) is logged and left out, while an SQLException
     * aborts the whole load as a DatabaseException.
     */
    public CompletableFuture<List<TrophySnapshot>> findAll() {
        return database.execute(connection -> {
            List<TrophySnapshot> result = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM trophies");
                 ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    try { result.add(map(rows)); }
                    catch (IOException | IllegalArgumentException exception) {
                        database.warn("Skipped corrupt trophy row: " + exception.getMessage());
                    }
                }
                return result;
            } catch (SQLException exception) { throw new DatabaseException("Could not load trophies", exception); }
        });
    }

    /**
     * Saves a single snapshot through the same transactional batch path as upsertAll.
     */
    public CompletableFuture<Void> upsert(TrophySnapshot trophy) { return upsertAll(List.of(trophy)); }

    public CompletableFuture<Void> upsertAll(Collection<TrophySnapshot> trophies) {
        // An empty collection completes at once without reaching the database.
        if (trophies.isEmpty()) return CompletableFuture.completedFuture(null);
        return database.execute(connection -> {
            try {
                // The connection's auto-commit mode is remembered so the finally block can restore
                // it after the batch has run as one transaction.
                boolean autoCommit = connection.getAutoCommit();
                connection.setAutoCommit(false);
                try (PreparedStatement statement = connection.prepareStatement(UPSERT)) {
                    // One timestamp is taken per batch, so every row saved together gets the same
                    // updated_at.
                    long now = System.currentTimeMillis();
                    for (TrophySnapshot trophy : trophies) {
                        bind(statement, trophy, now);
                        statement.addBatch();
                    }
                    statement.executeBatch();
                    connection.commit();
                } catch (SQLException | IOException exception) {
                    // On any failure the whole batch is rolled back, so either all snapshots are
                    // saved or none. The exception is rethrown and then wrapped below as a
                    // DatabaseException.
                    connection.rollback();
                    throw exception;
                } finally {
                    connection.setAutoCommit(autoCommit);
                }
                return null;
            } catch (SQLException | IOException exception) {
                throw new DatabaseException("Could not save trophy batch", exception);
            }
        });
    }

    public CompletableFuture<Void> delete(UUID id) {
        return database.execute(connection -> {
            // Deleting an id that has no row changes nothing and still completes normally.
            try (PreparedStatement statement = connection.prepareStatement("DELETE FROM trophies WHERE id=?")) {
                statement.setString(1, id.toString());
                statement.executeUpdate();
                return null;
            } catch (SQLException exception) { throw new DatabaseException("Could not delete trophy " + id, exception); }
        });
    }

    /**
     * Parameter positions 1 to 18 follow the column order in UPSERT. A null entityId is stored as
     * SQL NULL, createdAt comes from the snapshot, and updated_at takes the batch's shared now.
     */
    private void bind(PreparedStatement statement, TrophySnapshot trophy, long now) throws SQLException, IOException {
        TrophyLocation location = trophy.location();
        statement.setString(1, trophy.id().toString());
        statement.setString(2, trophy.owner().toString());
        statement.setString(3, trophy.type());
        statement.setString(4, location.world());
        statement.setDouble(5, location.x());
        statement.setDouble(6, location.y());
        statement.setDouble(7, location.z());
        statement.setFloat(8, location.yaw());
        statement.setFloat(9, location.pitch());
        statement.setString(10, trophy.entityId() == null ? null : trophy.entityId().toString());
        statement.setInt(11, trophy.level());
        statement.setString(12, trophy.currency());
        statement.setString(13, trophy.customName());
        statement.setDouble(14, trophy.productionRate());
        statement.setDouble(15, trophy.storedIncome());
        statement.setString(16, ItemSerialization.encode(trophy.armor()));
        statement.setLong(17, trophy.createdAt());
        statement.setLong(18, now);
    }

    private TrophySnapshot map(ResultSet row) throws SQLException, IOException {
        // entity_id may be NULL, which maps back to a null entity UUID. The id and owner columns
        // are parsed directly, so malformed text throws an IllegalArgumentException that findAll
        // catches.
        String entity = row.getString("entity_id");
        return new TrophySnapshot(
            UUID.fromString(row.getString("id")), UUID.fromString(row.getString("owner")), row.getString("type"),
            new TrophyLocation(row.getString("world"), row.getDouble("x"), row.getDouble("y"), row.getDouble("z"),
                row.getFloat("yaw"), row.getFloat("pitch")), entity == null ? null : UUID.fromString(entity),
            row.getInt("level"), row.getString("currency"), row.getString("custom_name"),
            row.getDouble("production_rate"), row.getDouble("stored_income"), ItemSerialization.decode(row.getString("armor_data")),
            row.getLong("created_at"));
    }
}
