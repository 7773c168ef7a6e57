/*
 * Holds armor item text: a name, two lore lists and per-slot piece names.
 */
package me.brireza.ecotrophies.config;

import java.util.List;
import java.util.Map;

import org.bukkit.inventory.EquipmentSlot;

public record ArmorItemSettings(String name, List<String> lore, List<String> trophyLore,
                                Map<EquipmentSlot, String> pieceNames) {}
