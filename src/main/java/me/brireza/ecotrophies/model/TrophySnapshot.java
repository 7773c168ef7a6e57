/*
 * Immutable copy of a Trophy's values, built by Trophy.snapshot and handed to the DAO for upserts.
 * toTrophy rebuilds a mutable Trophy, which re-applies its clamps and clones the armor items.
 */
package me.brireza.ecotrophies.model;

import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public record TrophySnapshot(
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
    public Trophy toTrophy() {
        return new Trophy(id, owner, type, location, entityId, level, currency, customName, productionRate, storedIncome, armor, createdAt);
    }
}
