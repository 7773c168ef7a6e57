// Stand-in for Paper's org.bukkit.Chunk: a 16x16 column that keeps its entities and can be unloaded.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.event.world.ChunkLoadEvent;

public final class Chunk {
    private final World world;
    private final int x;
    private final int z;
    private final List<Entity> entities = new ArrayList<>();
    private boolean loaded = true;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public boolean isLoaded() { return loaded; }
    public Entity[] getEntities() { return entities.toArray(new Entity[0]); }
    public List<Entity> entityList() { return entities; }

    /**
     * This only clears the flag and fires no ChunkUnloadEvent, unlike Paper, which fires one when
     * a chunk unloads.
     */
    public void unload() { loaded = false; }

    public void load() {
        if (loaded) return;
        loaded = true;
        Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(this));
    }
}
