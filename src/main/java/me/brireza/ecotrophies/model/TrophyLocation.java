/*
 * Stores a position by world name rather than by World object. toBukkit gives empty while that
 * world is not loaded. Block coordinates use floor, so -0.5 maps to block -1 rather than 0.
 * sameBlock ignores yaw and pitch.
 */
package me.brireza.ecotrophies.model;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public record TrophyLocation(String world, double x, double y, double z, float yaw, float pitch) {

    public static TrophyLocation from(Location location) {
        return new TrophyLocation(location.getWorld().getName(), location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
    }

    public Optional<Location> toBukkit() {
        World loaded = Bukkit.getWorld(world);
        return loaded == null ? Optional.empty() : Optional.of(new Location(loaded, x, y, z, yaw, pitch));
    }

    public ChunkKey chunkKey() {
        // Shifting right by 4 divides by 16 and rounds toward negative infinity: x = -1 gives
        // chunk -1, and x = 31 gives chunk 1.
        return new ChunkKey(world, blockX() >> 4, blockZ() >> 4);
    }

    public boolean sameBlock(TrophyLocation other) {
        return world.equals(other.world) && blockX() == other.blockX()
                && (int) Math.floor(y) == (int) Math.floor(other.y) && blockZ() == other.blockZ();
    }

    private int blockX() { return (int) Math.floor(x); }
    private int blockZ() { return (int) Math.floor(z); }
}
