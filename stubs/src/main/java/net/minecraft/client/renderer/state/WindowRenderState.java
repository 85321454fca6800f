// Stand-in for Minecraft's WindowRenderState: window values a frame is drawn with.
package net.minecraft.client.renderer.state;

public class WindowRenderState {
    // Lines are drawn 2.5 pixels wide in the stand-in's 1920-pixel-wide window.
    public float appropriateLineWidth = 2.5F;
}
