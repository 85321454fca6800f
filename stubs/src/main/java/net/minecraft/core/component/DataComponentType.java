// Stand-in for Minecraft's DataComponentType: a registered kind of item data, with its save codec.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

public class DataComponentType<T> {
    private final Codec<T> codec;

    public DataComponentType(Codec<T> codec) { this.codec = codec; }

    public Codec<T> codec() { return codec; }
}
