// Stand-in for LambDynamicLights' DynamicLightsInitializer: the entrypoint a mod gives to register its light sources.
package dev.lambdaurora.lambdynlights.api;

public interface DynamicLightsInitializer {
    void onInitializeDynamicLights(DynamicLightsContext context);
}
