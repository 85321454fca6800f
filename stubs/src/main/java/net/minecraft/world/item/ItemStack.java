// Stand-in for Minecraft's ItemStack: an item, a count and changed components, done plainly.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    private static final Object REMOVED = new Object();
    public static final ItemStack EMPTY = new ItemStack((Void) null);
    public static final Codec<ItemStack> CODEC = Codec.of(ItemStack::save, ItemStack::load);
    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.of(
            stack -> stack.isEmpty() ? new CompoundTag() : save(stack),
            tag -> tag instanceof CompoundTag c && !c.contains("id") ? EMPTY : load(tag));

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> patch;

    private ItemStack(Void empty) {
        this.item = null;
        this.patch = new LinkedHashMap<>();
    }
    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
        this.patch = new LinkedHashMap<>();
    }
    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> patch) {
        this.item = item;
        this.count = count;
        this.patch = new LinkedHashMap<>(patch);
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public Holder<Item> getItemHolder() { return getItem().builtInRegistryHolder(); }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void grow(int amount) { setCount(getCount() + amount); }
    public void shrink(int amount) { grow(-amount); }
    public void limitSize(int max) { if (!isEmpty() && count > max) setCount(max); }
    /**
     * Read from the item's properties, so a max stack size component set on the stack is ignored,
     * unlike Minecraft, which reads that component.
     */
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }
    /**
     * Minecraft also treats a damaged damageable stack as not stackable; this stub checks only the
     * size.
     */
    public boolean isStackable() { return getMaxStackSize() > 1; }

    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return getItem().builtInRegistryHolder().is(tag); }
    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }
    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, patch); }
    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }
    public void consume(int amount, LivingEntity user) {
        if (!(user instanceof Player player && player.getAbilities().instabuild)) shrink(amount);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Object value = patch.get(type);
        if (value == REMOVED) return null;
        return value != null ? (T) value : isEmpty() ? null : (T) item.defaultComponent(type);
    }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }
    public boolean has(DataComponentType<?> type) { return get(type) != null; }
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        T old = get(type);
        Object base = item.defaultComponent(type);
        if (Objects.equals(base, value)) patch.remove(type);
        else patch.put(type, value == null ? REMOVED : value);
        return old;
    }
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        set(type, null);
        return old;
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        patch.forEach((type, value) -> {
            if (value == REMOVED) builder.remove(type);
            else builder.set((DataComponentType) type, value);
        });
        return builder.build();
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments current = getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        set(DataComponents.ENCHANTMENTS, current.with(enchantment, level));
    }

    /**
     * Always the item's name here; Minecraft's getHoverName prefers a custom name set on the
     * stack.
     */
    public Component getHoverName() { return getItem().getName(this); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.item == b.item && a.patch.equals(b.patch);
    }
    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override public String toString() { return getCount() + " " + getItem() + (patch.isEmpty() ? "" : " " + patch); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Tag save(ItemStack stack) {
        // An empty stack throws here, where Minecraft's codec returns an error result instead.
        if (stack.isEmpty()) throw new IllegalStateException("An empty stack cannot be saved here");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(stack.item).toString());
        tag.putInt("count", stack.count);
        CompoundTag components = new CompoundTag();
        stack.patch.forEach((type, value) -> {
            String key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString();
            if (value == REMOVED) components.put("!" + key, new CompoundTag());
            else if (type.codec() != null) components.put(key, ((Codec) type.codec()).encode(value));
        });
        if (!components.isEmpty()) tag.put("components", components);
        return tag;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ItemStack load(Tag raw) {
        CompoundTag tag = (CompoundTag) raw;
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(tag.getStringOr("id", "")));
        if (item == null || item == Items.AIR) throw new IllegalArgumentException("Unknown item in " + tag);
        // The count is taken as stored, defaulting to 1; Minecraft's codec only accepts counts
        // from 1 to 99.
        ItemStack stack = new ItemStack(item, tag.getIntOr("count", 1));
        CompoundTag components = tag.getCompoundOrEmpty("components");
        for (String key : components.keySet()) {
            boolean removed = key.startsWith("!");
            DataComponentType type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(removed ? key.substring(1) : key));
            // Unknown component ids are skipped here, whereas Minecraft's codec rejects them.
            if (type == null || !removed && type.codec() == null) continue;
            stack.patch.put(type, removed ? REMOVED : type.codec().decode(components.get(key)));
        }
        return stack;
    }
}
