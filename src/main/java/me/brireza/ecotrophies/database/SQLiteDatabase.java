/*
 * Owns the plugin's single SQLite connection and a one-thread executor that runs every database
 * operation. execute queues a function of the connection and returns its future. Because there is
 * one worker, operations run one at a time in submission order, and no two of them use the
 * connection at once. DAO statements need the tables that initialize creates, so initialize must
 * be queued before them. close drains the queue and then closes the connection.
 */
package me.brireza.ecotrophies.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.bukkit.plugin.java.JavaPlugin;
import org.sqlite.JDBC;

public final class SQLiteDatabase implements AutoCloseable {
    /**
     * Limit on waiting operations; past it, execute returns a failed future instead of letting the
     * queue grow.
     */
    private static final int MAX_QUEUED_OPERATIONS = 1024;

    private final JavaPlugin plugin;
    private final ExecutorService worker;
    private final String jdbcUrl;
    /**
     * Opened lazily on the worker thread and reopened if found closed; volatile so that close,
     * called from another thread, sees the latest instance.
     */
    private volatile Connection connection;

    public SQLiteDatabase(JavaPlugin plugin) {
        this.plugin = plugin;
        // Core and maximum sizes of 1 give a single worker, and the daemon flag keeps it from
        // blocking JVM exit. AbortPolicy throws RejectedExecutionException when the bounded queue
        // is full or the executor has been shut down.
        this.worker = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(MAX_QUEUED_OPERATIONS),
            runnable -> Thread.ofPlatform()
                .name("EcoTrophies-SQLite")
                .daemon(true)
                .unstarted(runnable),
            new ThreadPoolExecutor.AbortPolicy());
        File databaseFile = new File(plugin.getDataFolder(), "trophies.db");
        // The absolute path keeps the URL independent of the server's working directory.
        this.jdbcUrl = "jdbc:sqlite:" + databaseFile.getAbsolutePath();
    }

    public CompletableFuture<Void> initialize() {
        return execute(connection -> {
            try (Statement statement = connection.createStatement()) {
                // WAL lets readers proceed while a write is in progress; NORMAL sync in that mode
                // means fewer disk flushes at some risk to the latest commits on power loss.
                statement.execute("PRAGMA journal_mode=WAL");
                statement.execute("PRAGMA synchronous=NORMAL");
                statement.execute("PRAGMA foreign_keys=ON");
                // Waits up to 5000 ms for a lock held by another connection before failing with a
                // busy error.
                statement.execute("PRAGMA busy_timeout=5000");
                statement.execute("""
                CREATE TABLE IF NOT EXISTS trophies (
                    id TEXT PRIMARY KEY,
                    owner TEXT NOT NULL,
                    type TEXT NOT NULL,
                    world TEXT NOT NULL,
                    x REAL NOT NULL,
                    y REAL NOT NULL,
                    z REAL NOT NULL,
                    yaw REAL NOT NULL,
                    pitch REAL NOT NULL,
                    entity_id TEXT,
                    level INTEGER NOT NULL,
                    currency TEXT NOT NULL,
                    custom_name TEXT NOT NULL,
                    production_rate REAL NOT NULL,
                    stored_income REAL NOT NULL,
                    armor_data TEXT NOT NULL,
                    created_at INTEGER NOT NULL,
                    updated_at INTEGER NOT NULL
                )
                """);
                statement.execute(
                    "CREATE INDEX IF NOT EXISTS idx_trophies_owner ON trophies(owner)");
                statement.execute(
                    "CREATE INDEX IF NOT EXISTS idx_trophies_chunk ON trophies(world, x, z)");
                // ON DELETE CASCADE removes a trophy's claim logs when its trophy row is deleted.
                statement.execute("""
                CREATE TABLE IF NOT EXISTS claim_logs (
                    id TEXT PRIMARY KEY,
                    trophy_id TEXT NOT NULL,
                    player_id TEXT NOT NULL,
                    amount REAL NOT NULL,
                    currency TEXT NOT NULL,
                    claimed_at INTEGER NOT NULL,
                    FOREIGN KEY(trophy_id) REFERENCES trophies(id) ON DELETE CASCADE
                )
                """);
                // Matches the trophy filter and newest-first order used by ClaimLogDao.findRecent.
                statement.execute("""
                CREATE INDEX IF NOT EXISTS idx_claim_logs_trophy_time
                ON claim_logs(trophy_id, claimed_at DESC)
                """);
                // One row per player; the primary key is the conflict target for the upsert in
                // PlayerSlotDao.
                statement.execute("""
                CREATE TABLE IF NOT EXISTS player_trophy_slots (
                    player_id TEXT PRIMARY KEY,
                    extra_slots INTEGER NOT NULL,
                    updated_at INTEGER NOT NULL
                )
                """);
                return null;
            } catch (SQLException exception) {
                throw new DatabaseException("Could not initialize SQLite schema", exception);
            }
        });
    }

    /**
     * An exception thrown by action completes the future exceptionally, and the worker thread
     * stays available for later tasks.
     */
    public <T> CompletableFuture<T> execute(Function<Connection, T> action) {
        try {
            return CompletableFuture.supplyAsync(
                () -> action.apply(openConnection()), worker);
        } catch (RejectedExecutionException exception) {
            // Reached when the executor rejects the task synchronously: the queue already holds
            // 1024 waiting tasks, or close has begun.
            return CompletableFuture.failedFuture(new DatabaseException(
                "SQLite queue is full; rejecting operation to protect server memory",
                exception));
        }
    }

    /**
     * Package-private so the DAOs can log skipped rows through the plugin logger.
     */
    void warn(String message) {
        plugin.getLogger().warning(message);
    }

    private Connection openConnection() {
        try {
            if (connection == null || connection.isClosed()) {
                // Loads the SQLite driver class so it is registered with DriverManager before the
                // first connection is made.
                Class.forName(JDBC.class.getName());
                connection = DriverManager.getConnection(jdbcUrl);
            }
            return connection;
        } catch (SQLException | ClassNotFoundException exception) {
            throw new DatabaseException("Could not open " + jdbcUrl, exception);
        }
    }

    @Override
    public void close() {
        // shutdown refuses new work but lets queued saves finish; after 10 seconds, shutdownNow
        // interrupts the running task and drops the rest.
        worker.shutdown();
        try {
            if (!worker.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Timed out waiting for queued trophy saves.");
                worker.shutdownNow();
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag for the caller, then abandons the queue.
            Thread.currentThread().interrupt();
            worker.shutdownNow();
        }
        // Runs only after the worker has stopped or the wait has ended.
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException exception) {
                plugin.getLogger().warning("Could not close SQLite: " + exception.getMessage());
            }
        }
    }
}
