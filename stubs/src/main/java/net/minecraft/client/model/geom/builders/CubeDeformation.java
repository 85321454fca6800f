// Stand-in for Minecraft's CubeDeformation: how far a box grows past its size on each axis.
package net.minecraft.client.model.geom.builders;

public record CubeDeformation(float growX, float growY, float growZ) {
    public static final CubeDeformation NONE = new CubeDeformation(0, 0, 0);
}
