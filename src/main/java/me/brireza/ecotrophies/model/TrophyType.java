/*
 * Immutable description of one trophy kind: its names, currency, item material, base production
 * and lore lines.
 */
package me.brireza.ecotrophies.model;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;

public record TrophyType(
        String id,
        Component displayName,
        String plainName,
        String currency,
        String currencyDisplay,
        Material material,
        double baseProduction,
        List<Component> lore
) {
}
