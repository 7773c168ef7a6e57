/*
 * One configurable inventory item: whether it is shown, its slot, material, name and lore lines.
 */
package me.brireza.ecotrophies.config;

import java.util.List;

import org.bukkit.Material;

public record GuiItemDefinition(boolean enabled, int slot, Material material, String name,
                                List<String> lore) {}
