/*
 * Layout for a claim-log inventory screen: title, size, date format, entry slots and four item
 * definitions.
 */
package me.brireza.ecotrophies.config;

import java.util.List;

public record ClaimLogGuiSettings(String title, int size, String dateFormat, List<Integer> entrySlots,
                                  GuiItemDefinition filler, GuiItemDefinition entry,
                                  GuiItemDefinition empty, GuiItemDefinition close) {}
