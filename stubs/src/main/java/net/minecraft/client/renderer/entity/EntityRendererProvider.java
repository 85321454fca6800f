// Stand-in for Minecraft's EntityRendererProvider: makes a renderer from the shared renderer context.
package net.minecraft.client.renderer.entity;

import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    class Context {
        private final Map<ModelLayerLocation, LayerDefinition> layers;
        private final ItemModelResolver itemModelResolver;
        private final Font font;

        public Context(Map<ModelLayerLocation, LayerDefinition> layers, ItemModelResolver itemModelResolver, Font font) {
            this.layers = layers; this.itemModelResolver = itemModelResolver; this.font = font;
        }

        public ModelPart bakeLayer(ModelLayerLocation location) {
            LayerDefinition layer = layers.get(location);
            if (layer == null) throw new IllegalArgumentException("No model for layer " + location);
            return layer.bakeRoot();
        }

        public ItemModelResolver getItemModelResolver() { return itemModelResolver; }

        public Font getFont() { return font; }
    }
}
