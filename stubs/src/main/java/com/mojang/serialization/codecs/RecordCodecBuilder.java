// Stand-in for DataFixerUpper's RecordCodecBuilder: a record codec from named fields and a constructor.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;

/**
 * Encodes a record by writing each field's getter value into one CompoundTag, and decodes by
 * reading the fields in group order into an array passed to the constructor function.
 */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) { this.getter = getter; this.codec = codec; }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) { return new RecordCodecBuilder<>(getter, codec); }
    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) { return builder.apply(new Instance<>()).codec.codec(); }

    private void encodeField(O value, CompoundTag into) { codec.encode(getter.apply(value), into); }

    private static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> make) {
        MapCodec<O> whole = MapCodec.of((value, tag) -> { for (RecordCodecBuilder<O, ?> f : fields) f.encodeField(value, tag); }, tag -> {
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) values[i] = fields.get(i).codec.decode(tag);
            return make.apply(values);
        });
        return new RecordCodecBuilder<>(Function.identity(), whole);
    }

    public interface Function3<A, B, C, R> { R apply(A a, B b, C c); }
    public interface Function5<A, B, C, D, E, R> { R apply(A a, B b, C c, D d, E e); }
    public interface Function6<A, B, C, D, E, G, R> { R apply(A a, B b, C c, D d, E e, G g); }

    /**
     * Only three-, five- and six-field groups exist here; the library's Instance offers groups of
     * one to sixteen fields.
     */
    public static final class Instance<O> {
        public <A, B, C> P3<O, A, B, C> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c) { return new P3<>(List.of(a, b, c)); }
        public <A, B, C, D, E> P5<O, A, B, C, D, E> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e) { return new P5<>(List.of(a, b, c, d, e)); }
        public <A, B, C, D, E, G> P6<O, A, B, C, D, E, G> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, G> g) { return new P6<>(List.of(a, b, c, d, e, g)); }
    }

    @SuppressWarnings("unchecked")
    public record P3<O, A, B, C>(List<RecordCodecBuilder<O, ?>> fields) {
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function3<A, B, C, O> f) { return build(fields, v -> f.apply((A) v[0], (B) v[1], (C) v[2])); }
    }
    @SuppressWarnings("unchecked")
    public record P5<O, A, B, C, D, E>(List<RecordCodecBuilder<O, ?>> fields) {
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function5<A, B, C, D, E, O> f) { return build(fields, v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4])); }
    }
    @SuppressWarnings("unchecked")
    public record P6<O, A, B, C, D, E, G>(List<RecordCodecBuilder<O, ?>> fields) {
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function6<A, B, C, D, E, G, O> f) { return build(fields, v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (G) v[5])); }
    }
}
