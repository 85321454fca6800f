// Stand-in for Minecraft's GameRenderer: holds the frame's render state.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.GameRenderState;

public class GameRenderer {
    private final GameRenderState gameRenderState = new GameRenderState();

    public GameRenderState gameRenderState() { return gameRenderState; }
}
