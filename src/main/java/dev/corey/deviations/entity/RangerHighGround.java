/*
 * Chooses and holds an elevated standing cell for a ranged companion, while the movement itself is
 * ordinary navigation. tick is the per-tick state machine. It revalidates the current post and
 * first tries raised cells beside the fox. Otherwise it scans a 25×25×7 box above the anchor in
 * slices, ranks the usable cells by score, and walks to the best one whose path passes safePath.
 * point, safe and platform judge single cells, failed remembers recently rejected posts, and
 * retryAt throttles new searches. escape leads the fox back down to origin, or near home, away
 * from a threat.
 */
package dev.corey.deviations.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

/** Server-owned ranged-position policy; movement itself remains ordinary Minecraft navigation. */
public final class RangerHighGround {
    /**
     * RADIUS bounds the horizontal search in blocks, MIN_HEIGHT and MAX_HEIGHT bound the rise
     * above the anchor, SCAN_BUDGET is the number of cells read per tick, and MAX_CANDIDATES caps
     * both the ranked list and the failed map.
     */
    public static final int RADIUS = 12, MIN_HEIGHT = 2, MAX_HEIGHT = 8, SCAN_BUDGET = 256, MAX_CANDIDATES = 24;
    /**
     * With RADIUS 12 the box is 25 wide and 7 high, so a full scan covers 25*25*7 = 4375 cells,
     * which takes 18 ticks at 256 cells per tick.
     */
    private static final int WIDTH = RADIUS * 2 + 1, HEIGHT = MAX_HEIGHT - MIN_HEIGHT + 1;

    private record Candidate(BlockPos feet, double score) {}

    private final DeviationEntity fox;
    /**
     * Ranked cells from the current scan, kept best-first and never more than MAX_CANDIDATES.
     */
    private final List<Candidate> candidates = new ArrayList<>();
    /**
     * Rejected posts, each mapped to the game time until which it is skipped; insertion order lets
     * reject evict the oldest entry first.
     */
    private final Map<BlockPos, Long> failed = new LinkedHashMap<>();
    private boolean enabled = true, scanning, moving;
    /**
     * post is the target cell, origin is the cell the fox climbed from (used by escape), and
     * searchAnchor is the anchor cell the running scan is centred on.
     */
    private BlockPos post, origin, searchAnchor;
    private UUID searchEnemy;
    /**
     * cursor indexes the next cell of the scan; travelTicks counts the ticks spent walking toward
     * post.
     */
    private int cursor, travelTicks;
    /**
     * Game time before which no new search starts.
     */
    private long retryAt;

    public RangerHighGround(DeviationEntity fox) { this.fox = fox; }
    public boolean enabled() { return enabled; }
    /**
     * Active while a post is set, a scan is running, or ranked cells remain to be tried.
     */
    public boolean active() { return post != null || scanning || !candidates.isEmpty(); }
    public boolean moving() { return moving; }
    /**
     * Holding means a post is set and arrival has cleared moving.
     */
    public boolean holding() { return post != null && !moving; }
    public BlockPos post() { return post; }

    /**
     * Any toggle wipes all state, failed posts included, and halts the current path.
     */
    public void configure(boolean value) { enabled = value; clear(); fox.getNavigation().stop(); }

    /**
     * Full reset: unlike suspend, it also forgets origin, the scan anchor and the failed posts.
     */
    public void clear() {
        post = origin = searchAnchor = null;
        searchEnemy = null;
        moving = scanning = false;
        travelTicks = cursor = 0;
        retryAt = 0L;
        candidates.clear();
        failed.clear();
    }

    /**
     * Pauses searching for 100 ticks but keeps origin, failed posts and the scan anchor, so escape
     * still has a cell to retreat to.
     */
    public void suspend(ServerLevel level) {
        post = null;
        moving = scanning = false;
        travelTicks = 0;
        candidates.clear();
        retryAt = level.getGameTime() + 100L;
    }

