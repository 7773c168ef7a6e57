/*
 * Mutable in-memory state of one placed trophy: fixed identity, owner, type, location, level and
 * naming, plus a changeable display entity id, production rate, stored income and per-slot armor.
 * The constructor rejects null required fields, clamps level to at least 1 and rate and income to
 * at least zero, and clones every armor item. Every armor getter and setter clones as well, so
 * callers never hold the trophy's own ItemStack instances. Income grows through accrue and is
 * emptied and refilled through reserveClaim and restoreClaim. snapshot freezes the current values
 * for persistence.
 */
package me.brireza.ecotrophies.model;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class Trophy {
    private final UUID id;
    private final UUID owner;
    private final String type;
    private final long createdAt;
    private final TrophyLocation location;
    /**
     * Not final: the display entity can be replaced after construction through entityId(UUID).
     */
    private UUID entityId;
    private final int level;
    private final String currency;
    private final String customName;
    /**
     * Volatile so that a read from another thread sees the latest written rate and balance.
     */
    private volatile double productionRate;
    private volatile double storedIncome;
    private final EnumMap<EquipmentSlot, ItemStack> armor;

    public Trophy(
            UUID id,
            UUID owner,
            String type,
            TrophyLocation location,
            UUID entityId,
            int level,
            String currency,
            String customName,
            double productionRate,
            double storedIncome,
            Map<EquipmentSlot, ItemStack> armor,
            long createdAt
    ) {
        this.id = Objects.requireNonNull(id, "id");
        this.owner = Objects.requireNonNull(owner, "owner");
        this.type = Objects.requireNonNull(type, "type");
        this.location = Objects.requireNonNull(location, "location");
        this.entityId = entityId;
        this.level = Math.max(1, level);
        this.currency = Objects.requireNonNull(currency, "currency");
        this.customName = Objects.requireNonNull(customName, "customName");
        this.productionRate = Math.max(0.0D, productionRate);
        this.storedIncome = Math.max(0.0D, storedIncome);
        this.armor = new EnumMap<>(EquipmentSlot.class);
        // The armor map itself must not be null, and neither may any of its values, because each
        // item is cloned.
        armor.forEach((slot, item) -> this.armor.put(slot, item.clone()));
        this.createdAt = createdAt;
    }

    public UUID id() { return id; }
    public UUID owner() { return owner; }
    public String type() { return type; }
    public TrophyLocation location() { return location; }
    public UUID entityId() { return entityId; }
    public int level() { return level; }
    public String currency() { return currency; }
    public String customName() { return customName; }
    public double productionRate() { return productionRate; }
    public double storedIncome() { return storedIncome; }
    public long createdAt() { return createdAt; }
    public Map<EquipmentSlot, ItemStack> armor() {
        EnumMap<EquipmentSlot, ItemStack> copy = new EnumMap<>(EquipmentSlot.class);
        armor.forEach((slot, item) -> copy.put(slot, item.clone()));
        return copy;
    }

    public ItemStack armor(EquipmentSlot slot) {
        ItemStack item = armor.get(slot);
        return item == null ? null : item.clone();
    }

    public void entityId(UUID entityId) { this.entityId = entityId; }
    public void productionRate(double value) { this.productionRate = Math.max(0.0D, value); }

    public void armor(EquipmentSlot slot, ItemStack item) {
        // Null or air removes the slot, so the map only ever holds real items.
        if (item == null || item.getType().isAir()) armor.remove(slot);
        else armor.put(slot, item.clone());
    }

    public void accrue(double amount, double maximum) {
        // Non-finite or non-positive amounts are ignored, and the outer max means the balance
        // never drops. For example, stored 90, amount 20 and maximum 100 gives min(100, 110) =
        // 100. With stored 120 and maximum 100, max(120, 100) keeps 120.
        if (Double.isFinite(amount) && amount > 0.0D) storedIncome = Math.max(storedIncome, Math.min(maximum, storedIncome + amount));
    }
    /**
     * Hands back the whole balance and zeroes it in one step.
     */
    public double reserveClaim() { double reserved = storedIncome; storedIncome = 0.0D; return reserved; }
    /**
     * Adds a positive finite amount back with no cap, so the result can exceed the accrue maximum.
     */
    public void restoreClaim(double amount) { if (Double.isFinite(amount) && amount > 0.0D) storedIncome += amount; }

    public TrophySnapshot snapshot() {
        // armor() supplies a cloned copy, so the snapshot does not share items with this trophy.
        return new TrophySnapshot(id, owner, type, location, entityId, level, currency, customName, productionRate, storedIncome, armor(), createdAt);
    }
}
