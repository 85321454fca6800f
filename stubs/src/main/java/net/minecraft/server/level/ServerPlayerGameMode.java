// Stand-in for Minecraft's ServerPlayerGameMode: a player's clicks, handed to blocks, items and entities as the host does.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = player.level().getBlockState(hit.getBlockPos());
        // Sneaking skips the block here only when the used hand holds something, while Minecraft
        // checks whether either hand holds an item.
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

    // The player's hit on an entity: a player-attack damage of 1 (an empty hand).
    public boolean attack(Entity entity) {
        return entity.hurtServer(player.level(), player.damageSources().playerAttack(player), 1.0F);
    }

    // The player breaks a block: the block's own hook, its removal, then its drops unless the player prevents them.
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || !player.getAbilities().mayBuild) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        BlockState broken = state.getBlock().playerWillDestroy(level, pos, state, player);
        boolean removed = level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // Drops come here whatever tool is held and the tool takes no wear, while Minecraft needs
        // the correct tool for drops and damages the tool.
        if (removed && !player.preventsBlockDrops()) {
            for (ItemStack drop : Block.getDrops(broken, level, pos, blockEntity, player, player.getItemInHand(InteractionHand.MAIN_HAND))) Block.popResource(level, pos, drop);
        }
        return removed;
    }
}
