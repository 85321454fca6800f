// Stand-in for Minecraft's DimensionType: only whether the dimension has a sky.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight) {
    public static final DimensionType OVERWORLD = new DimensionType(true);
}
