// Stand-in for LambDynamicLights' ItemLightSourceManager: item light sources; this mod registers none, so it holds nothing.
package dev.lambdaurora.lambdynlights.api.item;

public class ItemLightSourceManager {
}
