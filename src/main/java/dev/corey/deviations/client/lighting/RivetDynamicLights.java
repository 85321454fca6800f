/*
 * Feeds the mining rat's headlamp into LambDynamicLights. When the dynamic-lights API initializes,
 * it stores the context and registers LAMP for Deviations.MINING_RAT. luminance() then asks the
 * stored context's entity light manager for an entity's light level, so it throws if called before
 * onInitializeDynamicLights has run.
 */
package dev.corey.deviations.client.lighting;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.entity.DeviationEntity;
import dev.lambdaurora.lambdynlights.api.DynamicLightsContext;
import dev.lambdaurora.lambdynlights.api.DynamicLightsInitializer;
import dev.lambdaurora.lambdynlights.api.entity.luminance.EntityLuminance;
import dev.lambdaurora.lambdynlights.api.item.ItemLightSourceManager;

import net.minecraft.world.entity.Entity;

public final class RivetDynamicLights implements DynamicLightsInitializer {
    /**
     * type() reads TYPE when it is called, so the forward reference to the field declared below
     * compiles; a call made before TYPE is assigned would see null.
     */
    private static final EntityLuminance LAMP = new EntityLuminance() {
        @Override
        public Type type() {
            return TYPE;
        }

        @Override
        public int getLuminance(ItemLightSourceManager items, Entity entity) {
            // Gives level 14 only to a DeviationEntity whose headlamp is on; every other case
            // gives 0.
            return entity instanceof DeviationEntity rat && rat.isHeadlampOn() ? 14 : 0;
        }
    };
    private static final EntityLuminance.Type TYPE = EntityLuminance.Type.registerSimple(Deviations.id("headlamp"), LAMP);
    private static DynamicLightsContext lighting;

    @Override
    public void onInitializeDynamicLights(DynamicLightsContext context) {
        // Kept so the static luminance() can reach the entity light manager later.
        lighting = context;
        context.entityLightSourceManager().onRegisterEvent().register(manager ->
                manager.register(Deviations.MINING_RAT, LAMP));
    }

    public static int luminance(Entity entity) {
        if (lighting == null) throw new IllegalStateException("Headlamp lighting integration did not initialize");
        return lighting.entityLightSourceManager().getLuminance(entity);
    }
}
