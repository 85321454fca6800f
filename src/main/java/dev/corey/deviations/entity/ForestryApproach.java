/*
 * Finds a side of a tree trunk where the beaver can stand once natural leaves in the way are
 * trimmed, steers it there, then breaks those leaves. open rejects the job unless companion,
 * owner, game rules, home range and root log all permit work. It then scans each horizontal
 * direction outward, with walkableAfterTrim collecting leaves. Candidate sides are ranked, the
 * first with a safe path is pursued, and the block beside the trunk on that side is returned.
 */
package dev.corey.deviations.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Selects a walkable trunk side and clears only adjacent natural leaves. */
public final class ForestryApproach {
    private ForestryApproach() {
    }

    /**
     * work is the block beside the trunk, entry the standing spot beyond the leaves, and leaves an
     * immutable copy of the blocks to break.
     */
    private record Approach(BlockPos work, BlockPos entry, List<BlockPos> leaves) {
    }

    /**
     * Repeated calls advance the plan: until the companion is within half a block of the entry it
     * only steers or paths there, and leaves are broken on the call that finds it arrived. Null
     * means no usable side.
     */
    public static BlockPos open(
            ServerLevel level,
            DeviationEntity chipper,
            Player owner,
            TreeFellingJob tree
    ) {
        if (tree == null || owner == null || !chipper.isBeaver() || !chipper.isAlive()
                || chipper.isNoAi() || chipper.isPaused() || chipper.isResting()
                || chipper.getEnergy() <= 0 || chipper.order() != CompanionOrder.WORK
                || !chipper.isOwnedBy(owner) || !owner.isAlive() || owner.isSpectator()
                || !owner.getAbilities().mayBuild || owner.level() != level
                || level.getPlayerByUUID(chipper.ownerId()) != owner || !chipper.homeAvailable()
                || !level.getGameRules().get(GameRules.MOB_GRIEFING)
                || !tree.withinHome(chipper.home(), chipper.forestryRadius())
                || !tree.type().enabled(chipper.forestryFilter())
                || !level.hasChunkAt(tree.root()) || !level.mayInteract(owner, tree.root())
                || !level.getBlockState(tree.root()).is(tree.type().log)) {
            return null;
        }
        List<Approach> approaches = new ArrayList<>();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            List<BlockPos> leaves = new ArrayList<>();
            // Walk outward from the trunk until a clear standing spot is found,
            // collecting the natural leaves that must be trimmed on the way.
            for (int distance = 1; distance <= 4 + chipper.talentRank(1); distance++) {
                BlockPos feet = tree.root().relative(direction, distance);
                // Long arithmetic keeps the squared distance from overflowing, and leaving the
                // forestry radius ends this side's scan.
                long dx = (long) feet.getX() - chipper.home().getX();
                long dz = (long) feet.getZ() - chipper.home().getZ();
                if (dx * dx + dz * dz > (long) chipper.forestryRadius() * chipper.forestryRadius()
                        || !walkableAfterTrim(level, owner, tree.type(), feet, leaves)) {
                    // Leaves gathered so far are discarded with the list, because no approach is
                    // added.
                    break;
                }
                if (clear(level, feet) && clear(level, feet.above())) {
                    // Sides already clear at distance 1 need no trimming and are skipped. With
                    // leaves at distances 1 and 2 and a clear spot at 3, work is the distance-1
                    // block and entry the distance-3 spot.
                    if (distance > 1 && !leaves.isEmpty()) {
                        approaches.add(new Approach(
                                tree.root().relative(direction), feet, List.copyOf(leaves)));
                    }
                    break;
                }
                if (distance == 4 + chipper.talentRank(1)) {
                    break;
                }
            }
        }
        // Fewest leaves first, then the entry nearest the companion.
        approaches.sort(Comparator.comparingInt((Approach approach) -> approach.leaves().size())
                .thenComparingDouble(approach -> chipper.distanceToSqr(
                        Vec3.atBottomCenterOf(approach.entry()))));
        for (Approach approach : approaches) {
            boolean reached = chipper.distanceToSqr(Vec3.atBottomCenterOf(approach.entry())) < 0.25;
            Path path = reached
                    ? null : chipper.getNavigation().createPath(approach.entry(), 0);
            // A missing or unsafe path skips to the next side.
            if (!reached && !chipper.safeJobPath(level, path)) {
                continue;
            }
            if (!reached) {
                Vec3 entry = Vec3.atBottomCenterOf(approach.entry());
                // Within one block, steer directly at reduced speed instead of pathing; otherwise
                // moveTo is re-issued only when navigation is idle or every 20 ticks.
                if (chipper.distanceToSqr(entry) < 1.0) {
                    CompanionArrival.steer(chipper, entry, 0.6);
                } else if (chipper.getNavigation().isDone() || chipper.tickCount % 20 == 0) {
                    chipper.getNavigation().moveTo(path, 1.0);
                }
                return approach.work();
            }
            if (approach.leaves().stream().anyMatch(pos -> !level.hasChunkAt(pos)
                    || !level.mayInteract(owner, pos)
                    || !naturalLeaf(level.getBlockState(pos), tree.type()))) {
                // Skip this side if its leaves changed since the approach was planned.
                continue;
            }
            for (BlockPos leaf : approach.leaves()) {
                // Broken without drops, with the companion as the breaker.
                level.destroyBlock(leaf, false, chipper);
            }
            return approach.work();
        }
        return null;
    }

    /**
     * Feet and head must be loaded and free of fluid and block entities, above a sturdy top face.
     * Each must be collision-free or a natural leaf the owner may change. Leaves are appended as
     * found, so a false result may leave a partial set behind.
     */
    private static boolean walkableAfterTrim(
            ServerLevel level,
            Player owner,
            ForestryTarget type,
            BlockPos feet,
            List<BlockPos> leaves
    ) {
        if (!level.hasChunkAt(feet) || !level.hasChunkAt(feet.below())
                || !level.hasChunkAt(feet.above())
                || !level.getBlockState(feet.below())
                .isFaceSturdy(level, feet.below(), Direction.UP)) {
            return false;
        }
        for (BlockPos pos : List.of(feet, feet.above())) {
            if (!level.getFluidState(pos).isEmpty() || level.getBlockEntity(pos) != null) {
                return false;
            }
            if (clear(level, pos)) {
                continue;
            }
            if (!naturalLeaf(level.getBlockState(pos), type) || !level.mayInteract(owner, pos)) {
                return false;
            }
            leaves.add(pos.immutable());
        }
        return true;
    }

    /**
     * Only collision counts, so grass or flowers are open while leaves are not.
     */
    private static boolean clear(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /**
     * The switch has no default, so a new ForestryTarget constant must be mapped here to compile.
     * PERSISTENT is false on leaves grown with a tree and true on player-placed ones.
     */
    private static boolean naturalLeaf(BlockState state, ForestryTarget type) {
        Block leaf = switch (type) {
            case OAK -> Blocks.OAK_LEAVES;
            case SPRUCE -> Blocks.SPRUCE_LEAVES;
            case BIRCH -> Blocks.BIRCH_LEAVES;
            case JUNGLE -> Blocks.JUNGLE_LEAVES;
            case ACACIA -> Blocks.ACACIA_LEAVES;
            case DARK_OAK -> Blocks.DARK_OAK_LEAVES;
            case MANGROVE -> Blocks.MANGROVE_LEAVES;
            case CHERRY -> Blocks.CHERRY_LEAVES;
            case PALE_OAK -> Blocks.PALE_OAK_LEAVES;
        };
        return state.is(leaf) && state.hasProperty(BlockStateProperties.PERSISTENT)
                && !state.getValue(BlockStateProperties.PERSISTENT);
    }
}
