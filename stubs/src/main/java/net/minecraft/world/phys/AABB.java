// Stand-in for Minecraft's AABB: an axis-aligned box, done plainly.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }
    public AABB(BlockPos p) { this(p.getX(), p.getY(), p.getZ(), p.getX() + 1, p.getY() + 1, p.getZ() + 1); }
    public AABB(Vec3 a, Vec3 b) { this(a.x, a.y, a.z, b.x, b.y, b.z); }

    public Vec3 getCenter() { return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2); }
    public Vec3 getBottomCenter() { return new Vec3((minX + maxX) / 2, minY, (minZ + maxZ) / 2); }

    public AABB inflate(double x, double y, double z) { return new AABB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z); }
    public AABB inflate(double d) { return inflate(d, d, d); }
    public AABB deflate(double x, double y, double z) { return inflate(-x, -y, -z); }
    public AABB deflate(double d) { return inflate(-d); }
    public AABB expandTowards(double x, double y, double z) {
        return new AABB(x < 0 ? minX + x : minX, y < 0 ? minY + y : minY, z < 0 ? minZ + z : minZ, x > 0 ? maxX + x : maxX, y > 0 ? maxY + y : maxY, z > 0 ? maxZ + z : maxZ);
    }
    public AABB expandTowards(Vec3 v) { return expandTowards(v.x, v.y, v.z); }
    public AABB move(double x, double y, double z) { return new AABB(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z); }
    public AABB move(Vec3 v) { return move(v.x, v.y, v.z); }
    public AABB move(BlockPos p) { return move(p.getX(), p.getY(), p.getZ()); }
    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) { return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1; }
    public boolean intersects(AABB o) { return intersects(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ); }
    public boolean intersects(Vec3 a, Vec3 b) { return intersects(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z), Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z)); }
    public boolean contains(double x, double y, double z) { return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ; }
    public boolean contains(Vec3 v) { return contains(v.x, v.y, v.z); }
    public double distanceToSqr(Vec3 v) {
        double dx = Math.max(Math.max(minX - v.x, v.x - maxX), 0), dy = Math.max(Math.max(minY - v.y, v.y - maxY), 0), dz = Math.max(Math.max(minZ - v.z, v.z - maxZ), 0);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * A start point inside the box returns that start point, whereas Minecraft's clip reports no
     * hit when the ray begins inside.
     */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        double tMin = 0, tMax = 1;
        double[] o = {from.x, from.y, from.z}, d = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-12) { if (o[i] < lo[i] || o[i] > hi[i]) return Optional.empty(); continue; }
            double t1 = (lo[i] - o[i]) / d[i], t2 = (hi[i] - o[i]) / d[i];
            tMin = Math.max(tMin, Math.min(t1, t2)); tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) return Optional.empty();
        }
        return Optional.of(from.lerp(to, tMin));
    }
    public static BlockHitResult clip(Iterable<AABB> boxes, Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null; double bestDist = Double.MAX_VALUE;
        for (AABB box : boxes) {
            AABB moved = box.move(pos);
            Optional<Vec3> hit = moved.clip(from, to);
            if (hit.isPresent() && hit.get().distanceToSqr(from) < bestDist) {
                bestDist = hit.get().distanceToSqr(from);
                best = new BlockHitResult(hit.get(), moved.faceAt(hit.get()), pos, false);
            }
        }
        return best;
    }
    /**
     * The face comes from the plane the point lies on, tested west, east, down, up, north, else
     * south, not from the face the ray crossed as in Minecraft, so a start point inside reads as
     * south.
     */
    private Direction faceAt(Vec3 p) {
        double e = 1.0E-7;
        if (Math.abs(p.x - minX) < e) return Direction.WEST;
        if (Math.abs(p.x - maxX) < e) return Direction.EAST;
        if (Math.abs(p.y - minY) < e) return Direction.DOWN;
        if (Math.abs(p.y - maxY) < e) return Direction.UP;
        if (Math.abs(p.z - minZ) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }
    @Override public boolean equals(Object o) { return o instanceof AABB b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ; }
    @Override public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }
    @Override public String toString() { return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
