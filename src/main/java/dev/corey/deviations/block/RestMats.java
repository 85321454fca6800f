/*
 * Registers five resting-mat blocks, one per color. Each is built through mat with the same low
 * strength, wool sound and no occlusion, and is paired with a block item under the same id. The
 * static fields run these registrations when the class is first initialised. ALL keeps them in
 * declaration order, and register adds them to the functional-blocks creative tab in that order.
 */
package dev.corey.deviations.block;

import dev.corey.deviations.Deviations;

import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

// Resting mats: one wool block shape in five colors, each registered with its block item.
public final class RestMats {

    public static final RestMatBlock OCHRE = mat("ochre");
    public static final RestMatBlock RUST = mat("rust");
    public static final RestMatBlock SAGE = mat("sage");
    public static final RestMatBlock FOREST = mat("forest");
    public static final RestMatBlock BLUE = mat("blue");

    public static final List<RestMatBlock> ALL = List.of(OCHRE, RUST, SAGE, FOREST, BLUE);

    private static RestMatBlock mat(String color) {
        // Ids follow the pattern color plus "_resting_mat" in the mod namespace, for example
        // ochre_resting_mat.
        Identifier id = Deviations.id(color + "_resting_mat");
        ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, id);
        // The block key goes on the properties before construction; strength 0.1 lets the mat
        // break almost at once, and noOcclusion stops it from hiding the faces of neighbouring
        // blocks.
        RestMatBlock block = Registry.register(BuiltInRegistries.BLOCK, blockKey,
                new RestMatBlock(BlockBehaviour.Properties.of().setId(blockKey)
                        .strength(0.1f).sound(SoundType.WOOL).noOcclusion()));
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, id);
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        return block;
    }

    /**
     * Only adds creative-tab entries. Calling this static method initialises the class, so it also
     * triggers the block and item registrations if they have not run yet.
     */
    public static void register() {
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS).register(entries -> {
            for (RestMatBlock mat : ALL) {
                entries.accept(mat);
            }
        });
    }

    private RestMats() {
    }
}
