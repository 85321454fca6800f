// Stand-in for LambDynamicLights' DynamicLightsContext: what an initializer is handed; here only the entity light source manager.
package dev.lambdaurora.lambdynlights.api;

import dev.lambdaurora.lambdynlights.api.entity.EntityLightSourceManager;

public class DynamicLightsContext {
    private final EntityLightSourceManager entityLightSourceManager = new EntityLightSourceManager();

    public EntityLightSourceManager entityLightSourceManager() { return entityLightSourceManager; }
}
