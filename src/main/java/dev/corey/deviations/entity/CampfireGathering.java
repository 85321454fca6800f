/*
 * Sends a companion to sit at a lit campfire near its home at night while its owner is alive and
 * not spectating. While the companion is inactive, consider() waits out a cooldown and 20
 * qualifying idle ticks. It then scans around home over several ticks for the nearest lit
 * campfire, and chooseSeat() tries ring positions around it until walkToCampfireSeat succeeds.
 * Once fire and seat are set, tick() walks the mob to the seat or holds it there facing the fire.
 * cancel() ends everything on failure, timeout or daybreak. The scan field also encodes state: -1
 * means not scanning, 0 and up is scan progress, and -2 means the scan is done and a seat is being
 * chosen.
 */
package dev.corey.deviations.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CampfireGathering {
    /**
     * Eight seats two blocks from the fire, on the axes and diagonals, in ring order.
     */
    private static final int[][] SLOTS = {{2, 0}, {2, 2}, {0, 2}, {-2, 2}, {-2, 0}, {-2, -2}, {0, -2}, {2, -2}};

    private final DeviationEntity mob;
    private final int spacing;
    private BlockPos fire;
    private BlockPos seat;
    private BlockPos best;
    private int cooldown;
    private int idleTicks;
    private int scan = -1;
    private int seatCursor;
    private int elapsed;
    private int travel;

    public CampfireGathering(DeviationEntity mob) {
        this.mob = mob;
        // This random 0..399 offset spreads companions apart in time. The first cooldown is 40 to
        // 139 ticks, and after cancel() it is 1200 to 1599.
        spacing = mob.getRandom().nextInt(400);
        cooldown = 40 + spacing % 100;
    }

    public BlockPos seat() {
        return seat;
    }

    public BlockPos fire() {
        return fire;
    }

    public boolean active() {
        return fire != null;
    }

    public static boolean night(ServerLevel level) {
        if (!level.dimensionType().hasSkyLight()) return false;
        // floorMod keeps negative clock values within the 24000-tick day. Ticks 13000 to 22999
        // count as night.
        long time = Math.floorMod(level.getOverworldClockTime(), 24000L);
        return time >= 13000L && time < 23000L;
    }

    public void cancel() {
        if (active()) mob.getNavigation().stop();
        best = null;
        seat = null;
        fire = null;
        scan = -1;
        travel = 0;
        elapsed = 0;
        idleTicks = 0;
        seatCursor = 0;
        mob.campfirePose(false, null);
        cooldown = 1200 + spacing;
    }

    public void consider(ServerLevel level, Player owner, boolean idle) {
        if (active()) return;
        if (cooldown > 0) {
            cooldown--;
            return;
        }
        // If any condition fails, the idle count resets and any partial scan is discarded, so the
        // next attempt starts from scan index 0.
        if (!idle || !night(level) || owner == null || !owner.isAlive()
                || owner.isSpectator() || !mob.homeAvailable()) {
            idleTicks = 0;
            scan = -1;
            best = null;
            return;
        }
        if (scan == -2) {
            chooseSeat(level);
            return;
        }
        if (++idleTicks < 20) return;
        if (scan < 0) scan = 0;

        BlockPos home = mob.home();
        int examined = 0;
        // Cap the 17x17x5 volume around home to 128 block reads per tick.
        while (examined < 128 && scan < 17 * 17 * 5) {
            // The index runs over x first, then z, then y. For example, scan 300 gives dx 3, dz -8
            // and dy -1. Columns outside radius 8 are skipped but still count toward the 128, so
            // the 1445 indices take 12 ticks.
            int dx = scan % 17 - 8;
            int dz = scan / 17 % 17 - 8;
            int dy = scan / 289 - 2;
            if (dx * dx + dz * dz <= 64) {
                BlockPos candidate = home.offset(dx, dy, dz);
                // Keeps the campfire nearest home; on a tie the earlier-scanned one stays.
                if (lit(level, candidate) && (best == null
                        || candidate.distSqr(home) < best.distSqr(home))) best = candidate;
            }
            examined++;
            scan++;
        }
        if (scan < 17 * 17 * 5) return;
        scan = -2;
        idleTicks = 0;
        seatCursor = 0;
        // A hostile nearby when the scan finishes also aborts, and a retry follows after 200
        // ticks.
        if (best == null || danger(level, owner)) {
            best = null;
            cooldown = 200;
            return;
        }
        chooseSeat(level);
    }

    private void chooseSeat(ServerLevel level) {
        if (best == null || !lit(level, best)) {
            best = null;
            scan = -1;
            cooldown = 200;
            return;
        }
        // Seats already claimed by nearby companions are skipped.
        var occupied = level.getEntitiesOfClass(DeviationEntity.class, new AABB(best).inflate(4), candidate ->
                candidate != mob && candidate.isAlive());
        // Validate at most two candidates per tick.
        int validated = 0;
        while (seatCursor < SLOTS.length && validated < 2) {
            // The starting slot depends on the mob's kind, so different kinds start at different
            // points on the ring. For example, ordinal 1 tries slots 2, 3, 4 and so on, wrapping
            // round.
            int[] slot = SLOTS[(mob.kind().ordinal() * 2 + seatCursor++) % SLOTS.length];
            BlockPos seatPos = best.offset(slot[0], 0, slot[1]);
            boolean claimed = occupied.stream().anyMatch(other ->
                    seatPos.equals(other.campfireSeat()));
            // Claimed slots do not use up either of the two validations this tick.
            if (claimed) continue;
            validated++;
            if (mob.walkToCampfireSeat(level, seatPos)) {
                fire = best;
                seat = seatPos;
                best = null;
                travel = 0;
                elapsed = 0;
                return;
            }
        }
        // All eight slots are exhausted, so it rescans after 200 ticks. Otherwise scan stays -2
        // and consider() resumes here on the next tick.
        if (seatCursor >= SLOTS.length) {
            best = null;
            scan = -1;
            cooldown = 200;
        }
    }

    public boolean tick(ServerLevel level, Player owner, boolean allowed) {
        if (!active()) return false;
        // Danger is checked only on ticks where tickCount is a multiple of 20. More than 1000
        // ticks spent travelling abandons the trip.
        if (!allowed || !night(level) || !lit(level, fire) || !level.hasChunkAt(seat)
                || mob.tickCount % 20 == 0 && danger(level, owner) || travel > 1000) {
            cancel();
            return false;
        }
        Vec3 exactSeat = Vec3.atBottomCenterOf(seat);
        // 0.04 is 0.2 squared, so the mob counts as seated within 0.2 blocks of the seat's bottom
        // centre.
        if (mob.distanceToSqr(exactSeat) <= 0.04) {
            if (!mob.safeCampfireSeat(level, seat)) {
                cancel();
                return false;
            }
            // Hold position horizontally but keep vertical motion so gravity still applies.
            mob.getNavigation().stop();
            mob.setDeltaMovement(mob.getDeltaMovement().multiply(0, 1, 0));
            mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0.0D);
            // atan2 gives the x-z angle to the fire block's centre. Subtracting 90 turns it into
            // Minecraft yaw, where 0 faces +z.
            float yaw = (float) Math.toDegrees(Math.atan2(
                    fire.getZ() + 0.5D - mob.getZ(), fire.getX() + 0.5D - mob.getX())) - 90.0F;
            mob.setYRot(yaw);
            mob.setYBodyRot(yaw);
            mob.setYHeadRot(yaw);
            mob.setXRot(0);
            mob.campfirePose(true, fire);
            // Sitting ends after 800 ticks and enters the long cooldown.
            if (++elapsed >= 800) {
                cancel();
                return false;
            }
            return true;
        }
        mob.campfirePose(false, null);
        // Only ticks spent away from the seat count toward the 1000-tick travel limit.
        travel++;
        // A short-lived path is not the long-term source of truth; always chase the seat itself.
        if (mob.tickCount % 10 == 0 && !mob.walkToCampfireSeat(level, seat)) {
            cancel();
            return false;
        }
        return true;
    }

    private boolean danger(ServerLevel level, Player owner) {
        // Danger means any living entity within 16 blocks of the mob that RangerWork.hostileTo
        // flags.
        return !level.getEntitiesOfClass(LivingEntity.class,
                mob.getBoundingBox().inflate(16), entity -> RangerWork.hostileTo(entity, mob, owner)).isEmpty();
    }

    private static boolean lit(ServerLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) return false;
        BlockState state = level.getBlockState(pos);
        // A lit campfire that is waterlogged does not count.
        return (state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE))
                && state.getValue(CampfireBlock.LIT) && !state.getValue(CampfireBlock.WATERLOGGED);
    }
}
