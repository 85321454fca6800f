// Stand-in for Minecraft's ItemModelResolver: fills an item render state with the stack to show (every item looks like itself here).
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemModelResolver {
    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, LivingEntity entity) {
        state.stack = stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
    }
}
