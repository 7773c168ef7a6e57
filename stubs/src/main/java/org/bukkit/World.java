// Stand-in for Paper's org.bukkit.World: a flat world (stone below y=64) whose entities are kept per chunk.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class World {
    private final String name;
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private int entityCounter;

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public boolean isChunkLoaded(int x, int z) { return chunk(x, z).isLoaded(); }

    /** Loads the chunk (firing ChunkLoadEvent) if it is not loaded. */
    public Chunk getChunkAt(int x, int z) {
        Chunk chunk = chunk(x, z);
        chunk.load();
        return chunk;
    }

    /** The chunk object at chunk coordinates, loaded or not. */
    public Chunk chunk(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xFFFFFFFFL), key -> new Chunk(this, x, z));
    }

    public Chunk chunkAt(Location location) { return chunk(location.getBlockX() >> 4, location.getBlockZ() >> 4); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        // Any type but ArmorStand throws IllegalArgumentException here, whereas Paper spawns any
        // spawnable entity class.
        if (type != ArmorStand.class) throw new IllegalArgumentException("The stand-in can only spawn armor stands");
        T entity = type.cast(new ArmorStand(at(location)));
        if (function != null) function.accept(entity);
        add(entity);
        return entity;
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        Item entity = new Item(at(location), item.clone());
        add(entity);
        return entity;
    }

    private Location at(Location l) {
        return new Location(this, l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
    }

    private void add(Entity entity) {
        entity.setNumber(++entityCounter);
        Chunk chunk = chunkAt(entity.getLocation());
        entity.setChunk(chunk);
        chunk.entityList().add(entity);
    }

    /** Entities in loaded chunks, in spawn order. */
    public List<Entity> getEntities() {
        List<Entity> result = new ArrayList<>();
        for (Chunk chunk : chunks.values()) if (chunk.isLoaded()) result.addAll(chunk.entityList());
        result.sort((a, b) -> Integer.compare(a.getNumber(), b.getNumber()));
        return result;
    }

    public Entity findEntity(UUID id) {
        for (Entity entity : getEntities()) if (entity.getUniqueId().equals(id)) return entity;
        return null;
    }

    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance,
                                           Predicate<Entity> filter) {
        Vector dir = direction.clone().normalize();
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity entity : getEntities()) {
            if (filter != null && !filter.test(entity)) continue;
            double distance = hitDistance(entity.getBoundingBox(), start, dir, maxDistance);
            if (distance >= 0 && distance < bestDistance) {
                best = entity;
                bestDistance = distance;
            }
        }
        return best == null ? null : new RayTraceResult(best);
    }

    /** Slab test: distance along the ray to the box, or -1 if the ray misses it within maxDistance. */
    private static double hitDistance(BoundingBox box, Location start, Vector dir, double maxDistance) {
        double[] origin = {start.getX(), start.getY(), start.getZ()};
        double[] d = {dir.getX(), dir.getY(), dir.getZ()};
        double[] min = {box.getMinX(), box.getMinY(), box.getMinZ()};
        double[] max = {box.getMaxX(), box.getMaxY(), box.getMaxZ()};
        double near = 0.0;
        double far = maxDistance;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(d[axis]) < 1.0E-9) {
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) return -1;
                continue;
            }
            double t1 = (min[axis] - origin[axis]) / d[axis];
            double t2 = (max[axis] - origin[axis]) / d[axis];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
            if (near > far) return -1;
        }
        return near;
    }
}
