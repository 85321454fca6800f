/*
 * Replants a felled tree's sapling positions all at once, paying from the owner's containment box
 * or a supplied pouch. tryReplant validates the owner and box and picks one container that alone
 * holds enough saplings. It then records the original blocks, reserves exact slot amounts, places
 * and verifies every sapling, and only then removes items. Any failure after placement puts back
 * the recorded blocks through rollback.
 */
package dev.corey.deviations.entity;

import dev.corey.deviations.block.ContainmentBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;

/** Atomic sapling replanting paid for from the Beaver box or a pouch. */
public final class ForestryWork {
    private ForestryWork() {
    }

    /**
     * Sums the stack sizes of every slot holding this type's sapling item; 0 for an empty
     * container.
     */
    public static int supplyCount(Container stock, ForestryTarget type) {
        int count = 0;
        for (int slot = 0; slot < stock.getContainerSize(); slot++) {
            if (stock.getItem(slot).is(type.item)) {
                count += stock.getItem(slot).getCount();
            }
        }
        return count;
    }

    public static boolean tryReplant(
            ServerLevel level,
            Player owner,
            BlockPos home,
            TreeFellingJob job
    ) {
        // Without a pouch only the box can pay.
        return tryReplant(level, owner, home, job, null);
    }

    public static boolean tryReplant(
            ServerLevel level,
            Player owner,
            BlockPos home,
            TreeFellingJob job,
            Container pouch
    ) {
        if (owner == null || home == null || job == null || !job.isEmpty()
                || !owner.getAbilities().mayBuild || owner.level() != level
                || !level.getGameRules().get(GameRules.MOB_GRIEFING)
                || !level.hasChunkAt(home) || !level.mayInteract(owner, home)
                || !(level.getBlockEntity(home) instanceof ContainmentBlockEntity box)
                || !box.ownedBy(owner.getUUID())) {
            // Only replant for an owner who may build here and still owns the loaded home box.
            return false;
        }
        List<BlockPos> positions = job.plantingPositions();
        ForestryTarget type = job.type();
        if (positions.isEmpty()) {
            return false;
        }
        // Containers are never combined: with four positions, a box holding 3 and a pouch holding
        // 2 fail even though together they hold 5.
        Container stock = supplyCount(box, type) >= positions.size() ? box : pouch;
        if (stock == null || supplyCount(stock, type) < positions.size()) {
            return false;
        }
        BlockState sapling = type.sapling.defaultBlockState();
        // Phase 1: capture exact original blocks and reject the whole tree if any
        // target space or ground cannot be changed by the triggering owner.
        List<BlockState> original = new ArrayList<>(positions.size());
        for (BlockPos pos : positions) {
            if (!safePlantPosition(level, owner, pos, sapling)) {
                return false;
            }
            // Recording the exact state lets rollback restore, for example, cave air rather than
            // plain air.
            original.add(level.getBlockState(pos));
        }
        // Phase 2: reserve the exact physical saplings to consume later.
        int[] take = new int[stock.getContainerSize()];
        int needed = positions.size();
        // Greedy from the first slot: needing 4 with 3 in slot 2 and 6 in slot 5 reserves 3 and 1.
        for (int slot = 0; slot < take.length && needed > 0; slot++) {
            if (stock.getItem(slot).is(type.item)) {
                take[slot] = Math.min(needed, stock.getItem(slot).getCount());
                needed -= take[slot];
            }
        }
        if (needed != 0) {
            return false;
        }
        // Phase 3: write and verify every sapling before altering inventories.
        int placed = 0;
        for (BlockPos pos : positions) {
            // Rechecked per position because earlier placements trigger block updates that may
            // change neighbours.
            if (!safePlantPosition(level, owner, pos, sapling)) {
                // Only the saplings already placed are undone; this position was not written.
                rollback(level, positions, original, type, placed);
                return false;
            }
            if (!level.setBlock(pos, sapling, Block.UPDATE_ALL)
                    || !level.getBlockState(pos).is(type.sapling)) {
                // placed + 1 includes the current position, which rollback restores only if it
                // holds the sapling.
                rollback(level, positions, original, type, placed + 1);
                return false;
            }
            placed++;
        }
        // A second pass after all writes catches saplings removed or left unsupported by later
        // placements.
        for (BlockPos pos : positions) {
            if (!level.getBlockState(pos).is(type.sapling)
                    || !sapling.canSurvive(level, pos)) {
                rollback(level, positions, original, type, placed);
                return false;
            }
        }
        // Phase 4: verify the reserved stack slots still hold enough saplings
        // immediately before consuming.
        for (int slot = 0; slot < take.length; slot++) {
            // Each reserved slot is rechecked, so items are never removed from a slot that no
            // longer holds the reserved amount.
            if (take[slot] > 0 && (!stock.getItem(slot).is(type.item)
                    || stock.getItem(slot).getCount() < take[slot])) {
                rollback(level, positions, original, type, placed);
                return false;
            }
        }
        // Phase 5: consume the exact physical stacks reserved in phase two and
        // mutate inventory only after the in-world tree validates as one unit.
        for (int slot = 0; slot < take.length; slot++) {
            if (take[slot] > 0) {
                stock.removeItem(slot, take[slot]);
            }
        }
        // Marks the container dirty so the removal is saved.
        stock.setChanged();
        return true;
    }

    /**
     * Requires both cells to be loaded, changeable by the owner, and free of block entities and
     * fluid. The target must also be air, and the sapling must be able to survive there.
     */
    private static boolean safePlantPosition(
            ServerLevel level,
            Player owner,
            BlockPos pos,
            BlockState sapling
    ) {
        return level.hasChunkAt(pos) && level.hasChunkAt(pos.below())
                && level.mayInteract(owner, pos) && level.mayInteract(owner, pos.below())
                && level.getBlockState(pos).isAir()
                && level.getBlockEntity(pos) == null
                && level.getBlockEntity(pos.below()) == null
                && level.getFluidState(pos).isEmpty()
                && level.getFluidState(pos.below()).isEmpty()
                && sapling.canSurvive(level, pos);
    }

    /**
     * Restores the first placed positions in order, skipping any that no longer hold this sapling
     * so later changes are not overwritten.
     */
    private static void rollback(
            ServerLevel level,
            List<BlockPos> positions,
            List<BlockState> original,
            ForestryTarget type,
            int placed
    ) {
        for (int index = 0; index < placed; index++) {
            BlockPos pos = positions.get(index);
            if (level.getBlockState(pos).is(type.sapling)) {
                level.setBlock(pos, original.get(index), Block.UPDATE_ALL);
            }
        }
    }
}
