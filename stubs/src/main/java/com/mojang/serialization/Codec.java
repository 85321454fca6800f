// Stand-in for DataFixerUpper's Codec: a plain two-way mapping between a value and a Tag tree.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Maps values straight to and from Tag trees, throwing on bad input where DataFixerUpper's Codec
 * works through DynamicOps and reports a DataResult error; a tag of the wrong type gives a
 * ClassCastException.
 */
public interface Codec<A> {
    Tag encode(A value);
    A decode(Tag tag);

    static <A> Codec<A> of(Function<? super A, ? extends Tag> encoder, Function<? super Tag, ? extends A> decoder) {
        return new Codec<>() {
            @Override public Tag encode(A value) { return encoder.apply(value); }
            @Override public A decode(Tag tag) { return decoder.apply(tag); }
        };
    }

    Codec<String> STRING = of(StringTag::valueOf, t -> ((StringTag) t).value());
    Codec<Boolean> BOOL = of(b -> ByteTag.valueOf((byte) (b ? 1 : 0)), t -> ((NumericTag) t).byteValue() != 0);
    Codec<Integer> INT = of(IntTag::valueOf, t -> ((NumericTag) t).intValue());
    Codec<Long> LONG = of(LongTag::valueOf, t -> ((NumericTag) t).longValue());
    Codec<Double> DOUBLE = of(DoubleTag::valueOf, t -> ((NumericTag) t).doubleValue());
    Codec<int[]> INT_ARRAY = of(IntArrayTag::new, t -> ((IntArrayTag) t).getAsIntArray());

    static Codec<Integer> intRange(int min, int max) {
        return INT.xmap(i -> {
            // The library's intRange returns an error result here instead of throwing.
            if (i < min || i > max) throw new IllegalArgumentException("Value " + i + " outside of range [" + min + ":" + max + "]");
            return i;
        }, Function.identity());
    }
    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return of(list -> {
            ListTag out = new ListTag();
            for (A a : list) out.add(element.encode(a));
            return out;
        }, t -> {
            List<A> out = new ArrayList<>();
            for (Tag e : (ListTag) t) out.add(element.decode(e));
            return List.copyOf(out);
        });
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return of(b -> self.encode(from.apply(b)), t -> to.apply(self.decode(t)));
    }
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return MapCodec.of((value, tag) -> tag.put(name, self.encode(value)), tag -> {
            Tag t = tag.get(name);
            if (t == null) throw new IllegalArgumentException("No key " + name + " in " + tag);
            return self.decode(t);
        });
    }
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return MapCodec.of((value, tag) -> value.ifPresent(v -> tag.put(name, self.encode(v))),
                tag -> tag.contains(name) ? Optional.of(self.decode(tag.get(name))) : Optional.empty());
    }
}