    /**
     * Blocks that burn, prick, slow or trap whatever stands in them; one of these in the floor,
     * body or head cell rules that cell out.
     */
    private static boolean hazard(BlockState state) {
        return state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CACTUS) || state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE) || state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.CAMPFIRE)
                || state.is(Blocks.SOUL_CAMPFIRE) || state.is(Blocks.POWDER_SNOW) || state.is(Blocks.WITHER_ROSE);
    }

    /**
     * Public form without a route entity: body and head are judged by plain collision shapes.
     */
    public static Vec3 point(ServerLevel level, BlockPos feet) {
        return point(level, feet, null);
    }

    /**
     * Returns the standing point on the floor of cell feet, or null when the fox cannot stand
     * there.
     */
    private static Vec3 point(ServerLevel level, BlockPos feet, DeviationEntity route) {
        // Fails when the head cell is above build height, when feet lies outside the world border,
        // or when the chunk of any of the three cells is unloaded.
        if (feet == null || level.isOutsideBuildHeight(feet.above())
                || !level.getWorldBorder().isWithinBounds(feet) || !level.hasChunkAt(feet)
                || !level.hasChunkAt(feet.below()) || !level.hasChunkAt(feet.above())) return null;
        BlockState floor = level.getBlockState(feet.below()), body = level.getBlockState(feet);
        BlockState head = level.getBlockState(feet.above());
        // The floor needs collision, and the floor, body and head must all be free of fluid; with
        // a route entity, body and head are judged by CompanionEntrances.routeEmpty instead of
        // their collision shapes.
        if (hazard(floor) || hazard(body) || hazard(head)
                || !floor.getFluidState().isEmpty() || !body.getFluidState().isEmpty()
                || !head.getFluidState().isEmpty()
                || floor.getCollisionShape(level, feet.below()).isEmpty()
                || (route != null
                    ? !CompanionEntrances.routeEmpty(level, route, feet)
                    : !body.getCollisionShape(level, feet).isEmpty())
                || (route != null
                    ? !CompanionEntrances.routeEmpty(level, route, feet.above())
                    : !head.getCollisionShape(level, feet.above()).isEmpty())) return null;
        // getFloorLevel gives the top of the support under feet: a full block below gives feet.y
        // and a bottom slab gives feet.y - 0.5, both accepted, while anything lower is refused.
        double y = WalkNodeEvaluator.getFloorLevel(level, feet);
        if (y < feet.getY() - 0.51 || y > feet.getY() + 0.01) return null;
        return new Vec3(feet.getX() + 0.5, y, feet.getZ() + 0.5);
    }

    /**
     * The fox's whole bounding box, moved to stand at the point, must hit nothing; point alone
     * checks only the one column.
     */
    private boolean safe(ServerLevel level, BlockPos feet) {
        Vec3 p = point(level, feet);
        return p != null && level.noCollision(fox,
                fox.getBoundingBox().move(p.subtract(fox.position())));
    }

    /**
     * Walks the straight line to destination at quarter steps, for example 0.25, 0.5, 0.75 and 1.0
     * of a one-block gap. Each sample needs a valid cell whose floor lies within 0.1 of the sample
     * height, and a clear shifted box.
     */
    private boolean finalStep(ServerLevel level, Vec3 destination) {
        for (int i = 1; i <= 4; i++) {
            Vec3 p = fox.position().lerp(destination, i / 4.0);
            // ceil(y - 0.01) picks the cell whose floor the sample stands on: y 64.0 maps to 64,
            // and y 64.5 (on a slab) maps to 65.
            BlockPos foot = new BlockPos((int) Math.floor(p.x),
                    (int) Math.ceil(p.y - 0.01), (int) Math.floor(p.z));
            Vec3 point = point(level, foot);
            if (point == null || Math.abs(point.y - p.y) > 0.1 || !level.noCollision(fox,
                    fox.getBoundingBox().move(p.subtract(fox.position())))) return false;
        }
        return true;
    }

    public static boolean safePath(ServerLevel level, DeviationEntity fox, Path path) {
        // Missing or unreachable paths, and any path over 96 nodes, are refused outright.
        if (path == null || !path.canReach() || path.getNodeCount() > 96) return false;
        // Height changes are measured from the fox's own Y to the first remaining node, then from
        // node to node.
        double last = fox.getY();
        for (int i = path.getNextNodeIndex(); i < path.getNodeCount(); i++) {
            Node node = path.getNode(i);
            PathType type = node.type;
            // Only plain walking node types pass, the same set RangerNavigation keeps while
            // building paths.
            if (type != PathType.WALKABLE && type != PathType.WALKABLE_DOOR
                    && type != PathType.DOOR_OPEN && type != PathType.WATER_BORDER
                    && type != PathType.RAIL && type != PathType.ON_TOP_OF_TRAPDOOR) return false;
            Vec3 current = point(level, node.asBlockPos(), fox);
            // Each node needs a standing point under the route rules, a height change of at most
            // 1.1 from the previous point (64.0 to 65.5 fails), and a clear box under
            // CompanionEntrances.routeClear.
            if (current == null || Math.abs(current.y - last) > 1.1
                    || !CompanionEntrances.routeClear(level, fox,
                    fox.getBoundingBox().move(current.subtract(fox.position())))) return false;
            last = current.y;
        }
        return true;
    }

    private boolean platform(ServerLevel level, BlockPos feet) {
        if (!safe(level, feet)) return false;
        double floor = point(level, feet).y;
        // Horizontal directions whose neighbour is safe and has a floor within 0.1 of this cell's
        // floor.
        List<Direction> safe = new ArrayList<>();
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos cell = feet.relative(d);
            Vec3 p = point(level, cell);
            if (p != null && Math.abs(p.y - floor) < 0.1 && safe(level, cell)) safe.add(d);
        }
        // A usable ledge needs two level neighbours on different axes plus the
        // level diagonal cell between them.
        for (Direction a : safe) for (Direction b : safe) {
            // Same-axis pairs such as north and south have no diagonal between them; each
            // perpendicular pair is visited in both orders, which only repeats the same check.
            if (a.getAxis() == b.getAxis()) continue;
            BlockPos cell = feet.relative(a).relative(b);
            Vec3 p = point(level, cell);
            if (p != null && Math.abs(p.y - floor) < 0.1 && safe(level, cell)) return true;
        }
        return false;
    }

    /**
     * The cell must lie within a circle of radius 12 around the anchor's block, and 2 to 8 above
     * anchor.y. For example, dx 9 and dz 8 give 145 > 144 and fail.
     */
    private boolean inRange(BlockPos feet, Vec3 anchor) {
        long dx = (long) feet.getX() - BlockPos.containing(anchor).getX();
        long dz = (long) feet.getZ() - BlockPos.containing(anchor).getZ();
        double rise = feet.getY() - anchor.y;
        return Math.abs(dx) <= RADIUS && Math.abs(dz) <= RADIUS
                && dx * dx + dz * dz <= RADIUS * RADIUS
                && rise >= MIN_HEIGHT && rise <= MAX_HEIGHT;
    }

    /**
     * With no enemy, an in-range platform is enough. With one, the floor must be at least 2 above
     * the enemy's feet, the shooting point 0.8 above the floor must be within 20 blocks of it (400
     * squared), and RangerAim.arrow must find a shot from there.
     */
    private boolean usable(ServerLevel level, BlockPos feet, Vec3 anchor, LivingEntity enemy) {
        if (!inRange(feet, anchor) || !platform(level, feet)) return false;
        if (enemy == null) return true;
        Vec3 shoot = point(level, feet).add(0, 0.8, 0);
        return point(level, feet).y >= enemy.getY() + 2.0
                && shoot.distanceToSqr(enemy.position()) <= 400.0
                && RangerAim.arrow(level, fox, enemy, shoot) != null;
    }

    /**
     * Adds 5 per block of height above the anchor, then subtracts 0.06 times the squared
     * horizontal distance to the anchor and 0.04 times the squared distance to the fox. For
     * example, 4 up, 6 across and 5 from the fox gives 20 - 2.16 - 1.0 = 16.84.
     */
    private double score(ServerLevel level, BlockPos feet, Vec3 anchor) {
        Vec3 point = point(level, feet);
        if (point == null) return Double.NEGATIVE_INFINITY;
        return (point.y - anchor.y) * 5.0
                - point.multiply(1, 0, 1).distanceToSqr(anchor.multiply(1, 0, 1)) * 0.06
                - point.distanceToSqr(fox.position()) * 0.04;
    }

    private void choose(BlockPos feet) {
        // Origin is re-recorded only when it is missing or not below the fox, so chaining from one
        // post to a higher one keeps the ground cell the climb began from.
        if (origin == null || origin.getY() >= fox.getY() - 0.5) {
            origin = new BlockPos((int) Math.floor(fox.getX()),
                    (int) Math.ceil(fox.getY() - 0.01), (int) Math.floor(fox.getZ()));
        }
        post = feet.immutable();
        travelTicks = 0;
        moving = true;
        scanning = false;
        candidates.clear();
    }

    /**
     * Runs one tick of the policy. It returns true while travelling to a post, and while holding
     * or searching only when there is no enemy; it returns false when gated off or when a post is
     * rejected.
     */
    public boolean tick(ServerLevel level, Player owner, Vec3 anchor, LivingEntity enemy) {
        // If any gate fails, from a missing or foreign owner to zero energy, a STAY order or
        // standing in fluid, all state is wiped, failed posts included.
        if (!enabled || owner == null || !owner.isAlive() || owner.isSpectator()
                || level.getPlayerByUUID(owner.getUUID()) != owner || !fox.isOwnedBy(owner)
                || !fox.isAlive() || fox.isRemoved() || fox.isNoAi() || fox.isPaused()
                || fox.isResting() || fox.getEnergy() <= 0 || fox.order() == CompanionOrder.STAY
                || !fox.homeAvailable() || fox.isInWater() || fox.isInLava()) {
            clear();
            return false;
        }

        // Drop a post that is no longer usable; the origin is kept for retreat.
        if (post != null && !usable(level, post, anchor, enemy)) {
            post = null;
            moving = false;
            scanning = false;
            candidates.clear();
            // A zero retryAt lets the nearby check below run in this same tick.
            retryAt = 0L;
            fox.getNavigation().stop();
        }

        // First tries cells within two blocks at the fox's own height and takes the one nearest
        // the fox. These pass inRange only when the fox already stands 2 to 8 above the anchor,
        // and a hit skips the full scan.
        if (post == null && level.getGameTime() >= retryAt) {
            BlockPos best = null;
            BlockPos foot = new BlockPos((int) Math.floor(fox.getX()),
                    (int) Math.ceil(fox.getY() - 0.01), (int) Math.floor(fox.getZ()));
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                BlockPos cell = foot.offset(x, 0, z);
                // A cell rejected within its 200-tick window is skipped.
                if (failed.getOrDefault(cell, 0L) > level.getGameTime()
                        || !usable(level, cell, anchor, enemy)) continue;
                if (best == null
                        || point(level, cell).distanceToSqr(fox.position())
                        < point(level, best).distanceToSqr(fox.position()))
                    best = cell;
            }
            if (best != null) choose(best);
        }

        if (post != null) {
            Vec3 target = point(level, post);
            // Arrival means grounded, within 0.3 vertically and within 0.1 blocks (0.01 squared)
            // of the point. The fox is then pinned by stopping navigation, setting the move target
            // to its own position and zeroing horizontal velocity.
            if (fox.onGround() && Math.abs(fox.getY() - target.y) < 0.3
                    && fox.distanceToSqr(target) <= 0.01) {
                moving = false;
                travelTicks = 0;
                fox.getNavigation().stop();
                fox.getMoveControl().setWantedPosition(fox.getX(), fox.getY(), fox.getZ(), 0.0);
                fox.setDeltaMovement(fox.getDeltaMovement().multiply(0, 1, 0));
                // A held post reports true only while no enemy is given.
                return enemy == null;
            }

            moving = true;
            // After 320 ticks of travel the post is put on the failed list.
            if (++travelTicks > 320) {
                reject(level);
                return false;
            }

            // Close to the post, steer straight onto it with the move control
            // once the remaining steps are checked for floor and clearance.
            if (fox.onGround() && Math.abs(fox.getY() - target.y) < 0.1
                    && fox.distanceToSqr(target) <= 1.21 && finalStep(level, target)) {
                double dx = target.x - fox.getX();
                double dz = target.z - fox.getZ();
                // Yaw in Minecraft's convention: the atan2 angle in degrees, minus 90.
                float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0f;
                // Stand still while turning sharply toward the post.
                double speed = Math.abs(Mth.wrapDegrees(yaw - fox.getYRot())) > 30.0f ? 0.0
                        : Math.clamp(Math.sqrt(dx * dx + dz * dz) * 1.25, 0.25, 0.45);
                // Speed is the distance times 1.25, clamped to 0.25–0.45, so 0.3 blocks gives
                // 0.375 and 0.1 gives 0.25. Navigation is stopped so that its path does not
                // replace this move target.
                fox.getNavigation().stop();
                fox.getMoveControl().setWantedPosition(target.x, target.y, target.z, speed);
                return true;
            }
            // A path being followed is rechecked every 10 ticks, because blocks along it can
            // change.
            Path path = fox.getNavigation().getPath();
            if (path != null && !path.isDone() && fox.tickCount % 10 == 0
                    && !safePath(level, fox, path)) {
                reject(level);
                return false;
            }
            // A fresh path is built when the old one finishes, or every 20 grounded ticks; a path
            // that fails safePath rejects the post instead of being followed.
            if (fox.onGround() && (fox.getNavigation().isDone() || fox.tickCount % 20 == 0)) {
                path = fox.getNavigation().createPath(post, 0);
                if (!safePath(level, fox, path)) {
                    reject(level);
                    return false;
                }
                fox.getNavigation().moveTo(path, 1.15);
            }
            return true;
        }

        // A search starts only once retryAt has passed and the fox is on the ground.
        if (level.getGameTime() < retryAt || !fox.onGround()) return false;
        BlockPos anchorCell = BlockPos.containing(anchor);
        UUID enemyId = enemy == null ? null : enemy.getUUID();
        // The scan restarts when none is running and nothing is ranked, when the anchor cell has
        // moved more than 4 blocks (16 squared), or when the enemy changes; expired failed entries
        // are pruned then.
        if ((!scanning && candidates.isEmpty()) || searchAnchor == null
                || searchAnchor.distSqr(anchorCell) > 16.0
                || !Objects.equals(searchEnemy, enemyId)) {
            searchAnchor = anchorCell.immutable();
            searchEnemy = enemyId;
            cursor = 0;
            scanning = true;
            candidates.clear();
            failed.entrySet().removeIf(e -> e.getValue() <= level.getGameTime());
        }
        if (scanning) {
            int reads = 0;
            // Each tick reads at most SCAN_BUDGET cells, resuming from cursor.
            while (reads++ < SCAN_BUDGET && cursor < WIDTH * WIDTH * HEIGHT) {
                // cursor runs y fastest, then x, then z. Cursor 0 is offset (-12, 2, -12), 7 is
                // (-11, 2, -12), and 175 = 7*25 is (-12, 2, -11).
                int y = MIN_HEIGHT + (cursor % HEIGHT);
                int x = (cursor / HEIGHT % WIDTH) - RADIUS;
                int z = cursor / (HEIGHT * WIDTH) - RADIUS;
                BlockPos cell = searchAnchor.offset(x, y, z);
                cursor++;
                if (failed.getOrDefault(cell, 0L) > level.getGameTime()
                        || !usable(level, cell, anchor, enemy)) continue;
                // Sorting after each insert and dropping the tail keeps only the 24 highest
                // scores.
                candidates.add(new Candidate(
                        cell, score(level, cell, anchor)));
                candidates.sort(Comparator.comparingDouble(Candidate::score).reversed());
                if (candidates.size() > MAX_CANDIDATES) candidates.removeLast();
            }
            if (cursor >= WIDTH * WIDTH * HEIGHT) scanning = false;
        }
        // After the scan, one ranked cell is tried per tick. It is rechecked, because the world
        // may have changed during the scan, and it is chosen only if a fresh path passes safePath;
        // otherwise it is simply dropped.
        if (!scanning && !candidates.isEmpty()) {
            BlockPos selected = candidates.removeFirst().feet();
            if (usable(level, selected, anchor, enemy)) {
                Path path = fox.getNavigation().createPath(selected, 0);
                if (safePath(level, fox, path)) {
                    choose(selected);
                    fox.getNavigation().moveTo(path, 1.15);
                    return true;
                }
            }
            // If the ranked cells run out, or none were found, the next scan waits 80 ticks.
            if (candidates.isEmpty()) retryAt = level.getGameTime() + 80L;
        } else if (!scanning) retryAt = level.getGameTime() + 80L;
        return enemy == null && active();
    }

    private void reject(ServerLevel level) {
        if (post != null) {
            // The rejected post is skipped for 200 ticks, and the map is trimmed to MAX_CANDIDATES
            // by removing the oldest inserted keys.
            failed.put(post, level.getGameTime() + 200L);
            while (failed.size() > MAX_CANDIDATES) failed.remove(failed.keySet().iterator().next());
        }
        post = null;
        scanning = moving = false;
        candidates.clear();
        travelTicks = 0;
        // A short 20-tick pause before the next search.
        retryAt = level.getGameTime() + 20L;
        fox.getNavigation().stop();
    }

    /**
     * Sends the fox down and away from threat. It returns false when there is nothing to descend
     * from (no post, and not more than 0.2 above origin) or no route qualifies.
     */
    public boolean escape(ServerLevel level, LivingEntity threat, List<Creeper> dangers) {
        if (!enabled || (post == null
                && (origin == null || fox.getY() <= origin.getY() + 0.2))) return false;
        Path active = fox.getNavigation().getPath();
        // A current safe path that already ends lower than the fox and farther from the threat is
        // kept, and only sped up.
        if (active != null && !active.isDone() && safePath(level, fox, active)) {
            Vec3 target = point(level, active.getTarget());
            // Farther means a squared distance to the threat more than 1 above the fox's own. A
            // fox 3 blocks away (9) needs a target beyond about 3.16 blocks.
            if (target != null && target.y < fox.getY() - 0.2
                    && target.distanceToSqr(threat.position())
                    > fox.distanceToSqr(threat) + 1.0) {
                fox.getNavigation().setSpeedModifier(
                        fox.hasTalent(17) ? 1.6 : 1.35);
                return true;
            }
        }
        HashSet<BlockPos> goals = new HashSet<>();
        // Origin is preferred; the 3×5×5 cells around home are gathered only when origin does not
        // qualify.
        if (origin != null && safe(level, origin)
                && point(level, origin).distanceToSqr(threat.position())
                > fox.distanceToSqr(threat) + 1.0) goals.add(origin);
        if (goals.isEmpty() && fox.home() != null) {
            for (int y = -1; y <= 1; y++) for (int x = -2; x <= 2; x++)
                for (int z = -2; z <= 2; z++) {
                    BlockPos h = fox.home().offset(x, y, z);
                    if (safe(level, h) && point(level, h).distanceToSqr(threat.position())
                            > fox.distanceToSqr(threat) + 1.0) goals.add(h);
                }
        }
        if (goals.isEmpty()) return false;
        // Pathing to the whole goal set lets the path finder reach whichever goal it can.
        Path path = fox.getNavigation().createPath(goals, 0);
        if (!safePath(level, fox, path)) return false;
        // The route is refused if any remaining node lies more than 1 squared block closer to a
        // living creeper than the fox is now.
        for (int i = path.getNextNodeIndex(); i < path.getNodeCount(); i++) {
            Vec3 p = point(level, path.getNode(i).asBlockPos(), fox);
            for (Creeper creeper : dangers) if (creeper.isAlive()
                    && p.distanceToSqr(creeper.position())
                    < fox.distanceToSqr(creeper) - 1.0) return false;
        }
        return fox.getNavigation().moveTo(path,
                fox.hasTalent(17) ? 1.6 : 1.35);
    }
}
