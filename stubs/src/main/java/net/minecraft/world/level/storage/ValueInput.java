// Stand-in for Minecraft's ValueInput: where an object reads its saved values back.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;
import java.util.stream.Stream;

public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);
    ValueInput childOrEmpty(String key);
    <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec);
    boolean getBooleanOr(String key, boolean d);
    byte getByteOr(String key, byte d);
    short getShortOr(String key, short d);
    int getIntOr(String key, int d);
    Optional<Long> getLong(String key);
    float getFloatOr(String key, float d);
    double getDoubleOr(String key, double d);
    String getStringOr(String key, String d);
    Optional<int[]> getIntArray(String key);

    interface TypedInputList<T> extends Iterable<T> {
        boolean isEmpty();
        Stream<T> stream();
    }
}
