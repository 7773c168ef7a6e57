/*
 * Drives trophy production and hologram refresh from one Bukkit timer that runs every tick on the
 * main server thread. Nothing happens until the service reports it is loaded. Every
 * productionIntervalSeconds × 20 ticks, produce recalculates each eligible trophy's rate and fires
 * a TrophyGenerateEvent. It then accrues the event's amount up to the trophy's capacity and marks
 * changed trophies dirty. Every saveEveryCycles production cycles the dirty trophies are saved as
 * one saveAll batch, with at most one batch in flight. Hologram updates are spread over ticks in
 * batches of 200, walking a snapshot of all trophies with a wrapping cursor.
 */
package me.brireza.ecotrophies.scheduler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import me.brireza.ecotrophies.config.ConfigService;
import me.brireza.ecotrophies.events.TrophyGenerateEvent;
import me.brireza.ecotrophies.model.ChunkKey;
import me.brireza.ecotrophies.model.Trophy;
import me.brireza.ecotrophies.repository.TrophyRepository;
import me.brireza.ecotrophies.service.HologramService;
import me.brireza.ecotrophies.service.TrophyService;
import me.brireza.ecotrophies.util.ProductionRates;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class TrophyScheduler {
    private static final int HOLOGRAM_BATCH_SIZE = 200;

    private final JavaPlugin plugin;
    private final ConfigService config;
    private final TrophyRepository repository;
    private final TrophyService service;
    private final HologramService holograms;
    private BukkitTask task;
    /**
     * Counts every tick since the scheduler was created, including ticks before the service is
     * loaded.
     */
    private long ticks;
    private int productionCycles;
    private int hologramCursor;
    private List<Trophy> hologramSnapshot = List.of();
    /**
     * Trophies still to visit in the current hologram pass. Zero means no pass is running.
     */
    private int hologramsRemaining;
    private long nextHologramRefresh;
    /**
     * The plain HashSet and boolean are only touched from tick and from the runTask callback, both
     * on the main thread.
     */
    private final Set<UUID> dirtyTrophies = new HashSet<>();
    private boolean saveInFlight;

    public TrophyScheduler(JavaPlugin plugin, ConfigService config, TrophyRepository repository, TrophyService service, HologramService holograms) {
        this.plugin = plugin;
        this.config = config;
        this.repository = repository;
        this.service = service;
        this.holograms = holograms;
    }

    public void start() {
        // Stopping first means a repeated start never leaves two timers running.
        stop();
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void tick() {
        ticks++;
        if (!service.loaded()) return;
        long intervalTicks = config.settings().productionIntervalSeconds() * 20L;
        // For example, a 60-second interval gives 1200, so production runs on ticks 1200, 2400 and
        // so on.
        if (ticks % intervalTicks == 0L) produce();
        boolean hologramWork = config.settings().holograms()
                && (hologramsRemaining > 0 || ticks >= nextHologramRefresh);
        if (hologramWork) refreshHolograms();
    }

    private void produce() {
        Map<ChunkKey, Boolean> loadedChunks = new HashMap<>();
        for (Trophy trophy : repository.all()) {
            if (service.isBeingPickedUp(trophy) || !service.supportsCurrency(trophy.currency())) continue;
            // loadedChunks caches the result per cycle, so each chunk is checked once however many
            // trophies it holds.
            if (config.settings().requireLoadedChunk() && !loadedChunks.computeIfAbsent(trophy.location().chunkKey(), this::isChunkLoaded)) continue;
            double previousRate = trophy.productionRate();
            double previousStored = trophy.storedIncome();
            double perMinute = service.calculate(trophy);
            double cycleAmount = ProductionRates.forCycle(perMinute, config.settings().productionIntervalSeconds());
            trophy.productionRate(perMinute);
            // The event's amount, not cycleAmount, is what accrues, so listeners can change it.
            // The new rate is kept even if the event is cancelled.
            TrophyGenerateEvent event = new TrophyGenerateEvent(trophy, cycleAmount);
            Bukkit.getPluginManager().callEvent(event);
            if (!event.isCancelled() && event.getAmount() > 0.0D) {
                trophy.accrue(event.getAmount(), service.capacity(trophy));
            }
            // Only real changes are queued. A trophy already at capacity whose rate is unchanged,
            // such as stored 100 with capacity 100, is not saved again.
            if (Double.compare(previousRate, trophy.productionRate()) != 0
                    || Double.compare(previousStored, trophy.storedIncome()) != 0) {
                dirtyTrophies.add(trophy.id());
            }
        }
        productionCycles++;
        // With saveEveryCycles set to 5, a flush happens on cycles 5, 10, 15 and so on.
        if (productionCycles % config.settings().saveEveryCycles() == 0) flushDirty();
    }

    private boolean isChunkLoaded(ChunkKey key) {
        World world = Bukkit.getWorld(key.world());
        return world != null && world.isChunkLoaded(key.x(), key.z());
    }

    private void refreshHolograms() {
        // The snapshot is rebuilt when empty or every 100 ticks, so added or removed trophies show
        // up within 100 ticks. The cursor resets if it now points past the end.
        if (hologramSnapshot.isEmpty() || ticks % 100L == 0L) {
            hologramSnapshot = List.copyOf(repository.all());
            if (hologramCursor >= hologramSnapshot.size()) hologramCursor = 0;
        }
        if (hologramSnapshot.isEmpty()) return;

        // A new pass starts only after the previous one has finished and is due. The next due tick
        // counts from the start of this pass.
        if (config.settings().holograms() && hologramsRemaining == 0 && ticks >= nextHologramRefresh) {
            hologramsRemaining = hologramSnapshot.size();
            nextHologramRefresh = ticks + config.settings().hologramUpdateTicks();
        }

        // For example, 450 trophies are handled as 200, 200 and 50 over three ticks.
        int processed = Math.min(HOLOGRAM_BATCH_SIZE, hologramsRemaining);
        for (int offset = 0; offset < processed; offset++) {
            // The modulo wraps around, so a pass that starts mid-list continues from the front.
            int index = (hologramCursor + offset) % hologramSnapshot.size();
            Trophy trophy = hologramSnapshot.get(index);
            hologramsRemaining--;
            // A trophy with no entity is reconciled instead of updated.
            service.entity(trophy).ifPresentOrElse(stand -> holograms.createOrUpdate(trophy, stand), () -> service.reconcile(trophy));
        }
        hologramCursor = (hologramCursor + processed) % hologramSnapshot.size();
    }

    private void flushDirty() {
        // While a save is running, new dirty marks wait for the next flush.
        if (saveInFlight || dirtyTrophies.isEmpty()) return;
        List<Trophy> batch = dirtyTrophies.stream()
                .map(repository::find)
                .flatMap(Optional::stream)
                .toList();
        // Only ids that resolved to a trophy are cleared from the dirty set.
        dirtyTrophies.removeAll(batch.stream().map(Trophy::id).toList());
        if (batch.isEmpty()) return;

        saveInFlight = true;
        // The completion is moved back to the main thread with runTask, so the shared state is
        // only changed there.
        repository.saveAll(batch).whenComplete((ignored, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
            saveInFlight = false;
            if (error != null) {
                // On failure the batch's ids are marked dirty again and retried at the next flush.
                for (Trophy trophy : batch) dirtyTrophies.add(trophy.id());
                plugin.getLogger().severe("Could not persist production batch: " + error.getMessage());
                return;
            }
            // After a success, anything marked dirty while the batch was in flight is flushed
            // straight away.
            flushDirty();
        }));
    }
}
