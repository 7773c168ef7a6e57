/*
 * Layout of a trophy's inventory screen: title, size, filler, four further items and one item
 * definition per armor equipment slot.
 */
package me.brireza.ecotrophies.config;

import java.util.Map;

import org.bukkit.inventory.EquipmentSlot;

public record TrophyGuiSettings(String title, int size, GuiItemDefinition filler,
                                GuiItemDefinition statistics, GuiItemDefinition logs,
                                GuiItemDefinition claim, GuiItemDefinition pickup,
                                Map<EquipmentSlot, GuiItemDefinition> armor) {}
