// Stand-in for Fabric API's ModelLayerRegistry: the layer definition registered for each model layer.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public final class ModelLayerRegistry {
    private static final Map<ModelLayerLocation, Supplier<LayerDefinition>> LAYERS = new LinkedHashMap<>();

    private ModelLayerRegistry() {}

    public static void registerModelLayer(ModelLayerLocation location, Supplier<LayerDefinition> provider) { LAYERS.put(location, provider); }

    // Builds every registered layer definition, as the game does when it loads its models.
    public static Map<ModelLayerLocation, LayerDefinition> createLayerDefinitions() {
        Map<ModelLayerLocation, LayerDefinition> layers = new LinkedHashMap<>();
        LAYERS.forEach((location, provider) -> layers.put(location, provider.get()));
        return layers;
    }
}
