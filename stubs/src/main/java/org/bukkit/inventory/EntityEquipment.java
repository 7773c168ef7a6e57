// Stand-in for Paper's org.bukkit.inventory.EntityEquipment: the armor an entity wears.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

public final class EntityEquipment {
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    /**
     * The silent flag is ignored here, whereas Paper uses it to suppress the equip sound.
     */
    public void setHelmet(ItemStack item, boolean silent) { setItem(EquipmentSlot.HEAD, item); }
    public void setChestplate(ItemStack item, boolean silent) { setItem(EquipmentSlot.CHEST, item); }
    public void setLeggings(ItemStack item, boolean silent) { setItem(EquipmentSlot.LEGS, item); }
    public void setBoots(ItemStack item, boolean silent) { setItem(EquipmentSlot.FEET, item); }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (item == null || item.getType().isAir()) items.remove(slot);
        else items.put(slot, item.clone());
    }

    /** The item in the slot, AIR if empty. */
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = items.get(slot);
        return item == null ? new ItemStack(org.bukkit.Material.AIR) : item.clone();
    }
}
