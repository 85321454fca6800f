// Stand-in for Minecraft's ItemStackRenderState: the item a resolver chose to show, submitted as one item node.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
    ItemStack stack = ItemStack.EMPTY;

    public void clear() { stack = ItemStack.EMPTY; }

    public boolean isEmpty() { return stack.isEmpty(); }

    public void submit(PoseStack poses, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        if (!isEmpty()) collector.submitItem(poses, stack, light, overlay, outlineColor);
    }
}
