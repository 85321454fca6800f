/*
 * Supplies the spacing and footing rules that rangers share in combat: how far to stay from a
 * threat, whether a block is safe to stand in or path through, and how to retreat. safePath
 * applies safe in route mode to every remaining path node. retreat keeps a current safe path that
 * already leads away. Otherwise it samples candidate spots behind the fox, filters them against
 * the threat, listed creepers and nearby hostiles, ranks them, and paths to the first reachable
 * safe one.
 */
package dev.corey.deviations.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

/** Shared ranged-combat distance and creeper-safe retreat policy. */
final class RangerSpacing {
    static double range(LivingEntity target) {
        // Creepers need the most room: 13 blocks when powered and 9 otherwise; any other target
        // gets 5.
        if (target instanceof Creeper creeper) return creeper.isPowered() ? 13 : 9;
        return 5;
    }

    static double range(DeviationEntity fox, LivingEntity threat) {
        if (threat instanceof Creeper) return range(threat);
        // Threats other than creepers demand spacing only at half health or below: with 20 max
        // health, 10 health gives 5 and 11 gives 0.
        return fox.getHealth() <= fox.getMaxHealth() * 0.5f ? 5 : 0;
    }

    static boolean safe(ServerLevel level, DeviationEntity fox, BlockPos feet) {
        return safe(level, fox, feet, false);
    }

    static boolean safe(ServerLevel level, DeviationEntity fox, BlockPos feet, boolean route) {
        // Unloaded chunks and positions outside build height or beyond the world border are
        // rejected before any block state is read.
        if (!level.hasChunkAt(feet) || !level.hasChunkAt(feet.below())
                || !level.hasChunkAt(feet.above()) || level.isOutsideBuildHeight(feet)
                || !level.getWorldBorder().isWithinBounds(feet)) return false;
        BlockState floor = level.getBlockState(feet.below());
        BlockState lower = level.getBlockState(feet), upper = level.getBlockState(feet.above());
        // The floor's top face must be sturdy and not a damaging block. The feet and head cells
        // must hold no fluid, fire or berry bush and must be empty, with route mode using
        // CompanionEntrances checks in place of collision shapes.
        if (!floor.isFaceSturdy(level, feet.below(), Direction.UP)
                || floor.is(Blocks.MAGMA_BLOCK) || floor.is(Blocks.CAMPFIRE)
                || floor.is(Blocks.SOUL_CAMPFIRE) || floor.is(Blocks.CACTUS)
                || !lower.getFluidState().isEmpty() || !upper.getFluidState().isEmpty()
                || (route ? !CompanionEntrances.routeEmpty(level, fox, feet)
                        : !lower.getCollisionShape(level, feet).isEmpty())
                || (route ? !CompanionEntrances.routeEmpty(level, fox, feet.above())
                        : !upper.getCollisionShape(level, feet.above()).isEmpty())
                || lower.is(Blocks.FIRE) || lower.is(Blocks.SOUL_FIRE)
                || lower.is(Blocks.SWEET_BERRY_BUSH) || upper.is(Blocks.FIRE)
                || upper.is(Blocks.SOUL_FIRE)) return false;
        // The fox's box is shifted so its bottom centre sits on the block, which tests the whole
        // body rather than just two cells.
        net.minecraft.world.phys.AABB box = fox.getBoundingBox()
                .move(Vec3.atBottomCenterOf(feet).subtract(fox.position()));
        return route ? CompanionEntrances.routeClear(level, fox, box) : level.noCollision(fox, box);
    }

    static boolean safePath(ServerLevel level, DeviationEntity fox, Path path) {
        double previous = fox.getY();
        // Starts at the next unvisited node; a path with no nodes left counts as safe.
        for (int i = path.getNextNodeIndex(); i < path.getNodeCount(); ++i) {
            Node node = path.getNode(i);
            // Each node must be a walkable or door type and must change height by at most 1.1 from
            // the previous node (the first is compared with the fox's own y).
            if (node.type != PathType.WALKABLE && node.type != PathType.WALKABLE_DOOR
                    && node.type != PathType.DOOR_OPEN || Math.abs(node.y - previous) > 1.1
                    || !safe(level, fox, node.asBlockPos(), true)) return false;
            previous = node.y;
        }
        return true;
    }

