// Stand-in for Minecraft's BlockItem: an item that places its block.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Unlike Minecraft's BlockItem, which after placing also applies the stack's block entity data,
 * plays the place sound and emits a game event, this stub only calls setPlacedBy and consumes one
 * item.
 */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() { return block; }

    @Override public InteractionResult useOn(UseOnContext context) { return place(new BlockPlaceContext(context)); }

    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        BlockState state = block.getStateForPlacement(context);
        if (state == null || !state.canSurvive(level, pos)
                || !level.isUnobstructed(state, pos, player == null ? CollisionContext.empty() : CollisionContext.of(player))) {
            return InteractionResult.FAIL;
        }
        if (!level.setBlock(pos, state, 11)) return InteractionResult.FAIL;
        ItemStack stack = context.getItemInHand();
        BlockState placed = level.getBlockState(pos);
        if (placed.is(block)) block.setPlacedBy(level, pos, placed, player, stack);
        stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }
}
