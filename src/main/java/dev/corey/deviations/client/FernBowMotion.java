/*
 * Holds pure curves for the fern bow, mapping draw progress or release progress to animation
 * weights through CompanionMotion.settle. A negative release value means not yet released. These
 * curves drive FernBowChargeLayer's glow, ring and nock positions.
 */
package dev.corey.deviations.client;

public final class FernBowMotion {
    public static final float STRING_PULL = 8.2F;
    public static final float DRAW_GRIP_Y = 3.0F;
    public static final float DRAW_GRIP_Z = 0.0F;

    private FernBowMotion() {
    }

    /**
     * pitch is accepted but ignored, so every pitch gives the same 8.2.
     */
    public static float stringPull(float pitch) {
        return STRING_PULL;
    }

    /**
     * Scales the full pull from 0.78 to 1 of it. For example, draw 0 gives 6.396 and draw 1 gives
     * 8.2.
     */
    public static float nockPull(float draw, float pitch) {
        float full = stringPull(pitch);
        return full * (0.78F + 0.22F * draw);
    }

    public static float pull(float draw) {
        return CompanionMotion.settle((draw - 0.08F) / 0.76F);
    }

    public static float follow(float release) {
        return release < 0.0F ? 0.0F : CompanionMotion.settle(release / 0.24F);
    }

    public static float lower(float release) {
        return release < 0.0F ? 1.0F : CompanionMotion.settle((release - 0.32F) / 0.64F);
    }

    /**
     * While drawing, this follows pull. After release, the settle argument reaches 1 by release
     * 0.12, letting the string snap back quickly.
     */
    public static float string(float release, float draw) {
        return release < 0.0F
                ? pull(draw)
                : 1.0F - CompanionMotion.settle(release / 0.12F);
    }

    public static float charge(float draw) {
        return CompanionMotion.settle((draw - 0.18F) / 0.32F);
    }

    public static float ring(float draw) {
        return CompanionMotion.settle((draw - 0.84F) / 0.08F);
    }

    public static float releaseGlow(float release) {
        return release < 0.0F ? 0.0F : 1.0F - CompanionMotion.settle((release - 0.20F) / 0.48F);
    }

}
