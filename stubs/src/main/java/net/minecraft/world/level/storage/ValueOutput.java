// Stand-in for Minecraft's ValueOutput: where an object writes its saved values.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {
    void putString(String key, String value);
    void putInt(String key, int value);
    void putLong(String key, long value);
    void putShort(String key, short value);
    void putByte(String key, byte value);
    void putFloat(String key, float value);
    void putDouble(String key, double value);
    void putBoolean(String key, boolean value);
    void putIntArray(String key, int[] value);
    <T> void store(String key, Codec<T> codec, T value);
    ValueOutput child(String key);
    <T> TypedOutputList<T> list(String key, Codec<T> codec);

    interface TypedOutputList<T> {
        void add(T value);
    }
}
