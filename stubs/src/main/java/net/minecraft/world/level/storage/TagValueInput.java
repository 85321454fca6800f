// Stand-in for Minecraft's TagValueInput: a ValueInput reading from a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final CompoundTag input;

    TagValueInput(ProblemReporter reporter, CompoundTag input) { this.reporter = reporter; this.input = input; }

    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) { return new TagValueInput(reporter, tag); }

    @Override public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag t = input.get(key);
        if (t == null) return Optional.empty();
        try { return Optional.of(codec.decode(t)); } catch (RuntimeException e) { reporter.report("Failed to decode " + key + ": " + e.getMessage()); return Optional.empty(); }
    }
    @Override public ValueInput childOrEmpty(String key) { return new TagValueInput(reporter, input.getCompoundOrEmpty(key)); }
    @Override public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        List<T> out = new ArrayList<>();
        for (Tag t : input.getListOrEmpty(key)) {
            try { out.add(codec.decode(t)); } catch (RuntimeException e) { reporter.report("Failed to decode entry of " + key + ": " + e.getMessage()); }
        }
        return new TypedInputList<>() {
            @Override public boolean isEmpty() { return out.isEmpty(); }
            @Override public Stream<T> stream() { return out.stream(); }
            @Override public Iterator<T> iterator() { return out.iterator(); }
        };
    }
    @Override public boolean getBooleanOr(String key, boolean d) { return input.getBooleanOr(key, d); }
    @Override public byte getByteOr(String key, byte d) { return input.getByteOr(key, d); }
    @Override public short getShortOr(String key, short d) { return input.getShortOr(key, d); }
    @Override public int getIntOr(String key, int d) { return input.getIntOr(key, d); }
    @Override public Optional<Long> getLong(String key) { return input.getLong(key); }
    @Override public float getFloatOr(String key, float d) { return input.getFloatOr(key, d); }
    @Override public double getDoubleOr(String key, double d) { return input.getDoubleOr(key, d); }
    @Override public String getStringOr(String key, String d) { return input.getStringOr(key, d); }
    @Override public Optional<int[]> getIntArray(String key) { return input.getIntArray(key); }
}
