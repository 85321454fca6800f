// Stand-in for DataFixerUpper's MapCodec: writes a value as named entries of a CompoundTag.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Reads and writes a CompoundTag directly instead of working through DynamicOps and DataResult as
 * DataFixerUpper's MapCodec does.
 */
public abstract class MapCodec<A> {
    public abstract void encode(A value, CompoundTag into);
    public abstract A decode(CompoundTag from);

    public static <A> MapCodec<A> of(BiConsumer<? super A, CompoundTag> encoder, Function<CompoundTag, ? extends A> decoder) {
        return new MapCodec<>() {
            @Override public void encode(A value, CompoundTag into) { encoder.accept(value, into); }
            @Override public A decode(CompoundTag from) { return decoder.apply(from); }
        };
    }
    public static <A> MapCodec<A> unit(Supplier<A> value) { return of((v, t) -> {}, t -> value.get()); }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return Codec.of(value -> { CompoundTag t = new CompoundTag(); self.encode(value, t); return t; }, (Tag t) -> self.decode((CompoundTag) t));
    }
}
