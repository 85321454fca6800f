/*
 * Turns a harvest phase into two eased weights, both 0 for a negative phase. The look weight rises
 * from 0 and fades from 0.22. The gather weight rises from 0.30.
 */
package dev.corey.deviations.client;

public final class ChipperHarvestMotion {
    private ChipperHarvestMotion() {
    }

    public static float look(final float phase) {
        if (phase < 0.0F) return 0.0F;
        return CompanionMotion.settle(phase / 0.12F) * (1.0F - CompanionMotion.settle((phase - 0.22F) / 0.12F));
    }

    public static float gather(final float phase) {
        return phase < 0.0F ? 0.0F : CompanionMotion.settle((phase - 0.30F) / 0.15F);
    }
}
