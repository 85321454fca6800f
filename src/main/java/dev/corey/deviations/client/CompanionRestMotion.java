/*
 * Turns the render state's rangerRest value into two eased curves, one for the body pose and one
 * for attention, each with its own starting threshold.
 */
package dev.corey.deviations.client;

public final class CompanionRestMotion {
    private CompanionRestMotion() {}

    public static float body(DeviationRenderState s) {
        return s.campfireAmount > 0f
                ? CompanionMotion.settle(s.rangerRest)
                : CompanionMotion.settle(s.resting
                ? s.rangerRest / 0.86f
                : (s.rangerRest - 0.06f) / 0.94f);
    }

    public static float attention(DeviationRenderState s) {
        return s.campfireAmount > 0f
                ? CompanionMotion.settle(s.rangerRest)
                : CompanionMotion.settle((s.rangerRest - (s.resting ? 0.24f : 0.38f))
                / (s.resting ? 0.76f : 0.62f));
    }
}