    static boolean retreat(ServerLevel level, DeviationEntity fox, LivingEntity threat,
            List<Creeper> dangers) {
        Path current = fox.getNavigation().getPath();
        // An unfinished safe path is kept if its end lies farther from the threat, by squared
        // distance, than the fox does by more than 1.
        if (current != null && !current.isDone() && current.getEndNode() != null
                && safePath(level, fox, current) && Vec3.atBottomCenterOf(current.getEndNode()
                .asBlockPos()).distanceToSqr(threat.position()) > fox.distanceToSqr(threat) + 1)
            return true;
        // The flee direction is horizontal; when the fox stands on the threat it falls back to
        // positive x.
        Vec3 away = fox.position().subtract(threat.position()).multiply(1, 0, 1);
        if (away.lengthSqr() < 0.001) away = new Vec3(1, 0, 0);
        else away = away.normalize();
        List<LivingEntity> nearby = level.getEntitiesOfClass(LivingEntity.class,
                fox.getBoundingBox().inflate(12),
                entity -> RangerWork.hostileTo(entity, fox, fox.ownerPlayer())).stream()
                .limit(8).toList();
        ArrayList<BlockPos> options = new ArrayList<>();
        // yRot takes radians, so candidates fan out about 37 and 66 degrees to either side, at 4
        // and 6 blocks, level or one block up or down: 30 spots in all.
        for (double angle : new double[]{0, .65, -.65, 1.15, -1.15})
            for (int step : new int[]{4, 6})
                for (int dy : new int[]{0, 1, -1}) {
                    BlockPos spot = BlockPos.containing(fox.position().add(away.yRot((float) angle)
                            .scale(step))).above(dy);
                    // A spot is also dropped if it is closer than the fox to any live listed
                    // creeper, or within 3 blocks of a nearby hostile (less if the fox is already
                    // closer).
                    if (!safe(level, fox, spot) || Vec3.atBottomCenterOf(spot).distanceToSqr(
                            threat.position()) <= fox.distanceToSqr(threat) + 1) continue;
                    if (dangers.stream().anyMatch(creeper -> creeper.isAlive()
                            && Vec3.atBottomCenterOf(spot).distanceToSqr(creeper.position())
                                < fox.distanceToSqr(creeper))) continue;
                    if (nearby.stream().anyMatch(entity -> Vec3.atBottomCenterOf(spot)
                            .distanceToSqr(entity.position()) < Math.min(9, fox.distanceToSqr(entity))))
                        continue;
                    options.add(spot);
                }
        // Lower keys sort first. Squared distance from the threat counts in a spot's favour, and
        // each hostile within 6 blocks adds 36 minus its squared distance: 7 from the threat with
        // one hostile 4 away gives -49 + 20 = -29.
        options.sort(Comparator.comparingDouble(spot ->
                -Vec3.atBottomCenterOf(spot).distanceToSqr(threat.position())
                        + nearby.stream().mapToDouble(entity -> Math.max(0,
                        36 - Vec3.atBottomCenterOf(spot).distanceToSqr(entity.position()))).sum()));
        // Only the three best spots are tried, and a path counts only if it reaches its spot and
        // passes safePath.
        for (int i = 0; i < Math.min(3, options.size()); ++i) {
            Path path = fox.getNavigation()
                    .createPath(options.get(i), 0);
            if (path != null && path.canReach() && safePath(level, fox, path)) {
                fox.getNavigation().moveTo(path, fox.isRanger() && fox.hasTalent(17) ? 1.6 : 1.35);
                return true;
            }
        }
        // With no usable spot, the fox stops and holds its position, and false tells the caller
        // the retreat failed.
        fox.getNavigation().stop();
        fox.getMoveControl().setWantedPosition(fox.getX(), fox.getY(), fox.getZ(), 0);
        return false;
    }
}
