// Stand-in for Minecraft's ItemEnchantments: the enchantments on a stack and their levels.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    public static final Codec<ItemEnchantments> CODEC = Codec.of(enchantments -> {
        CompoundTag tag = new CompoundTag();
        enchantments.levels.forEach((holder, level) -> tag.putInt(holder.unwrapKey().orElseThrow().identifier().toString(), level));
        return tag;
    }, raw -> {
        CompoundTag tag = (CompoundTag) raw;
        Map<Holder<Enchantment>, Integer> levels = new LinkedHashMap<>();
        for (String key : tag.keySet()) {
            // Any stored int is kept, 0 when missing; the game's codec accepts only levels from 1
            // to 255.
            BuiltInRegistries.ENCHANTMENT.get(Identifier.parse(key)).ifPresent(holder -> levels.put(holder, tag.getIntOr(key, 0)));
        }
        return new ItemEnchantments(levels);
    });
    private final Map<Holder<Enchantment>, Integer> levels;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) { this.levels = Map.copyOf(levels); }

    public int getLevel(Holder<Enchantment> enchantment) {
        for (Map.Entry<Holder<Enchantment>, Integer> e : levels.entrySet()) if (e.getKey().value() == enchantment.value()) return e.getValue();
        return 0;
    }
    public ItemEnchantments with(Holder<Enchantment> enchantment, int level) {
        Map<Holder<Enchantment>, Integer> next = new LinkedHashMap<>();
        levels.forEach((holder, l) -> { if (holder.value() != enchantment.value()) next.put(holder, l); });
        if (level > 0) next.put(enchantment, level);
        return new ItemEnchantments(next);
    }
    public boolean isEmpty() { return levels.isEmpty(); }
    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.levels.equals(levels); }
    @Override public int hashCode() { return levels.hashCode(); }
    @Override public String toString() { return levels.toString(); }
}
