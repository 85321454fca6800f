// Stand-in for Minecraft's CollisionGetter: block collision boxes read through getChunkForCollisions.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    BlockGetter getChunkForCollisions(int chunkX, int chunkZ);

    /**
     * Always empty here, so noCollision ignores entities; a real level returns boxes of collidable
     * entities such as boats.
     */
    default List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        return List.of();
    }

    /**
     * The entity is ignored here; the game passes its collision context to each shape.
     */
    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        int x0 = (int) Math.floor(box.minX - 1.0E-7), x1 = (int) Math.floor(box.maxX + 1.0E-7);
        int y0 = (int) Math.floor(box.minY - 1.0E-7) - 1, y1 = (int) Math.floor(box.maxY + 1.0E-7);
        int z0 = (int) Math.floor(box.minZ - 1.0E-7), z1 = (int) Math.floor(box.maxZ + 1.0E-7);
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            BlockGetter chunk = getChunkForCollisions(x >> 4, z >> 4);
            if (chunk == null) continue;
            for (int y = y0; y <= y1; y++) {
                BlockPos pos = new BlockPos(x, y, z);
                VoxelShape shape = chunk.getBlockState(pos).getCollisionShape(chunk, pos);
                if (shape.isEmpty()) continue;
                for (AABB part : shape.toAabbs()) {
                    if (part.minX + x < box.maxX && part.maxX + x > box.minX && part.minY + y < box.maxY
                            && part.maxY + y > box.minY && part.minZ + z < box.maxZ && part.maxZ + z > box.minZ) {
                        shapes.add(shape.move(x, y, z));
                        break;
                    }
                }
            }
        }
        return shapes;
    }

    default boolean noBlockCollision(Entity entity, AABB box) {
        return !getBlockCollisions(entity, box).iterator().hasNext();
    }

    default boolean noCollision(Entity entity, AABB box) {
        return noBlockCollision(entity, box) && getEntityCollisions(entity, box).isEmpty();
    }

    default boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }
}
