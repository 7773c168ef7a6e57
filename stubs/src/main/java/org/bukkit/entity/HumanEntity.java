// Stand-in for Paper's org.bukkit.entity.HumanEntity: a human that can open inventories.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;

public abstract class HumanEntity extends Entity implements InventoryHolder {
    protected HumanEntity(UUID uniqueId, Location location) {
        super(EntityType.PLAYER, uniqueId, location);
    }

    public abstract String getName();

    public abstract PlayerInventory getInventory();

    public abstract void openInventory(Inventory inventory);

    public abstract void closeInventory();
}
