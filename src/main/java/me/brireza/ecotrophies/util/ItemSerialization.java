/*
 * Packs a slot-to-item map into one string by putting each slot name before the Base64 of that
 * item's serialized bytes, and parses the string back into an EnumMap. Base64 never contains ';'
 * or ':', so splitting on ';' and then on the first ':' is unambiguous.
 */
package me.brireza.ecotrophies.util;

import java.io.IOException;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;
import java.util.StringJoiner;

import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Encodes a trophy's armor as {@code SLOT:base64;SLOT:base64} for the armor_data column. */
public final class ItemSerialization {
    private ItemSerialization() {}

    public static String encode(Map<EquipmentSlot, ItemStack> armor) throws IOException {
        StringJoiner joined = new StringJoiner(";");
        for (Map.Entry<EquipmentSlot, ItemStack> entry : armor.entrySet()) {
            joined.add(entry.getKey().name() + ":" + Base64.getEncoder().encodeToString(entry.getValue().serializeAsBytes()));
        }
        return joined.toString();
    }

    public static Map<EquipmentSlot, ItemStack> decode(String data) throws IOException {
        EnumMap<EquipmentSlot, ItemStack> armor = new EnumMap<>(EquipmentSlot.class);
        // An empty map encodes to "" and decodes back to an empty map, just as null does.
        if (data == null || data.isBlank()) return armor;
        for (String entry : data.split(";")) {
            String[] parts = entry.split(":", 2);
            // A malformed entry, such as one with no colon, an unknown slot or bad Base64, becomes
            // an IOException naming that entry. The whole string then fails rather than losing
            // single pieces.
            try {
                armor.put(EquipmentSlot.valueOf(parts[0]), ItemStack.deserializeBytes(Base64.getDecoder().decode(parts[1])));
            } catch (RuntimeException exception) {
                throw new IOException("Invalid armor data '" + entry + "'", exception);
            }
        }
        return armor;
    }
}
