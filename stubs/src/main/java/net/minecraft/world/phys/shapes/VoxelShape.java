// Stand-in for Minecraft's VoxelShape: a list of boxes in block-local coordinates, done plainly.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

/**
 * Keeps its boxes as a plain list, unlike Minecraft's voxel-grid VoxelShape.
 */
public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return boxes; }

    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        for (AABB b : boxes) consumer.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    public VoxelShape move(double x, double y, double z) { return new VoxelShape(boxes.stream().map(b -> b.move(x, y, z)).toList()); }
}
