// Stand-in for Minecraft's ItemTags: the item tags the mod names, with fixed members from Items.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class ItemTags {
    /**
     * Minecraft's logs tag also holds wood, other stripped logs and nether stems.
     */
    public static final TagKey<Item> LOGS = create("logs").bind(Items.OAK_LOG, Items.SPRUCE_LOG, Items.BIRCH_LOG, Items.JUNGLE_LOG,
            Items.ACACIA_LOG, Items.DARK_OAK_LOG, Items.MANGROVE_LOG, Items.CHERRY_LOG, Items.PALE_OAK_LOG, Items.STRIPPED_OAK_LOG);
    public static final TagKey<Item> PLANKS = create("planks").bind(Items.OAK_PLANKS, Items.SPRUCE_PLANKS, Items.BIRCH_PLANKS,
            Items.JUNGLE_PLANKS, Items.ACACIA_PLANKS, Items.DARK_OAK_PLANKS, Items.MANGROVE_PLANKS, Items.CHERRY_PLANKS, Items.PALE_OAK_PLANKS);

    private ItemTags() {}

    private static TagKey<Item> create(String name) { return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)); }
}
