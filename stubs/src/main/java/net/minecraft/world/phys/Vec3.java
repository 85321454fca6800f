// Stand-in for Minecraft's Vec3: an immutable double vector, done plainly.
package net.minecraft.world.phys;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;

public class Vec3 implements Position {
    /**
     * A list shorter than three throws while decoding and extra entries are ignored, where
     * Minecraft's codec returns a decode error for any size but three.
     */
    public static final Codec<Vec3> CODEC = Codec.DOUBLE.listOf().xmap(l -> new Vec3(l.get(0), l.get(1), l.get(2)), v -> List.of(v.x, v.y, v.z));
    public static final Vec3 ZERO = new Vec3(0, 0, 0);
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public static Vec3 atCenterOf(Vec3i p) { return new Vec3(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5); }
    public static Vec3 atBottomCenterOf(Vec3i p) { return new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5); }

    @Override public double x() { return x; }
    @Override public double y() { return y; }
    @Override public double z() { return z; }
    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public Vec3 add(Vec3 o) { return add(o.x, o.y, o.z); }
    public Vec3 subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }
    public Vec3 subtract(Vec3 o) { return add(-o.x, -o.y, -o.z); }
    public Vec3 multiply(double fx, double fy, double fz) { return new Vec3(x * fx, y * fy, z * fz); }
    public Vec3 multiply(Vec3 o) { return multiply(o.x, o.y, o.z); }
    public Vec3 scale(double f) { return multiply(f, f, f); }
    public Vec3 normalize() { double l = Math.sqrt(x * x + y * y + z * z); return l < 1.0E-5 ? ZERO : new Vec3(x / l, y / l, z / l); }
    public double dot(Vec3 o) { return x * o.x + y * o.y + z * o.z; }
    public double length() { return Math.sqrt(lengthSqr()); }
    public double lengthSqr() { return x * x + y * y + z * z; }
    public double horizontalDistance() { return Math.sqrt(horizontalDistanceSqr()); }
    public double horizontalDistanceSqr() { return x * x + z * z; }
    public double distanceTo(Vec3 o) { return Math.sqrt(distanceToSqr(o)); }
    public double distanceToSqr(Vec3 o) { return distanceToSqr(o.x, o.y, o.z); }
    public double distanceToSqr(double px, double py, double pz) { double dx = px - x, dy = py - y, dz = pz - z; return dx * dx + dy * dy + dz * dz; }
    public Vec3 lerp(Vec3 to, double t) { return new Vec3(Mth.lerp(t, x, to.x), Mth.lerp(t, y, to.y), Mth.lerp(t, z, to.z)); }
    /**
     * Exact Math sine and cosine are used here, where Minecraft uses its lookup-table Mth values,
     * so rotated results can differ slightly.
     */
    public Vec3 xRot(float a) { double c = Math.cos(a), s = Math.sin(a); return new Vec3(x, y * c + z * s, z * c - y * s); }
    public Vec3 yRot(float a) { double c = Math.cos(a), s = Math.sin(a); return new Vec3(x * c + z * s, y, z * c - x * s); }
    public Vec3 zRot(float a) { double c = Math.cos(a), s = Math.sin(a); return new Vec3(x * c + y * s, y * c - x * s, z); }
    public Vec3 with(Direction.Axis axis, double v) { return new Vec3(axis == Direction.Axis.X ? v : x, axis == Direction.Axis.Y ? v : y, axis == Direction.Axis.Z ? v : z); }
    public Vec3 relative(Direction d, double n) { return add(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }
    public boolean isFinite() { return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z); }
    @Override public boolean equals(Object o) { return o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0; }
    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }
    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
