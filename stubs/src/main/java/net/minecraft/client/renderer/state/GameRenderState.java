// Stand-in for Minecraft's GameRenderState: the state of the frame being drawn.
package net.minecraft.client.renderer.state;

public class GameRenderState {
    public final WindowRenderState windowRenderState = new WindowRenderState();
}
