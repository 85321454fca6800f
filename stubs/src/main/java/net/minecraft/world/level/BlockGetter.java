// Stand-in for Minecraft's BlockGetter: reads blocks, fluids and block entities; plain block raycast.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    BlockEntity getBlockEntity(BlockPos pos);

    /**
     * A zero-length segment still tests its one cell here and can hit; the game returns a miss at
     * once when from equals to.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = floor(from.x), y = floor(from.y), z = floor(from.z);
        int ex = floor(to.x), ey = floor(to.y), ez = floor(to.z);
        int sx = Double.compare(dx, 0), sy = Double.compare(dy, 0), sz = Double.compare(dz, 0);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / dx), tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / dy),
                tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - from.x : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - from.y : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - from.z : from.z - z);
        // Gives up after 1024 cells and returns a miss; the game walks the whole segment with no
        // such cap.
        for (int steps = 0; steps < 1024; steps++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipCell(context, pos);
            if (hit != null) return hit;
            if (x == ex && y == ey && z == ez) break;
            if (tx <= ty && tx <= tz) { if (tx > 1) break; x += sx; tx += tdx; }
            else if (ty <= tz) { if (ty > 1) break; y += sy; ty += tdy; }
            else { if (tz > 1) break; z += sz; tz += tdz; }
        }
        return BlockHitResult.miss(to, facing(from.x - to.x, from.y - to.y, from.z - to.z), BlockPos.containing(to.x, to.y, to.z));
    }

    private BlockHitResult clipCell(ClipContext context, BlockPos pos) {
        BlockState state = getBlockState(pos);
        BlockHitResult best = nearest(context, pos, context.getBlockShape(state, this, pos), null);
        return nearest(context, pos, context.getFluidShape(getFluidState(pos), this, pos), best);
    }

    private static BlockHitResult nearest(ClipContext context, BlockPos pos, VoxelShape shape, BlockHitResult best) {
        Vec3 from = context.getFrom(), to = context.getTo();
        double bestDist = best == null ? Double.MAX_VALUE : best.getLocation().distanceToSqr(from);
        for (AABB box : shape.toAabbs()) {
            double[] t = {0, 1};
            Direction[] face = {null};
            if (!slab(from.x, to.x, pos.getX() + box.minX, pos.getX() + box.maxX, t, face, Direction.WEST, Direction.EAST)
                    || !slab(from.y, to.y, pos.getY() + box.minY, pos.getY() + box.maxY, t, face, Direction.DOWN, Direction.UP)
                    || !slab(from.z, to.z, pos.getZ() + box.minZ, pos.getZ() + box.maxZ, t, face, Direction.NORTH, Direction.SOUTH)) continue;
            Vec3 at = new Vec3(from.x + (to.x - from.x) * t[0], from.y + (to.y - from.y) * t[0], from.z + (to.z - from.z) * t[0]);
            double dist = at.distanceToSqr(from);
            if (dist < bestDist) {
                bestDist = dist;
                best = face[0] == null
                        ? new BlockHitResult(at, facing(from.x - to.x, from.y - to.y, from.z - to.z), pos, true)
                        : new BlockHitResult(at, face[0], pos, false);
            }
        }
        return best;
    }

    private static boolean slab(double a, double b, double min, double max, double[] t, Direction[] face, Direction low, Direction high) {
        double d = b - a;
        if (d == 0) return a >= min && a <= max;
        double t0 = (min - a) / d, t1 = (max - a) / d;
        Direction enter = d > 0 ? low : high;
        if (t0 > t1) { double s = t0; t0 = t1; t1 = s; }
        if (t0 > t[0]) { t[0] = t0; face[0] = enter; }
        if (t1 < t[1]) t[1] = t1;
        return t[0] <= t[1];
    }

    private static Direction facing(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x > 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y > 0 ? Direction.UP : Direction.DOWN;
        return z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private static int floor(double v) {
        return (int) Math.floor(v);
    }
}
