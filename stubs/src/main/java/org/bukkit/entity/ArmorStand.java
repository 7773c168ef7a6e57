// Stand-in for Paper's org.bukkit.entity.ArmorStand: its equipment; the look and physics flags have no effect here.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;

public final class ArmorStand extends Entity {
    private final EntityEquipment equipment = new EntityEquipment();

    public ArmorStand(Location location) {
        super(EntityType.ARMOR_STAND, UUID.randomUUID(), location);
    }

    public EntityEquipment getEquipment() { return equipment; }
    /**
     * These setters store nothing and change nothing in this stub, unlike Paper, where each sets
     * that property of the stand.
     */
    public void setGravity(boolean value) { }
    public void setSmall(boolean value) { }
    public void setMarker(boolean value) { }
    public void setInvulnerable(boolean value) { }
    public void setArms(boolean value) { }
    public void setBasePlate(boolean value) { }
    public void setPersistent(boolean value) { }
    public void setRemoveWhenFarAway(boolean value) { }
    public void setCanPickupItems(boolean value) { }
}
