// Stand-in for Minecraft's UUIDUtil: the UUID codec, saved as four ints.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.UUID;

public final class UUIDUtil {
    public static final Codec<UUID> CODEC = Codec.INT_ARRAY.xmap(UUIDUtil::uuidFromIntArray, UUIDUtil::uuidToIntArray);

    private UUIDUtil() {}

    private static UUID uuidFromIntArray(int[] a) {
        // A wrong length throws here, whereas Minecraft's codec returns a decode error.
        if (a.length != 4) throw new IllegalArgumentException("Could not read UUID. Expected int-array of length 4, got " + a.length);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }
    private static int[] uuidToIntArray(UUID u) {
        long m = u.getMostSignificantBits(), l = u.getLeastSignificantBits();
        return new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l};
    }
}
