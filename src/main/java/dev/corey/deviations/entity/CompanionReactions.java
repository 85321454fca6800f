/*
 * Encodes a timed companion reaction into one long and decodes its type and animation time. stamp
 * shifts the game time left by three and stores the type in the freed bits; type and time reverse
 * this and report a reaction only within DURATION ticks after it was stamped.
 */
package dev.corey.deviations.entity;

public final class CompanionReactions {
    public static final int NONE = 0;
    public static final int FED = 1;
    public static final int SUCCESS = 2;
    public static final int VALUABLE = 3;
    public static final int DURATION = 40;
    public static final int COOLDOWN = 100;

    private CompanionReactions() {
    }

    public static boolean valid(int type) {
        return type >= FED && type <= VALUABLE;
    }

    // Packs the game time into the upper bits and the reaction type into the low three bits.
    public static long stamp(long gameTime, int type) {
        return gameTime << 3 | type;
    }

    public static int type(long stamp, long gameTime) {
        int type = (int) (stamp & 7);
        long elapsed = gameTime - (stamp >>> 3);
        // A stamp made at time 1000 with SUCCESS reports SUCCESS from 1000 to 1039 and NONE before
        // 1000 or from 1040 on.
        return stamp == 0L || !valid(type) || elapsed < 0L || elapsed >= DURATION ? NONE : type;
    }

    public static float time(long stamp, long gameTime, float partialTick) {
        if (type(stamp, gameTime) == NONE) return 0.0F;
        // Adds the partial tick for smooth animation, kept within 0..DURATION.
        return Math.clamp(gameTime - (stamp >>> 3) + partialTick, 0.0F, DURATION);
    }
}
