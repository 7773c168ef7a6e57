// Stand-in for Paper's org.bukkit.block.Block: a block of the flat world (stone below y=64, air above).
package org.bukkit.block;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    /**
     * Type here depends only on y; Paper reads the block's actual type from its world.
     */
    public Material getType() { return y < 64 ? Material.STONE : Material.AIR; }
    public boolean isCollidable() { return getType() == Material.STONE; }

    public Block getRelative(BlockFace face) {
        return new Block(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    /** The full block box for stone, an empty box at the block's corner for air; world coordinates. */
    public BoundingBox getBoundingBox() {
        return isCollidable() ? new BoundingBox(x, y, z, x + 1, y + 1, z + 1) : new BoundingBox(x, y, z, x, y, z);
    }

    /** Boxes relative to the block's corner, as Paper gives them. */
    public VoxelShape getCollisionShape() {
        return new VoxelShape(isCollidable() ? List.of(new BoundingBox(0, 0, 0, 1, 1, 1)) : List.of());
    }
}
