// Stand-in for Minecraft's DataComponents: the item data kinds this mod names, registered plainly.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", CustomData.CODEC);
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", ItemContainerContents.CODEC);
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = register("written_book_content", WrittenBookContent.CODEC);

    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", ItemEnchantments.CODEC);

    private DataComponents() {}

    /**
     * Types here carry only a save codec, while the game's also carry a network codec and are
     * built through a builder.
     */
    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name), new DataComponentType<>(codec));
    }
}
