// Stand-in for Minecraft's Item: an item kind with its default components and use hooks, done plainly.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final Map<DataComponentType<?>, Object> components;
    private final int maxStackSize;
    private final Rarity rarity;
    private final ResourceKey<Item> id;
    private final boolean blockDescriptionPrefix;
    private Holder.Reference<Item> holder;

    public Item(Properties properties) {
        this.components = new LinkedHashMap<>(properties.components);
        this.maxStackSize = properties.maxStackSize;
        this.rarity = properties.rarity;
        this.id = properties.id;
        this.blockDescriptionPrefix = properties.blockDescriptionPrefix;
    }

    public static Item byBlock(Block block) {
        Item air = Items.AIR;
        Item item = BY_BLOCK.get(block);
        return item == null ? air : item;
    }

    @Override public Item asItem() { return this; }

    public Holder.Reference<Item> builtInRegistryHolder() {
        if (holder == null) holder = BuiltInRegistries.ITEM.createIntrusiveHolder(this);
        return holder;
    }

    @SuppressWarnings("unchecked")
    <T> T defaultComponent(DataComponentType<T> type) { return (T) components.get(type); }

    public int getDefaultMaxStackSize() { return maxStackSize; }
    public Rarity getRarity() { return rarity; }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public String getDescriptionId() {
        // Minecraft fixes the description id when the item is built and requires an id; this stub
        // derives it per call, falling back to the registry key or "unregistered".
        Identifier key = id != null ? id.identifier() : BuiltInRegistries.ITEM.getKey(this);
        return (blockDescriptionPrefix ? "block." : "item.") + (key == null ? "unregistered" : key.getNamespace() + "." + key.getPath().replace('/', '.'));
    }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }

    /**
     * Always PASS here, whereas Minecraft's Item.use first acts on food, equippable and similar
     * components of the held stack.
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {}
    public boolean canFitInsideContainerItems() { return true; }

    @Override public String toString() {
        Identifier key = BuiltInRegistries.ITEM.getKey(this);
        return key == null ? "Item{unregistered}" : key.toString();
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }

    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        private int maxStackSize = 64;
        private Rarity rarity = Rarity.COMMON;
        private ResourceKey<Item> id;
        private boolean blockDescriptionPrefix;

        public Properties setId(ResourceKey<Item> id) { this.id = id; return this; }
        public Properties stacksTo(int maxStackSize) { this.maxStackSize = maxStackSize; return this; }
        public Properties rarity(Rarity rarity) { this.rarity = rarity; return this; }
        public <T> Properties component(DataComponentType<T> type, T value) { components.put(type, value); return this; }
        public Properties useBlockDescriptionPrefix() { this.blockDescriptionPrefix = true; return this; }
    }
}
