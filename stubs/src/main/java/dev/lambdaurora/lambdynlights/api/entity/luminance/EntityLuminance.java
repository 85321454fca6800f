// Stand-in for LambDynamicLights' EntityLuminance: how bright an entity is, and the registered type it is of.
package dev.lambdaurora.lambdynlights.api.entity.luminance;

import dev.lambdaurora.lambdynlights.api.item.ItemLightSourceManager;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public interface EntityLuminance {
    Type type();

    int getLuminance(ItemLightSourceManager items, Entity entity);

    record Type(Identifier id, EntityLuminance luminance) {
        private static final Map<Identifier, Type> TYPES = new HashMap<>();

        // Registers a type whose only value is the given luminance.
        public static Type registerSimple(Identifier id, EntityLuminance luminance) {
            Type type = new Type(id, luminance);
            if (TYPES.putIfAbsent(id, type) != null) throw new IllegalStateException("Duplicate entity luminance type " + id);
            return type;
        }
    }
}
