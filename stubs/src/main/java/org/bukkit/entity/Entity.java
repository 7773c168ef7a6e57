// Stand-in for Paper's org.bukkit.entity.Entity: an entity with a place in a chunk, a name and persistent data.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;

public class Entity {
    private final EntityType type;
    private final UUID uniqueId;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Location location;
    private Chunk chunk;
    private boolean removed;
    private int number;
    private Component customName;
    private boolean customNameVisible;

    protected Entity(EntityType type, UUID uniqueId, Location location) {
        this.type = type;
        this.uniqueId = uniqueId;
        this.location = location.clone();
    }

    public EntityType getType() { return type; }
    public UUID getUniqueId() { return uniqueId; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public boolean isValid() { return !removed && chunk != null && chunk.isLoaded(); }

    public void remove() {
        removed = true;
        if (chunk != null) chunk.entityList().remove(this);
    }

    /**
     * Always returns true and moves even a removed entity here, whereas Bukkit returns false for a
     * removed entity.
     */
    public boolean teleport(Location target) {
        location = target.clone();
        if (chunk != null && !removed) {
            Chunk next = location.getWorld().chunkAt(location);
            if (next != chunk) {
                chunk.entityList().remove(this);
                next.entityList().add(this);
                chunk = next;
            }
        }
        return true;
    }

    public BoundingBox getBoundingBox() {
        double half = type.getWidth() / 2;
        return new BoundingBox(location.getX() - half, location.getY(), location.getZ() - half,
                location.getX() + half, location.getY() + type.getHeight(), location.getZ() + half);
    }

    public void customName(Component name) { customName = name; }
    public Component customName() { return customName; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public boolean isCustomNameVisible() { return customNameVisible; }

    /** The stand-in's console number (#N) of this entity. */
    public int getNumber() { return number; }
    public void setNumber(int number) { this.number = number; }
    public void setChunk(Chunk chunk) { this.chunk = chunk; }
}
