/*
 * Tracks each player's extra trophy slots in an in-memory map that mirrors storage through
 * PlayerSlotDao. Every mutation reports LOADING until finishLoading has supplied the stored
 * values. A mutation validates its input, updates the cache at once, writes asynchronously, and
 * then, back on the main server thread, keeps the new value or restores the old one.
 * pendingPlayers and resetAllInProgress keep writes from overlapping: a player with a write in
 * flight, or any player while a global reset runs, gets BUSY rather than being queued. Results
 * arrive as Mutation futures whose previous and current counts let callers report the change.
 */
package me.brireza.ecotrophies.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.brireza.ecotrophies.config.ConfigService;
import me.brireza.ecotrophies.database.PlayerSlotDao;
import me.brireza.ecotrophies.model.TrophySlotAllocation;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlayerSlotService {

    public enum Status {
        SUCCESS,
        LOADING,
        BUSY,
        CAP_EXCEEDED,
        INVALID_AMOUNT,
        STORAGE_FAILURE
    }

    /**
     * playerId is null for resetAll results, and affectedPlayers is non-zero only for a successful
     * resetAll.
     */
    public record Mutation(
            Status status,
            UUID playerId,
            int previousExtraSlots,
            int currentExtraSlots,
            int affectedPlayers
    ) {
    }

    private final JavaPlugin plugin;
    private final ConfigService config;
    private final PlayerSlotDao dao;
    /**
     * A player with no entry has zero extra slots; setCached removes entries instead of storing
     * zero.
     */
    private final Map<UUID, Integer> extraSlots = new HashMap<>();
    /**
     * A player is in here from the start of persist until its storage write has completed.
     */
    private final Set<UUID> pendingPlayers = new HashSet<>();
    private boolean resetAllInProgress;
    private boolean loaded;

    public PlayerSlotService(
            JavaPlugin plugin,
            ConfigService config,
            PlayerSlotDao dao
    ) {
        this.plugin = plugin;
        this.config = config;
        this.dao = dao;
    }

    /**
     * Replaces the whole cache, with negative stored amounts clamped to 0; until this runs, loaded
     * stays false.
     */
    public void finishLoading(Map<UUID, Integer> loadedSlots) {
        extraSlots.clear();
        loadedSlots.forEach((playerId, amount) ->
                extraSlots.put(playerId, Math.max(0, amount)));
        loaded = true;
    }

    public boolean loaded() {
        return loaded;
    }

    /**
     * Base and maximum slots are read from the current settings on each call, so a settings change
     * takes effect at once.
     */
    public TrophySlotAllocation allocation(UUID playerId, int usedSlots) {
        return new TrophySlotAllocation(
                config.settings().baseSlotsPerPlayer(),
                config.settings().maximumExtraSlotsPerPlayer(),
                extraSlots.getOrDefault(playerId, 0),
                usedSlots
        );
    }

    /**
     * Also false while the player's write is pending or a global reset runs, matching the cases
     * where persist would answer BUSY.
     */
    public boolean canReceiveExtraSlot(UUID playerId, int usedSlots) {
        return loaded
                && !resetAllInProgress
                && !pendingPlayers.contains(playerId)
                && allocation(playerId, usedSlots).canReceiveExtraSlot();
    }

    public CompletableFuture<Mutation> add(UUID playerId, int amount) {
        if (!loaded) {
            return completed(Status.LOADING, playerId, 0, 0, 0);
        }
        if (amount <= 0) {
            return completed(Status.INVALID_AMOUNT, playerId, 0, 0, 0);
        }
        TrophySlotAllocation current = allocation(playerId, 0);
        // E.g. maximum 5, current 3, adding 3: 3 > 2, so CAP_EXCEEDED with both counts left at 3.
        if (amount > current.maximumExtraSlots() - current.extraSlots()) {
            return completed(
                    Status.CAP_EXCEEDED,
                    playerId,
                    current.extraSlots(),
                    current.extraSlots(),
                    0
            );
        }
        return persist(playerId, current.extraSlots() + amount);
    }

    public CompletableFuture<Mutation> remove(UUID playerId, int amount) {
        if (!loaded) {
            return completed(Status.LOADING, playerId, 0, 0, 0);
        }
        if (amount <= 0) {
            return completed(Status.INVALID_AMOUNT, playerId, 0, 0, 0);
        }
        TrophySlotAllocation current = allocation(playerId, 0);
        // Over-removal floors at zero rather than failing, e.g. 2 extra minus 5 gives 0.
        return persist(playerId, Math.max(0, current.extraSlots() - amount));
    }

    public CompletableFuture<Mutation> set(UUID playerId, int amount) {
        if (!loaded) {
            return completed(Status.LOADING, playerId, 0, 0, 0);
        }
        if (amount < 0) {
            return completed(Status.INVALID_AMOUNT, playerId, 0, 0, 0);
        }
        if (amount > config.settings().maximumExtraSlotsPerPlayer()) {
            TrophySlotAllocation current = allocation(playerId, 0);
            return completed(
                    Status.CAP_EXCEEDED,
                    playerId,
                    current.extraSlots(),
                    current.extraSlots(),
                    0
            );
        }
        return persist(playerId, amount);
    }

    public CompletableFuture<Mutation> reset(UUID playerId) {
        if (!loaded) {
            return completed(Status.LOADING, playerId, 0, 0, 0);
        }
        return persist(playerId, 0);
    }

    public CompletableFuture<Mutation> resetAll() {
        if (!loaded) {
            return completed(Status.LOADING, null, 0, 0, 0);
        }
        // Refused while any single-player write is pending, since clearing the cache would race
        // with its completion.
        if (resetAllInProgress || !pendingPlayers.isEmpty()) {
            return completed(Status.BUSY, null, 0, 0, 0);
        }

        resetAllInProgress = true;
        CompletableFuture<Mutation> result = new CompletableFuture<>();
        // runSync moves the completion onto the main thread, so the cache and flags are only
        // touched there.
        dao.resetAll().whenComplete((affected, error) -> runSync(() -> {
            resetAllInProgress = false;
            if (error != null) {
                plugin.getLogger().severe(
                        "Could not reset all trophy slots: " + rootMessage(error));
                result.complete(new Mutation(
                        Status.STORAGE_FAILURE,
                        null,
                        0,
                        0,
                        0
                ));
                return;
            }
            // The cache is cleared only after storage succeeds; on failure it stays as it was.
            extraSlots.clear();
            result.complete(new Mutation(
                    Status.SUCCESS,
                    null,
                    0,
                    0,
                    Math.max(0, affected)
            ));
        }));
        return result;
    }

    /**
     * Shared by add, remove, set and reset; it clamps the request, updates the cache first, and
     * undoes that change if the storage write fails.
     */
    private CompletableFuture<Mutation> persist(UUID playerId, int requestedAmount) {
        if (!loaded) {
            return completed(Status.LOADING, playerId, 0, 0, 0);
        }
        // Short-circuit order matters: during a global reset the player is never added, and
        // otherwise Set.add both tests for and claims the player's pending slot.
        if (resetAllInProgress || !pendingPlayers.add(playerId)) {
            TrophySlotAllocation current = allocation(playerId, 0);
            return completed(
                    Status.BUSY,
                    playerId,
                    current.extraSlots(),
                    current.extraSlots(),
                    0
            );
        }

        TrophySlotAllocation current = allocation(playerId, 0);
        int previous = current.extraSlots();
        // Clamped into 0..maximum, e.g. with 7 stored and the maximum lowered to 5, remove(1) asks
        // for 6 and writes 5.
        int amount = Math.min(
                config.settings().maximumExtraSlotsPerPlayer(),
                Math.max(0, requestedAmount)
        );
        // No storage write when nothing changes, so the pending claim is released at once.
        if (previous == amount) {
            pendingPlayers.remove(playerId);
            return completed(Status.SUCCESS, playerId, previous, amount, 0);
        }

        // Set before the write so reads during the write already see the new amount.
        setCached(playerId, amount);
        CompletableFuture<Mutation> result = new CompletableFuture<>();
        dao.set(playerId, amount).whenComplete((ignored, error) -> runSync(() -> {
            // Released before the future completes, so code reacting to the result can start
            // another mutation for this player.
            pendingPlayers.remove(playerId);
            if (error != null) {
                // Rolls the cache back to the value seen before the optimistic update.
                setCached(playerId, previous);
                plugin.getLogger().severe(
                        "Could not update trophy slots for "
                                + playerId
                                + ": "
                                + rootMessage(error)
                );
                result.complete(new Mutation(
                        Status.STORAGE_FAILURE,
                        playerId,
                        previous,
                        previous,
                        0
                ));
                return;
            }
            result.complete(new Mutation(
                    Status.SUCCESS,
                    playerId,
                    previous,
                    amount,
                    0
            ));
        }));
        return result;
    }

    private void setCached(UUID playerId, int amount) {
        if (amount <= 0) {
            extraSlots.remove(playerId);
        } else {
            extraSlots.put(playerId, amount);
        }
    }

    private CompletableFuture<Mutation> completed(
            Status status,
            UUID playerId,
            int previous,
            int current,
            int affected
    ) {
        return CompletableFuture.completedFuture(new Mutation(
                status,
                playerId,
                previous,
                current,
                affected
        ));
    }

    /**
     * Runs inline on the main thread; otherwise schedules the task for a later tick, so a future
     * completed that way finishes asynchronously.
     */
    private void runSync(Runnable task) {
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /**
     * Reports the deepest cause's message, or its class name when that message is null.
     */
    private String rootMessage(Throwable throwable) {
        Throwable cursor = throwable;
        while (cursor.getCause() != null) {
            cursor = cursor.getCause();
        }
        return cursor.getMessage() == null
                ? cursor.getClass().getSimpleName()
                : cursor.getMessage();
    }

}
