// Stand-in for Fabric API's creative tab output: collects the stacks a listener adds to a tab.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class FabricCreativeModeTabOutput {
    public final List<ItemStack> stacks = new ArrayList<>();

    public void accept(ItemLike item) {
        stacks.add(new ItemStack(item));
    }
}
