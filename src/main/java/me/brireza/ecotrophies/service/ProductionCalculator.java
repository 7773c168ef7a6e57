/*
 * Computes a trophy's production rate as its type's base production plus a per-piece amount for
 * each recognised armor piece. When all four armor slots hold pieces of one set, that set's bonus
 * is added too. Pieces are matched to a set by the prefix of their material name.
 */
package me.brireza.ecotrophies.service;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import me.brireza.ecotrophies.model.TrophyType;

import org.bukkit.inventory.EquipmentSlot;

public final class ProductionCalculator {

    private static final Set<EquipmentSlot> ARMOR_SLOTS = Set.of(
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
    );

    private final Map<String, Double> pieceProduction;
    private final Map<String, Double> setBonuses;

    public ProductionCalculator(Map<String, Double> pieceProduction,
            Map<String, Double> setBonuses) {
        this.pieceProduction = Map.copyOf(pieceProduction);
        this.setBonuses = Map.copyOf(setBonuses);
    }

    public double calculate(TrophyType type, Map<EquipmentSlot, String> materials) {
        double armor = 0.0D;
        String completeSet = null;
        // Turned false by any empty or unrecognised slot, or by a piece from a different set than
        // the first one found.
        boolean full = true;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            Optional<String> set = setId(materials.get(slot));
            if (set.isEmpty()) {
                full = false;
                continue;
            }
            String id = set.get();
            armor += pieceProduction.getOrDefault(id, 0.0D);
            if (completeSet == null) {
                completeSet = id;
            } else if (!completeSet.equals(id)) {
                full = false;
            }
        }
        // E.g. four pieces of one set at 0.5 each with a bonus of 1 add 2 + 1 = 3 on top of the
        // base production.
        if (full && completeSet != null) {
            armor += setBonuses.getOrDefault(completeSet, 0.0D);
        }
        double result = type.baseProduction() + armor;
        // NaN or infinite sums become 0, and negative totals are raised to 0.
        return Double.isFinite(result) ? Math.max(0.0D, result) : 0.0D;
    }

    private Optional<String> setId(String materialName) {
        if (materialName == null || materialName.isBlank()) {
            return Optional.empty();
        }
        String material = materialName.toLowerCase(Locale.ROOT);
        // E.g. "DIAMOND_HELMET" lowercases to "diamond_helmet" and matches the id "diamond". If
        // several ids are prefixes, which one is returned is unspecified, because Map.copyOf
        // iteration order is unspecified.
        return pieceProduction.keySet().stream()
                .filter(id -> material.startsWith(id + "_"))
                .findFirst();
    }

}
