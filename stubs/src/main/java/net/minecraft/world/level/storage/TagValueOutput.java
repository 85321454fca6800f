// Stand-in for Minecraft's TagValueOutput: a ValueOutput writing into a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final CompoundTag output;

    TagValueOutput(ProblemReporter reporter, CompoundTag output) { this.reporter = reporter; this.output = output; }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider lookup) { return new TagValueOutput(reporter, new CompoundTag()); }

    public CompoundTag buildResult() { return output; }

    @Override public void putString(String key, String value) { output.putString(key, value); }
    @Override public void putInt(String key, int value) { output.putInt(key, value); }
    @Override public void putLong(String key, long value) { output.putLong(key, value); }
    @Override public void putShort(String key, short value) { output.putShort(key, value); }
    @Override public void putByte(String key, byte value) { output.putByte(key, value); }
    @Override public void putFloat(String key, float value) { output.putFloat(key, value); }
    @Override public void putDouble(String key, double value) { output.putDouble(key, value); }
    @Override public void putBoolean(String key, boolean value) { output.putBoolean(key, value); }
    @Override public void putIntArray(String key, int[] value) { output.putIntArray(key, value); }
    @Override public <T> void store(String key, Codec<T> codec, T value) {
        try { output.put(key, codec.encode(value)); } catch (RuntimeException e) { reporter.report("Failed to encode " + key + ": " + e.getMessage()); }
    }
    @Override public ValueOutput child(String key) { CompoundTag t = new CompoundTag(); output.put(key, t); return new TagValueOutput(reporter, t); }
    @Override public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
        ListTag list = new ListTag();
        output.put(key, list);
        return value -> {
            try { list.add(codec.encode(value)); } catch (RuntimeException e) { reporter.report("Failed to encode entry of " + key + ": " + e.getMessage()); }
        };
    }
}
