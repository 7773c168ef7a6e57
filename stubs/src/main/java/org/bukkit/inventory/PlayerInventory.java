// Stand-in for Paper's org.bukkit.inventory.PlayerInventory: 36 storage slots (0-8 hotbar), armor 36-39, off hand 40.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;

public final class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory(InventoryHolder holder) {
        super(holder, 41, Component.text("Inventory"));
    }

    public int getHeldItemSlot() { return heldSlot; }
    /**
     * There is no range check here, whereas Bukkit rejects a slot outside 0-8.
     */
    public void setHeldItemSlot(int slot) { heldSlot = slot; }

    /** The held item itself, or a new AIR item when the hand is empty. */
    public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
    public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }

    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = getItem(switch (slot) {
            case HAND -> heldSlot;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case OFF_HAND -> 40;
        });
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    /** Adds to similar stacks (up to 64) first, then to empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int remaining = item.getAmount();
            for (int slot = 0; slot < 36 && remaining > 0; slot++) {
                ItemStack stored = getItem(slot);
                if (stored != null && stored.isSimilar(item) && stored.getAmount() < 64) {
                    // Every type stacks to 64 here, whereas Bukkit uses the material's max stack
                    // size, such as 16 for ender pearls or 1 for tools.
                    int moved = Math.min(remaining, 64 - stored.getAmount());
                    stored.setAmount(stored.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < 36 && remaining > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(remaining, 64));
                    setItem(slot, placed);
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(index, rest);
            }
        }
        return leftover;
    }
}
