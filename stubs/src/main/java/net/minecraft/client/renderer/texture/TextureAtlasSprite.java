// Stand-in for Minecraft's TextureAtlasSprite: names the texture a sprite was loaded from.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public final class TextureAtlasSprite {
    private final Identifier name;

    public TextureAtlasSprite(Identifier name) { this.name = name; }

    public Identifier name() { return name; }
}
