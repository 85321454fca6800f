// Stand-in for Minecraft's CompoundTag: a map of named tags, done plainly.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    /**
     * Keeps keys in insertion order, so keySet and toString follow put order, while the game's map
     * is unordered.
     */
    public CompoundTag() { this(new LinkedHashMap<>()); }
    private CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    /**
     * A null value is stored as given, where the game refuses it with an IllegalArgumentException.
     */
    public Tag put(String key, Tag value) { return tags.put(key, value); }
    public void putString(String key, String v) { tags.put(key, StringTag.valueOf(v)); }
    public void putInt(String key, int v) { tags.put(key, IntTag.valueOf(v)); }
    public void putLong(String key, long v) { tags.put(key, LongTag.valueOf(v)); }
    public void putShort(String key, short v) { tags.put(key, ShortTag.valueOf(v)); }
    public void putByte(String key, byte v) { tags.put(key, ByteTag.valueOf(v)); }
    public void putFloat(String key, float v) { tags.put(key, FloatTag.valueOf(v)); }
    public void putDouble(String key, double v) { tags.put(key, DoubleTag.valueOf(v)); }
    public void putBoolean(String key, boolean v) { tags.put(key, ByteTag.valueOf((byte) (v ? 1 : 0))); }
    public void putIntArray(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }
    public <T> void store(String key, Codec<T> codec, T value) { tags.put(key, codec.encode(value)); }
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag t = tags.get(key);
        if (t == null) return Optional.empty();
        try { return Optional.of(codec.decode(t)); } catch (RuntimeException e) { return Optional.empty(); }
    }

    public Tag get(String key) { return tags.get(key); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public Tag remove(String key) { return tags.remove(key); }
    public Set<String> keySet() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }

    private Optional<NumericTag> number(String key) { return tags.get(key) instanceof NumericTag n ? Optional.of(n) : Optional.empty(); }
    /**
     * These typed Optional getters are private here but public in the game, so callers use
     * getLong, getIntArray or the Or forms.
     */
    private Optional<Integer> getInt(String key) { return number(key).map(NumericTag::intValue); }
    public Optional<Long> getLong(String key) { return number(key).map(NumericTag::longValue); }
    private Optional<Short> getShort(String key) { return number(key).map(NumericTag::shortValue); }
    private Optional<Byte> getByte(String key) { return number(key).map(NumericTag::byteValue); }
    private Optional<Float> getFloat(String key) { return number(key).map(NumericTag::floatValue); }
    private Optional<Double> getDouble(String key) { return number(key).map(NumericTag::doubleValue); }
    private Optional<Boolean> getBoolean(String key) { return number(key).map(n -> n.byteValue() != 0); }
    private Optional<String> getString(String key) { return tags.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty(); }
    public Optional<int[]> getIntArray(String key) { return tags.get(key) instanceof IntArrayTag a ? Optional.of(a.getAsIntArray()) : Optional.empty(); }
    private Optional<CompoundTag> getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty(); }
    private Optional<ListTag> getList(String key) { return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty(); }

    public int getIntOr(String key, int d) { return getInt(key).orElse(d); }
    public short getShortOr(String key, short d) { return getShort(key).orElse(d); }
    public byte getByteOr(String key, byte d) { return getByte(key).orElse(d); }
    public float getFloatOr(String key, float d) { return getFloat(key).orElse(d); }
    public double getDoubleOr(String key, double d) { return getDouble(key).orElse(d); }
    public boolean getBooleanOr(String key, boolean d) { return getBoolean(key).orElse(d); }
    public String getStringOr(String key, String d) { return getString(key).orElse(d); }
    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }
    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    @Override public CompoundTag copy() { CompoundTag t = new CompoundTag(); tags.forEach((k, v) -> t.tags.put(k, v.copy())); return t; }
    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    /**
     * Prints Java map form, not SNBT.
     */
    @Override public String toString() { return tags.toString(); }
}
