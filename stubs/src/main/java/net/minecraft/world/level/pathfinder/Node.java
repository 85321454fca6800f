// Stand-in for Minecraft's Node: one block cell of a path, with its type and search costs.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Node {
    public final int x, y, z;
    public PathType type = PathType.BLOCKED;
    public float costMalus;
    public float g, h, f;
    public Node cameFrom;
    public boolean closed;

    public Node(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static long createHash(int x, int y, int z) { return BlockPos.asLong(x, y, z); }

    public BlockPos asBlockPos() { return new BlockPos(x, y, z); }

    public float distanceTo(Node other) {
        float dx = other.x - x, dy = other.y - y, dz = other.z - z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public float distanceTo(BlockPos pos) {
        float dx = pos.getX() - x, dy = pos.getY() - y, dz = pos.getZ() - z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override public boolean equals(Object o) { return o instanceof Node n && n.x == x && n.y == y && n.z == z; }
    @Override public int hashCode() { return Long.hashCode(createHash(x, y, z)); }
    @Override public String toString() { return "Node{" + x + ", " + y + ", " + z + ", " + type + "}"; }
}
