// Stand-in for Minecraft's Direction: the six block faces, done plainly.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.stream.Stream;

public enum Direction {
    DOWN(0, -1, "down", Axis.Y, 0, -1, 0),
    UP(1, -1, "up", Axis.Y, 0, 1, 0),
    NORTH(2, 2, "north", Axis.Z, 0, 0, -1),
    SOUTH(3, 0, "south", Axis.Z, 0, 0, 1),
    WEST(4, 1, "west", Axis.X, -1, 0, 0),
    EAST(5, 3, "east", Axis.X, 1, 0, 0);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};
    private final int data3d;
    private final int data2d;
    private final String name;
    private final Axis axis;
    private final int stepX, stepY, stepZ;

    Direction(int data3d, int data2d, String name, Axis axis, int x, int y, int z) {
        this.data3d = data3d; this.data2d = data2d; this.name = name; this.axis = axis; stepX = x; stepY = y; stepZ = z;
    }

    public int get3DDataValue() { return data3d; }
    public int get2DDataValue() { return data2d; }
    public static Direction from3DDataValue(int v) { return values()[Math.abs(v % 6)]; }
    public static Direction from2DDataValue(int v) { return BY_2D[Math.floorMod(v, 4)]; }
    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }
    public float toYRot() { return (data2d & 3) * 90.0f; }
    public Direction getOpposite() { return from3DDataValue(data3d ^ 1); }
    public Direction getClockWise() {
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this); };
    }
    public Axis getAxis() { return axis; }
    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }
    public String getName() { return name; }
    @Override public String toString() { return name; }

    public enum Axis {
        X("x"), Y("y"), Z("z");
        private final String name;
        Axis(String name) { this.name = name; }
        public int choose(int x, int y, int z) { return switch (this) { case X -> x; case Y -> y; case Z -> z; }; }
        public double choose(double x, double y, double z) { return switch (this) { case X -> x; case Y -> y; case Z -> z; }; }
        public String getName() { return name; }
        @Override public String toString() { return name; }
    }

    public enum Plane implements Iterable<Direction> {
        /**
         * Only the horizontal plane exists in this stub, while Minecraft's Direction.Plane also
         * has VERTICAL, holding UP and DOWN.
         */
        HORIZONTAL(NORTH, EAST, SOUTH, WEST);
        private final Direction[] faces;
        Plane(Direction... faces) { this.faces = faces; }
        public boolean test(Direction d) { return Arrays.asList(faces).contains(d); }
        public Stream<Direction> stream() { return Arrays.stream(faces); }
        @Override public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
    }
}
