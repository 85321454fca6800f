// Stand-in for Minecraft's RenderType: which way something is drawn, and with which texture (null for none).
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
}
