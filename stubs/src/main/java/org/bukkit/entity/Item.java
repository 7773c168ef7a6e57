// Stand-in for Paper's org.bukkit.entity.Item: a dropped item lying in the world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public final class Item extends Entity {
    private final ItemStack item;

    public Item(Location location, ItemStack item) {
        super(EntityType.ITEM, UUID.randomUUID(), location);
        this.item = item;
    }

    public ItemStack getItemStack() { return item.clone(); }
}
