// Stand-in for Minecraft's RenderTypes: the render types this mod draws with.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {}

    /**
     * Each method builds a record holding only a name and a texture, with no shader, blending or
     * vertex format, unlike Minecraft's render types.
     */
    public static RenderType entityCutout(Identifier texture) { return new RenderType("entity_cutout", texture); }
    public static RenderType entityTranslucent(Identifier texture) { return new RenderType("entity_translucent", texture); }
    public static RenderType entityTranslucentCullItemTarget(Identifier texture) { return new RenderType("entity_translucent_cull_item_target", texture); }
    public static RenderType eyes(Identifier texture) { return new RenderType("eyes", texture); }
    public static RenderType outline(Identifier texture) { return new RenderType("outline", texture); }
    public static RenderType lightning() { return new RenderType("lightning", null); }
    public static RenderType lines() { return new RenderType("lines", null); }
}
