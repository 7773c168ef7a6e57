// Stand-in for Paper's org.bukkit.util.VoxelShape: a block's collision boxes, relative to the block's corner.
package org.bukkit.util;

import java.util.List;

public final class VoxelShape {
    private final List<BoundingBox> boxes;

    public VoxelShape(List<BoundingBox> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean overlaps(BoundingBox other) {
        return boxes.stream().anyMatch(box -> box.overlaps(other));
    }
}
