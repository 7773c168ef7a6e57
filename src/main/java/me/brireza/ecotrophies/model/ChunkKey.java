/*
 * Identifies one chunk by world name and chunk x and z coordinates.
 */
package me.brireza.ecotrophies.model;

public record ChunkKey(String world, int x, int z) {
}
