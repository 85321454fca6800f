// Stand-in for Minecraft's EntityRenderState: what a renderer read from an entity for one frame.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x, y, z;
    public float ageInTicks;
    public int lightCoords;
    public boolean isInvisible;
    public int outlineColor;

    public boolean appearsGlowing() { return outlineColor != 0; }
}
