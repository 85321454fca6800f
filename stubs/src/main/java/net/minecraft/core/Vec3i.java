// Stand-in for Minecraft's Vec3i: three int coordinates, done plainly.
package net.minecraft.core;

public class Vec3i {
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);
    protected int x;
    protected int y;
    protected int z;

    public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public double distSqr(Vec3i o) { double dx = x - o.getX(), dy = y - o.getY(), dz = z - o.getZ(); return dx * dx + dy * dy + dz * dz; }
    public String toShortString() { return x + ", " + y + ", " + z; }
    @Override public boolean equals(Object o) { return o instanceof Vec3i v && v.getX() == x && v.getY() == y && v.getZ() == z; }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
