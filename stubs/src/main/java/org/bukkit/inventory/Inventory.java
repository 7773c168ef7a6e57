// Stand-in for Paper's org.bukkit.inventory.Inventory: numbered slots of items, a holder and a title.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title == null ? Component.empty() : title;
    }

    public int getSize() { return items.length; }
    public InventoryHolder getHolder() { return holder; }
    public Component title() { return title; }

    /** The stored item itself (changes to it change the inventory), or null if the slot is empty. */
    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() ? null : item.clone();
    }
}
