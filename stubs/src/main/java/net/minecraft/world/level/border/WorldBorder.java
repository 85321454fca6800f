// Stand-in for Minecraft's WorldBorder: a square around a center, positions inside are within bounds.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private double centerX, centerZ, size = 5.9999968E7;

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ(), pos.getX() + 1, pos.getZ() + 1);
    }

    public boolean isWithinBounds(AABB box) {
        return isWithinBounds(box.minX, box.minZ, box.maxX, box.maxZ);
    }

    private boolean isWithinBounds(double minX, double minZ, double maxX, double maxZ) {
        double half = size / 2;
        return minX >= centerX - half && maxX <= centerX + half && minZ >= centerZ - half && maxZ <= centerZ + half;
    }
}
