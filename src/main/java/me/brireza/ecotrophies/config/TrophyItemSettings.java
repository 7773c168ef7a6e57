/*
 * Text templates for a trophy item: lore lines plus three single strings.
 */
package me.brireza.ecotrophies.config;

import java.util.List;

public record TrophyItemSettings(List<String> lore, String emptyArmor, String equippedArmor,
                                 String storedIncome) {
}
