// Stand-in for Minecraft's ServerPlayerGameMode: a player's clicks, handed to blocks, items and entities as the host does.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = player.level().getBlockState(hit.getBlockPos());
        if (!player.isShiftKeyDown() || stack.isEmpty()) {
            InteractionResult result = state.useItemOn(stack, player.level(), player, hand, hit);
            if (result.consumesAction()) return result;
            if (result == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
                InteractionResult empty = state.useWithoutItem(player.level(), player, hit);
                if (empty.consumesAction()) return empty;
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(new UseOnContext(player, hand, hit));
    }

    public InteractionResult useItem(InteractionHand hand) {
        return player.getItemInHand(hand).getItem().use(player.level(), player, hand);
    }

    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        return entity.interact(player, hand, entity.position());
    }
}
