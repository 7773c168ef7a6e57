/*
 * Manages trophies as stored records paired with armor-stand entities: placing, picking up,
 * claiming income, equipping armor, and keeping the entities in step with the repository. Each
 * change checks the player and interaction range, locks the trophy in a shared busy set, saves it
 * asynchronously, and finishes on the server thread through runSync, undoing the change if saving
 * fails. Production rates come from a ProductionCalculator that is rebuilt on config reload and
 * applied to every stored trophy. Nothing runs until finishLoading sets the loaded flag; it then
 * reconciles stands in every loaded chunk that holds a trophy.
 */
package me.brireza.ecotrophies.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import me.brireza.ecotrophies.config.ConfigService;
import me.brireza.ecotrophies.database.ClaimLogDao;
import me.brireza.ecotrophies.economy.EconomyManager;
import me.brireza.ecotrophies.events.ArmorEquipEvent;
import me.brireza.ecotrophies.events.TrophyBreakEvent;
import me.brireza.ecotrophies.events.TrophyPlaceEvent;
import me.brireza.ecotrophies.model.ChunkKey;
import me.brireza.ecotrophies.model.ClaimLog;
import me.brireza.ecotrophies.model.Trophy;
import me.brireza.ecotrophies.model.TrophyLocation;
import me.brireza.ecotrophies.model.TrophySlotAllocation;
import me.brireza.ecotrophies.model.TrophyType;
import me.brireza.ecotrophies.repository.TrophyRepository;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class TrophyService {
    private final JavaPlugin plugin;
    private final ConfigService config;
    private final TrophyRepository repository;
    private final EconomyManager economy;
    private final ClaimLogDao claimLogs;
    private final TrophyItemService items;
    private final TieredArmorService tieredArmor;
    private final HologramService holograms;
    private final PlayerSlotService playerSlots;
    private final NamespacedKey idKey;
    /**
     * Acts as a per-trophy lock: a Set.add that returns false means another pickup, claim or equip
     * is still running. Every path that adds an id also removes it, either on early exit or once
     * its save completes.
     */
    private final Set<UUID> busyTrophies = ConcurrentHashMap.newKeySet();
    /**
     * Marks trophies whose pickup is in progress; it is held for the same span as the busy lock
     * and is read by isBeingPickedUp.
     */
    private final Set<UUID> pickupTrophies = ConcurrentHashMap.newKeySet();
    private ProductionCalculator calculator;
    /**
     * Volatile because it is read on async completion threads as well as the server thread.
     */
    private volatile boolean loaded;

    public TrophyService(
            JavaPlugin plugin,
            ConfigService config,
            TrophyRepository repository,
            EconomyManager economy,
            ClaimLogDao claimLogs,
            TrophyItemService items,
            TieredArmorService tieredArmor,
            HologramService holograms,
            PlayerSlotService playerSlots
    ) {
        this.plugin = plugin;
        this.config = config;
        this.repository = repository;
        this.economy = economy;
        this.claimLogs = claimLogs;
        this.items = items;
        this.tieredArmor = tieredArmor;
        this.holograms = holograms;
        this.playerSlots = playerSlots;
        this.idKey = new NamespacedKey(plugin, "trophy_id");
        // Runs while loaded is still false, so only the calculator is built and no trophies are
        // visited.
        reloadCalculator();
    }

    public void reloadCalculator() {
        calculator = new ProductionCalculator(config.armorProduction(), config.setBonuses());
        if (loaded) {
            // Existing trophies keep their old rate until recalculated here, so a config change
            // affects income only after this loop.
            for (Trophy trophy : repository.all()) {
                config.trophyType(trophy.type()).ifPresent(type ->
                        trophy.productionRate(calculateTiered(trophy, type)));
            }
            // Persists the recalculated rates; a failure is only logged and the in-memory rates
            // stay updated.
            repository.saveAll(repository.all()).exceptionally(this::logFailure);
        }
    }

    public void finishLoading(Collection<Trophy> trophies) {
        repository.load(trophies);
        // Must be set before the reconcile step below, because reconcileChunk returns at once
        // while loaded is false.
        loaded = true;
        // Collects each loaded chunk once, keyed by ChunkKey with putIfAbsent, so a chunk holding
        // several trophies is reconciled a single time.
        Map<ChunkKey, Chunk> loadedChunks = new LinkedHashMap<>();
        for (Trophy trophy : repository.all()) {
            config.trophyType(trophy.type()).ifPresent(type -> trophy.productionRate(calculateTiered(trophy, type)));
            trophy.location().toBukkit().ifPresent(location -> {
                // An arithmetic shift by 4 divides by 16 rounding toward negative infinity,
                // turning a block coordinate into a chunk coordinate: block 37 gives chunk 2 and
                // block -1 gives chunk -1.
                int chunkX = location.getBlockX() >> 4;
                int chunkZ = location.getBlockZ() >> 4;
                if (location.getWorld().isChunkLoaded(chunkX, chunkZ)) {
                    loadedChunks.putIfAbsent(trophy.location().chunkKey(), location.getWorld().getChunkAt(chunkX, chunkZ));
                }
            });
        }
        loadedChunks.values().forEach(this::reconcileChunk);
        // Saves every trophy, which stores both the fresh rates and any entity ids changed during
        // reconciliation.
        repository.saveAll(repository.all()).exceptionally(this::logFailure);
    }

    public Optional<Trophy> place(Player player, String typeId, Location location, Map<EquipmentSlot, ItemStack> carriedArmor) {
        // Delegates with a recovery balance whose valid flag is true and whose amount is zero.
        return place(player, typeId, location, carriedArmor, new TrophyItemService.RecoveryBalance(true, "", 0.0));
    }

    public Optional<Trophy> place(
            Player player,
            String typeId,
            Location location,
            Map<EquipmentSlot, ItemStack> carriedArmor,
            TrophyItemService.RecoveryBalance recovery
    ) {
        // Refused before loading and when the owner's slot allocation is full.
        if (!loaded || !canPlace(player.getUniqueId())) return Optional.empty();
        TrophyType type = config.trophyType(typeId).orElse(null);
        if (type == null || !supportsCurrency(type.currency()) || !recovery.valid()) return Optional.empty();
        // A recovery balance that is present must use the trophy type's currency; the match
        // ignores case.
        if (recovery.present() && !type.currency().equalsIgnoreCase(recovery.currency())) return Optional.empty();
        // Two checks are needed: stored trophies on this block, and tagged stands already standing
        // in a loaded chunk, which may include strays that reconciliation has not removed yet.
        if (location.getWorld() == null || hasTrophyOnBlock(location) || hasMarkedTrophyOnBlock(location)) {
            return Optional.empty();
        }
        // Only tiered pieces in their own slot are kept, as clones, so a mismatched piece is
        // dropped rather than placed.
        Map<EquipmentSlot, ItemStack> armor = validArmor(carriedArmor);
        Trophy trophy = new Trophy(
                UUID.randomUUID(),
                player.getUniqueId(),
                type.id(),
                TrophyLocation.from(location),
                null,
                1,
                type.currency(),
                type.plainName(),
                0.0,
                recovery.amount(),
                armor,
                System.currentTimeMillis()
        );
        // The rate is set before the event fires, so listeners see the trophy's real production.
        trophy.productionRate(calculateTiered(trophy, type));
        TrophyPlaceEvent event = new TrophyPlaceEvent(player, trophy);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return Optional.empty();

        // The stand is spawned before saving; if spawning throws, nothing has been saved and no
        // trophy is returned.
        try {
            spawn(trophy);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not spawn trophy: " + exception.getMessage());
            return Optional.empty();
        }
        // If persisting fails, undo the placement and hand the trophy back as an item.
        repository.save(trophy).exceptionally(throwable -> {
            // The failure callback may run off the server thread, so removing entities and giving
            // items is scheduled back onto it.
            runSync(() -> {
                removeEntityViews(trophy);
                repository.forget(trophy);
                givePickup(player, trophy, items.create(type, armor, trophy.productionRate(), trophy.storedIncome(), trophy.currency()));
            });
            return logFailure(throwable);
        });
        // The sound plays and the trophy is returned at once, before the save has finished.
        play(player, config.settings().placeSound());
        return Optional.of(trophy);
    }

    /**
     * Returns true only when the pickup was accepted; the final result arrives later through the
     * callback, which is not called when this returns false.
     */
    public boolean pickup(Player actor, Trophy trophy, Consumer<Boolean> callback) {
        if (!canModify(actor, trophy) || !canInteract(actor, trophy)) return false;
        // Income in a supported currency must be claimed first; income in an unsupported currency
        // stays on the trophy and goes into the picked-up item.
        if (requiresClaimBeforePickup(trophy)) return false;
        if (!busyTrophies.add(trophy.id())) return false;
        pickupTrophies.add(trophy.id());
        TrophyBreakEvent event = new TrophyBreakEvent(actor, trophy);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            // Both flags are released on each early exit so the trophy does not stay locked.
            pickupTrophies.remove(trophy.id());
            busyTrophies.remove(trophy.id());
            return false;
        }
        TrophyType type = config.trophyType(trophy.type()).orElse(null);
        if (type == null) {
            pickupTrophies.remove(trophy.id());
            busyTrophies.remove(trophy.id());
            return false;
        }
        // The item is built before the delete starts, so it carries the armor, rate and income the
        // trophy had when the pickup began.
        ItemStack pickupItem = items.create(type, trophy.armor(), trophy.productionRate(), trophy.storedIncome(), trophy.currency());
        repository.delete(trophy).whenComplete((ignored, error) -> runSync(() -> {
            pickupTrophies.remove(trophy.id());
            busyTrophies.remove(trophy.id());
            // On a delete failure the stand and record stay in place and nothing is given.
            if (error != null) {
                plugin.getLogger().severe("Could not pick up trophy " + trophy.id() + ": " + error.getMessage());
                callback.accept(false);
                return;
            }
            removeEntityViews(trophy);
            holograms.remove(trophy);
            givePickup(actor, trophy, pickupItem);
            play(actor, config.settings().breakSound());
            callback.accept(true);
        }));
        return true;
    }

    /**
     * The callback runs exactly once on every path; a claim with nothing stored counts as success.
     */
    public void claim(Player player, Trophy trophy, Consumer<Boolean> callback) {
        if (!canModify(player, trophy) || !canInteract(player, trophy) || !supportsCurrency(trophy.currency())) {
            callback.accept(false);
            return;
        }
        // A claim that is already running locks out this one.
        if (!busyTrophies.add(trophy.id())) {
            callback.accept(false);
            return;
        }
        // The reserved amount is saved before paying out, and restored if the deposit fails.
        double amount = trophy.reserveClaim();
        if (amount <= 0.0) {
            busyTrophies.remove(trophy.id());
            callback.accept(true);
            return;
        }
        repository.save(trophy).whenComplete((ignored, storageError) -> runSync(() -> {
            if (storageError != null) {
                // The reservation was never stored, so restoreClaim only has to roll back the
                // in-memory trophy.
                trophy.restoreClaim(amount);
                busyTrophies.remove(trophy.id());
                plugin.getLogger().severe("Claim reservation could not be saved: " + storageError.getMessage());
                callback.accept(false);
                return;
            }
            boolean deposited;
            try {
                deposited = economy.provider().deposit(player.getUniqueId(), trophy.currency(), amount);
            } catch (RuntimeException exception) {
                plugin.getLogger().severe("Economy deposit failed: " + exception.getMessage());
                deposited = false;
            }
            if (!deposited) {
                trophy.restoreClaim(amount);
                // The restored income is saved again so the stored record matches memory, and the
                // lock is held until that save ends so no new claim can start in between.
                repository.save(trophy).whenComplete((ignoredRestore, restoreError) -> runSync(() -> {
                    busyTrophies.remove(trophy.id());
                    if (restoreError != null) logFailure(restoreError);
                    callback.accept(false);
                }));
                return;
            }
            ClaimLog log = new ClaimLog(
                    UUID.randomUUID(),
                    trophy.id(),
                    player.getUniqueId(),
                    amount,
                    trophy.currency(),
                    System.currentTimeMillis()
            );
            // A failed log write only warns; the payout has already happened and the claim still
            // succeeds.
            claimLogs.insert(log).exceptionally(error -> {
                plugin.getLogger().warning("Could not save claim log: " + error.getMessage());
                return null;
            });
            // Refreshes the hologram so it shows the reduced stored income.
            entity(trophy).ifPresent(stand -> holograms.createOrUpdate(trophy, stand));
            busyTrophies.remove(trophy.id());
            callback.accept(true);
        }));
    }

    /**
     * Returns whether the change was accepted; the callback is then called once with the save
     * result. A null or air replacement clears the slot.
     */
    public boolean equip(Player player, Trophy trophy, EquipmentSlot slot, ItemStack replacement, Consumer<Boolean> callback) {
        if (!canModify(player, trophy) || !canInteract(player, trophy)) return false;
        if (replacement != null && !replacement.getType().isAir()
                && (!tieredArmor.isTiered(replacement) || tieredArmor.slot(replacement).orElse(null) != slot)) {
            return false;
        }
        ItemStack refreshedReplacement = replacement == null ? null : tieredArmor.refresh(replacement);
        if (!busyTrophies.add(trophy.id())) return false;
        // The previous piece is kept so a failed save can roll back.
        ItemStack previous = trophy.armor(slot);
        ArmorEquipEvent event = new ArmorEquipEvent(player, trophy, slot, previous, refreshedReplacement);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            busyTrophies.remove(trophy.id());
            return false;
        }
        // Armor, rate and stand equipment are changed before saving, so players see the change at
        // once.
        trophy.armor(slot, refreshedReplacement);
        config.trophyType(trophy.type()).ifPresent(type -> trophy.productionRate(calculateTiered(trophy, type)));
        entity(trophy).ifPresent(stand -> applyEquipment(stand, trophy));
        repository.save(trophy).whenComplete((ignored, error) -> runSync(() -> {
            busyTrophies.remove(trophy.id());
            if (error != null) {
                // Rolls back all three changes so memory and the stand match the stored record.
                trophy.armor(slot, previous);
                config.trophyType(trophy.type()).ifPresent(type -> trophy.productionRate(calculateTiered(trophy, type)));
                entity(trophy).ifPresent(stand -> applyEquipment(stand, trophy));
                logFailure(error);
                callback.accept(false);
                return;
            }
            callback.accept(true);
        }));
        return true;
    }

    public boolean isBusy(Trophy trophy) {
        return busyTrophies.contains(trophy.id());
    }

    public boolean isBeingPickedUp(Trophy trophy) {
        return pickupTrophies.contains(trophy.id());
    }

    public boolean hasStoredIncome(Trophy trophy) {
        return trophy.storedIncome() > 0.0;
    }

    public boolean requiresClaimBeforePickup(Trophy trophy) {
        // True only when there is income and its currency can be paid out, which is exactly when
        // pickup is refused.
        return hasStoredIncome(trophy) && supportsCurrency(trophy.currency());
    }

    public boolean isRecoveryPickup(Trophy trophy) {
        // The opposite case: the income cannot be paid out, so pickup carries it in the item
        // instead.
        return hasStoredIncome(trophy) && !supportsCurrency(trophy.currency());
    }

    public boolean supportsCurrency(String currency) {
        return economy.supportsCurrency(currency);
    }

    public double calculate(Trophy trophy) {
        // Gives 0.0 when the trophy's type no longer exists in config.
        return config.trophyType(trophy.type()).map(type -> calculateTiered(trophy, type)).orElse(0.0);
    }

    public double capacity(Trophy trophy) {
        // Adds each armor piece's capacity to the base, then clamps the total: base 100 with
        // pieces of 50 and 25 gives 175, which a maximum of 150 cuts to 150, while a negative
        // total becomes 0.
        double capacity = config.settings().baseCapacity();
        for (ItemStack armor : trophy.armor().values()) capacity += tieredArmor.capacity(armor);
        return Math.min(config.settings().maximumStored(), Math.max(0.0, capacity));
    }

    public boolean canPlace(UUID owner) {
        return slots(owner).canPlace();
    }

    public TrophySlotAllocation slots(UUID owner) {
        // The allocation is worked out from how many trophies the repository holds for this owner.
        return playerSlots.allocation(owner, repository.findByOwner(owner).size());
    }

    public boolean hasTrophyOnBlock(Location location) {
        if (location.getWorld() == null) return false;
        TrophyLocation target = TrophyLocation.from(location);
        // Looks only at trophies indexed in the block's own chunk, then compares exact block
        // positions.
        return repository.findByChunk(target.chunkKey()).stream().anyMatch(trophy -> trophy.location().sameBlock(target));
    }

    // Matches marked armor stands in the chunk to stored trophies, removing strays and duplicates
    // and respawning stands that are missing.
    public void reconcileChunk(Chunk chunk) {
        // Before loading, the repository is incomplete, so every tagged stand would look like a
        // stray.
        if (!loaded) return;
        ChunkKey key = new ChunkKey(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
        Map<UUID, List<ArmorStand>> entities = new HashMap<>();
        for (Entity candidate : chunk.getEntities()) {
            if (!(candidate instanceof ArmorStand stand)) continue;
            String stored = stand.getPersistentDataContainer().get(idKey, PersistentDataType.STRING);
            // Untagged stands are not trophy views and are left alone.
            if (stored == null) continue;
            UUID id;
            try {
                id = UUID.fromString(stored);
            } catch (IllegalArgumentException exception) {
                // A tag that is not a valid UUID cannot match any trophy, so the stand is removed.
                stand.remove();
                continue;
            }
            Trophy trophy = repository.find(id).orElse(null);
            // Removes stands for deleted trophies and stands whose trophy belongs to a different
            // chunk.
            if (trophy == null || !trophy.location().chunkKey().equals(key)) {
                stand.remove();
                continue;
            }
            entities.computeIfAbsent(id, ignored -> new ArrayList<>()).add(stand);
        }
        for (Trophy trophy : repository.findByChunk(key)) {
            List<ArmorStand> matches = entities.getOrDefault(trophy.id(), List.of());
            // Prefers the stand whose id matches the recorded entity id, and falls back to the
            // first tagged stand found.
            ArmorStand keep = matches.stream()
                    .filter(stand -> stand.getUniqueId().equals(trophy.entityId()))
                    .findFirst()
                    .orElse(matches.isEmpty() ? null : matches.getFirst());
            if (keep == null) {
                // No stand exists, so a new one is spawned and the new entity id is saved.
                spawn(trophy);
                repository.save(trophy).exceptionally(this::logFailure);
                continue;
            }
            for (ArmorStand duplicate : matches) {
                if (duplicate != keep) duplicate.remove();
            }
            UUID old = trophy.entityId();
            // When a different stand was kept, the entity index is moved from the old id to the
            // new one and saved.
            if (!keep.getUniqueId().equals(old)) {
                trophy.entityId(keep.getUniqueId());
                repository.updateEntity(trophy, old);
                repository.save(trophy).exceptionally(this::logFailure);
            }
            // Moves the kept stand back to the stored position and reapplies flags, equipment and
            // hologram, which undoes any drift or outside edits.
            trophy.location().toBukkit().ifPresent(keep::teleport);
            configure(keep, trophy);
        }
    }

    public void reconcile(Trophy trophy) {
        // Goes ahead only when the repository's current record is this same object, so a removed
        // or replaced copy cannot respawn a stand.
        if (repository.find(trophy.id()).filter(current -> current == trophy).isEmpty()) return;
        trophy.location().toBukkit().ifPresent(location -> {
            int chunkX = location.getBlockX() >> 4;
            int chunkZ = location.getBlockZ() >> 4;
            // Stands in unloaded chunks are left alone and are reconciled later, when their chunk
            // is passed to reconcileChunk.
            if (location.getWorld().isChunkLoaded(chunkX, chunkZ)) {
                reconcileChunk(location.getWorld().getChunkAt(chunkX, chunkZ));
            }
        });
    }

    public Optional<Trophy> fromEntity(Entity entity) {
        String stored = entity.getPersistentDataContainer().get(idKey, PersistentDataType.STRING);
        // The persistent tag wins; a malformed tag yields empty without falling back to the
        // entity-id lookup.
        if (stored != null) {
            try {
                return repository.find(UUID.fromString(stored));
            } catch (IllegalArgumentException ignored) {
                return Optional.empty();
            }
        }
        return repository.findByEntity(entity.getUniqueId());
    }

    public Optional<ArmorStand> entity(Trophy trophy) {
        if (trophy.entityId() == null) return Optional.empty();
        Entity entity = Bukkit.getEntity(trophy.entityId());
        // The entity must be a live armor stand carrying this trophy's tag; a reused or foreign
        // entity id does not count.
        return entity instanceof ArmorStand stand && isEntityFor(trophy, stand) && stand.isValid()
                ? Optional.of(stand)
                : Optional.empty();
    }

    public boolean canInteract(Player player, Trophy trophy) {
        Optional<ArmorStand> entity = entity(trophy);
        // The same-world check comes first because Location.distanceSquared throws for locations
        // in different worlds.
        if (entity.isEmpty() || !entity.get().getWorld().equals(player.getWorld())) return false;
        double maximum = config.settings().interactionDistance();
        // Squared values avoid a square root: a range of 5 allows a squared distance of up to 25.
        return entity.get().getLocation().distanceSquared(player.getLocation()) <= maximum * maximum;
    }

    public boolean isMarkedTrophyEntity(Entity entity) {
        return entity instanceof ArmorStand
                && entity.getPersistentDataContainer().has(idKey, PersistentDataType.STRING);
    }

    private void spawn(Trophy trophy) {
        trophy.location().toBukkit().ifPresent(location -> {
            // The consumer configures and tags the stand before Bukkit adds it to the world, so no
            // untagged stand is ever visible.
            ArmorStand stand = location.getWorld().spawn(location, ArmorStand.class, entity -> configure(entity, trophy));
            UUID old = trophy.entityId();
            trophy.entityId(stand.getUniqueId());
            // The previous entity id is passed so the repository can move its entity index.
            repository.updateEntity(trophy, old);
        });
    }

    private void configure(ArmorStand stand, Trophy trophy) {
        // This tag is what reconcileChunk, fromEntity and isEntityFor use to tie a stand to its
        // trophy.
        stand.getPersistentDataContainer().set(idKey, PersistentDataType.STRING, trophy.id().toString());
        stand.setGravity(false);
        stand.setSmall(false);
        stand.setMarker(config.settings().marker());
        stand.setInvulnerable(config.settings().invulnerable());
        stand.setArms(config.settings().showArms());
        stand.setBasePlate(config.settings().basePlate());
        // Persistent stands that never despawn stay across chunk unloads, so reconciliation reuses
        // them instead of spawning copies.
        stand.setPersistent(true);
        stand.setRemoveWhenFarAway(false);
        stand.setCanPickupItems(false);
        applyEquipment(stand, trophy);
        holograms.createOrUpdate(trophy, stand);
    }

    private void applyEquipment(ArmorStand stand, Trophy trophy) {
        EntityEquipment equipment = stand.getEquipment();
        // The true argument sets each piece silently, without the equip sound.
        equipment.setHelmet(trophy.armor(EquipmentSlot.HEAD), true);
        equipment.setChestplate(trophy.armor(EquipmentSlot.CHEST), true);
        equipment.setLeggings(trophy.armor(EquipmentSlot.LEGS), true);
        equipment.setBoots(trophy.armor(EquipmentSlot.FEET), true);
    }

    private double calculateTiered(Trophy trophy, TrophyType type) {
        EnumMap<EquipmentSlot, String> materials = new EnumMap<>(EquipmentSlot.class);
        // Only the four armor slots count; pieces that are not tiered are left out of the map
        // given to the calculator.
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET
        }) {
            ItemStack armor = trophy.armor(slot);
            // Keys the slot to the material name, so a tiered diamond helmet gives HEAD mapped to
            // DIAMOND_HELMET.
            if (tieredArmor.isTiered(armor)) materials.put(slot, armor.getType().name());
        }
        return calculator.calculate(type, materials);
    }

    private Map<EquipmentSlot, ItemStack> validArmor(Map<EquipmentSlot, ItemStack> carriedArmor) {
        EnumMap<EquipmentSlot, ItemStack> result = new EnumMap<>(EquipmentSlot.class);
        carriedArmor.forEach((slot, armor) -> {
            if (tieredArmor.isTiered(armor) && tieredArmor.slot(armor).orElse(null) == slot) {
                // Clones the piece so later edits to the carried stack do not change the trophy's
                // armor.
                result.put(slot, armor.clone());
            }
        });
        return result;
    }

    private void givePickup(Player actor, Trophy trophy, ItemStack item) {
        // Items that do not fit in the inventory are dropped at the player's feet.
        if (actor.isOnline()) {
            actor.getInventory().addItem(item).values().forEach(overflow ->
                    actor.getWorld().dropItemNaturally(actor.getLocation(), overflow));
            return;
        }
        // For an offline player the item is dropped at the trophy's stored location.
        trophy.location().toBukkit().ifPresent(location -> location.getWorld().dropItemNaturally(location, item));
    }

    private void removeEntityViews(Trophy trophy) {
        // Removes the recorded stand first, then any other stands in the chunk tagged for this
        // trophy, such as duplicates.
        entity(trophy).ifPresent(Entity::remove);
        trophy.location().toBukkit().ifPresent(location -> {
            int chunkX = location.getBlockX() >> 4;
            int chunkZ = location.getBlockZ() >> 4;
            if (!location.getWorld().isChunkLoaded(chunkX, chunkZ)) return;
            for (Entity candidate : location.getWorld().getChunkAt(chunkX, chunkZ).getEntities()) {
                if (isEntityFor(trophy, candidate)) candidate.remove();
            }
        });
    }

    private boolean hasMarkedTrophyOnBlock(Location location) {
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        // An unloaded chunk cannot be scanned, so it counts as free.
        if (!location.getWorld().isChunkLoaded(chunkX, chunkZ)) return false;
        for (Entity entity : location.getWorld().getChunkAt(chunkX, chunkZ).getEntities()) {
            // Any tagged stand counts, even one that matches no stored trophy.
            if (isMarkedTrophyEntity(entity)
                    && entity.getLocation().getBlockX() == location.getBlockX()
                    && entity.getLocation().getBlockY() == location.getBlockY()
                    && entity.getLocation().getBlockZ() == location.getBlockZ()) {
                return true;
            }
        }
        return false;
    }

    private boolean isEntityFor(Trophy trophy, Entity entity) {
        String stored = entity.getPersistentDataContainer().get(idKey, PersistentDataType.STRING);
        // An untagged entity gives null, which never equals the id string.
        return trophy.id().toString().equals(stored);
    }

    private boolean canModify(Player player, Trophy trophy) {
        // Owners and holders of the bypass permission may change a trophy.
        return trophy.owner().equals(player.getUniqueId()) || player.hasPermission("ecotrophies.bypass");
    }

    private void play(Player player, Sound sound) {
        player.playSound(player.getLocation(), sound, 1.0F, 1.0F);
    }

    private void runSync(Runnable task) {
        // Runs the task on the server thread on a later tick, which entity, inventory and event
        // work needs.
        Bukkit.getScheduler().runTask(plugin, task);
    }

    private Void logFailure(Throwable throwable) {
        plugin.getLogger().severe("Trophy persistence failure: " + throwable.getMessage());
        // Returns null so it fits as the function given to CompletableFuture.exceptionally.
        return null;
    }

    public boolean loaded() {
        return loaded;
    }
}
