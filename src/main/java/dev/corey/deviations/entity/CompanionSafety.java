/*
 * Each tick decides whether the companion must flee a hostile and, while it must, steers it away.
 * tick first turns the logic off for companions that cannot use it. It then keeps or clears the
 * remembered threat, scans for close creepers every other tick and for wider hostiles every tenth
 * tick, and lets consider keep the most urgent one. While threatened the companion stays active,
 * and a 60-tick quiet window keeps it active after the threat fades. Every few ticks it tries
 * homeRoute and then retreat, which both check whole paths with safeRoute; hurt can set the threat
 * between ticks.
 */
package dev.corey.deviations.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Owns threat detection, hostile hysteresis, retreat routing and the safety wake-up of the companion. */
final class CompanionSafety {
    private final DeviationEntity folk;
    /**
     * The enemy being fled. consider replaces it only with a more urgent or closer one, hurt can
     * overwrite it, and tick clears it once dangerous fails.
     */
    private LivingEntity threat;
    /**
     * Game time until which the companion stays active after it was last threatened.
     */
    private long quietUntil;
    /**
     * Ticks left before the next route attempt; tick counts it down.
     */
    private int routeDelay;
    private boolean active;
    private boolean fleeing;

    /**
     * Returns 0 when inactive, 40 when active but no longer threatened, 41 when fleeing a creeper
     * and 39 when fleeing anything else.
     */
    int activity() { return !active ? 0 : !fleeing ? 40 : threat instanceof Creeper ? 41 : 39; }

    CompanionSafety(DeviationEntity folk) { this.folk = folk; }
    boolean active() { return active; }

    void hurt(LivingEntity attacker) {
        // Rangers never take a threat this way. The attacker still has to pass dangerous on the
        // next tick or it is dropped.
        if (!folk.isRanger() && attacker != null) threat = attacker;
    }

    /** A hostile within 24 blocks counts if it is visible, targets the companion, or is a primed creeper within blast reach. */
    private boolean dangerous(LivingEntity enemy, Player owner) {
        // Distances are squared, so 24 blocks is 576. A primed powered creeper counts unseen
        // within (13 + 2)^2 = 225, which is 15 blocks.
        return enemy != null && enemy.isAlive() && !enemy.isRemoved() && enemy.level() == folk.level()
                && RangerWork.hostileTo(enemy, folk, owner) && folk.distanceToSqr(enemy) <= 24D * 24D
                && (folk.hasLineOfSight(enemy)
                || (enemy instanceof Mob mob && mob.getTarget() == folk)
                || (enemy instanceof Creeper c && primed(c)
                && folk.distanceToSqr(c) <= Math.pow(clearance(c) + 2.0, 2.0)));
    }

    private static boolean primed(Creeper c) { return c.isIgnited() || c.getSwellDir() > 0; }
    /**
     * Blast reach used as a distance: 13 blocks for powered creepers and 9 otherwise.
     */
    private static double clearance(Creeper c) { return c.isPowered() ? 13.0 : 9.0; }

    private int urgency(LivingEntity e) {
        // Lower is more urgent: a primed creeper is 0, an unprimed creeper 1, a mob targeting the
        // companion 2 and anything else 3.
        return e instanceof Creeper c ? primed(c) ? 0 : 1 : e instanceof Mob m && m.getTarget() == folk ? 2 : 3;
    }

    private void consider(List<? extends LivingEntity> found) {
        // Ties on urgency fall to the nearer enemy. An empty list leaves threat unchanged, and on
        // an exact tie the current threat is kept.
        LivingEntity best = found.stream().min(Comparator.comparingInt(this::urgency).thenComparingDouble(folk::distanceToSqr)).orElse(null);
        if (best != null && (threat == null || urgency(best) < urgency(threat)
                || (urgency(best) == urgency(threat) && folk.distanceToSqr(best) < folk.distanceToSqr(threat)))) threat = best;
    }

    boolean tick(ServerLevel level, Player owner) {
        if (folk.isRanger() || folk.isNoAi() || folk.ownerId() == null || !folk.isAlive()) {
            // Navigation is stopped only if safety was active, so that movement started by other
            // code is not cut.
            if (active) folk.getNavigation().stop();
            fleeing = false; active = false; threat = null; return false;
        }
        long now = level.getGameTime();
        // The threat is re-checked each tick, so a dead, removed or distant enemy is dropped at
        // once.
        if (!dangerous(threat, owner)) threat = null;
        // Every other tick this looks for creepers within clearance + 1, which is 10 blocks for an
        // unpowered creeper.
        if (folk.tickCount % 2 == 0) consider(level.getEntitiesOfClass(Creeper.class, folk.getBoundingBox().inflate(16),
                c -> dangerous(c, owner) && folk.distanceToSqr(c) <= Math.pow(clearance(c) + 1.0, 2.0)));
        if (folk.tickCount % 10 == 0) {
            // The early-warning radius is 4 blocks. A beaver with talent 10 gets 4 + 2 × rank, so
            // rank 2 gives 8 blocks.
            double early = folk.isBeaver() && folk.hasTalent(10) ? 4 + folk.talentRank(10) * 2 : 4.0;
            // Every tenth tick this takes hostiles that target the companion or, unless it is
            // ordered to STAY, lie inside the early radius.
            List<LivingEntity> found = level.getEntitiesOfClass(LivingEntity.class, folk.getBoundingBox().inflate(12),
                    e -> dangerous(e, owner) && ((e instanceof Mob m && m.getTarget() == folk)
                    || (folk.order() != CompanionOrder.STAY && folk.distanceToSqr(e) <= early * early)));
            consider(found);
        }
        // The companion counts as threatened if the threat targets it or is close enough: within
        // clearance + 2 for a creeper, or 10 blocks (100 squared) otherwise.
        boolean threatened = threat != null && ((threat instanceof Mob mob && mob.getTarget() == folk)
                || folk.distanceToSqr(threat) < (threat instanceof Creeper c ? Math.pow(clearance(c) + 2.0, 2.0) : 100.0));
        fleeing = threatened;
        if (threatened) quietUntil = now + 60L;
        // After the threat fades, the companion stays active until quietUntil. During that time
        // fleeing is false and the route step only stops navigation.
        if (!threatened && (!active || now >= quietUntil)) {
            if (active) folk.getNavigation().stop();
            fleeing = false; active = false; threat = null; return false;
        }
        // Setting routeDelay to zero makes the decrement below reach -1, so the first route
        // attempt runs on the same tick.
        if (!active) { active = true; folk.interruptForSafety(); routeDelay = 0; }
        folk.safetyAwake();
        if (--routeDelay <= 0) {
            // Routes are recomputed every 3 ticks near a primed creeper, every 6 near an unprimed
            // one and every 10 otherwise.
            routeDelay = threat instanceof Creeper creeper ? (primed(creeper) ? 3 : 6) : 10;
            if (threatened) {
                // Every dangerous creeper nearby is gathered, so that safeRoute tests path nodes
                // against all of them and not just the threat.
                List<Creeper> creepers = level.getEntitiesOfClass(Creeper.class, folk.getBoundingBox().inflate(16), c -> dangerous(c, owner));
                if (!homeRoute(level, threat, creepers)) retreat(level, threat, creepers);
            }
            else folk.getNavigation().stop();
        }
        return true;
    }

    /** Faster away from creepers, fastest when the creeper is primed. */
    private static double escapeSpeed(LivingEntity enemy) {
        return enemy instanceof Creeper c ? primed(c) ? 1.75 : 1.55 : 1.35;
    }

    /** Tries a safe, reachable spot around home that lies farther from the enemy than the companion does. */
    private boolean homeRoute(ServerLevel level, LivingEntity enemy, List<Creeper> creepers) {
        if (!folk.homeAvailable() || folk.home() == null) return false;
        Vec3 anchor = Vec3.atBottomCenterOf(folk.home());
        // For creepers the destination must lie outside blast reach: 81 squared, or 169 when
        // powered. Other enemies only need the +4 margin.
        double safeDistance = enemy instanceof Creeper c ? clearance(c) * clearance(c) : 0.0;
        // Home is used only if it lies more than 4 squared units farther from the enemy than the
        // companion does.
        if (anchor.distanceToSqr(enemy.position()) <= folk.distanceToSqr(enemy) + 4.0) return false;
        List<BlockPos> spots = new ArrayList<>();
        // This checks 25 columns at three heights, 75 candidates, keeping safe ground points that
        // are far enough from the enemy.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            for (int y : new int[] { 0, 1, -1 }) {
                BlockPos pos = folk.home().offset(x, y, z);
                Vec3 point = folk.safetyRoutes().groundPoint(level, pos);
                if (point != null && folk.safetyRoutes().safePoint(level, point)
                        && point.distanceToSqr(enemy.position()) > Math.max(folk.distanceToSqr(enemy) + 4.0, safeDistance)) spots.add(pos);
            }
        }
        // Candidates nearest the companion come first, and at most three are pathed.
        spots.sort(Comparator.comparingDouble(spot -> Vec3.atBottomCenterOf(spot).distanceToSqr(folk.position())));
        for (int i = 0; i < Math.min(3, spots.size()); i++) {
            Path path = folk.getNavigation().createPath(spots.get(i), 0);
            // The path must reach the spot exactly (accuracy 0) and pass safeRoute.
            if (path != null && path.canReach() && safeRoute(level, path, enemy, creepers)) {
                folk.getNavigation().moveTo(path, escapeSpeed(enemy)); return true;
            }
        }
        return false;
    }

    /** Evaluate the whole remaining route, not only its destination. */
    private boolean safeRoute(ServerLevel level, Path path, LivingEntity enemy, List<Creeper> creepers) {
        if (!folk.safetyRoutes().safePath(level, path)) return false;
        // Nodes may not come closer to the enemy than now, with the bar capped at 4 blocks. With
        // an enemy 3 blocks away (9), every node must stay at or above 8.5.
        double nearest = Math.min(folk.distanceToSqr(enemy), 16.0);
        for (int i = path.getNextNodeIndex(); i < path.getNodeCount(); i++) {
            Vec3 point = folk.safetyRoutes().groundPoint(level, path.getNode(i).asBlockPos());
            // A node that has no ground, or that comes inside a creeper's reach or closer to it
            // than now, rejects the whole path.
            if (point == null || point.distanceToSqr(enemy.position()) < nearest - 0.5 || creepers.stream().anyMatch(c ->
                    point.distanceToSqr(c.position()) < Math.min(folk.distanceToSqr(c), clearance(c) * clearance(c)) - 0.5)) return false;
        }
        return true;
    }

    /** Keeps a current path that is still safe, otherwise paths away from the enemy; stands still if no route is safe. */
    private void retreat(ServerLevel level, LivingEntity enemy, List<Creeper> creepers) {
        Path current = folk.getNavigation().getPath();
        // An unfinished path that is still safe and ends more than 1 squared unit farther from the
        // enemy is kept, which avoids replanning every attempt.
        if (current != null && !current.isDone() && current.getEndNode() != null
                && safeRoute(level, current, enemy, creepers) && Vec3.atBottomCenterOf(current.getEndNode().asBlockPos()).distanceToSqr(enemy.position()) > folk.distanceToSqr(enemy) + 1.0) {
            return;
        }
        // Only the horizontal direction counts. If the companion stands on the enemy, it flees
        // along +x.
        Vec3 away = folk.position().subtract(enemy.position()).multiply(1, 0, 1);
        away = away.lengthSqr() < 1.0E-3 ? new Vec3(1, 0, 0) : away.normalize();
        List<BlockPos> spots = new ArrayList<>();
        // Seven headings from straight away out to about ±90 degrees, at three distances and three
        // heights, give 63 candidates. Primed creepers push the distances out to 6, 10 and 14
        // blocks.
        for (double angle : new double[] { 0, 0.65, -0.65, 1.15, -1.15, 1.57, -1.57 }) {
            for (int step : enemy instanceof Creeper c && primed(c) ? new int[] { 6, 10, 14 } : new int[] { 4, 6, 10 }) {
                for (int y : new int[] { 0, 1, -1 }) {
                    BlockPos pos = BlockPos.containing(folk.position().add(away.yRot((float) angle).scale(step))).above(y);
                    Vec3 point = folk.safetyRoutes().groundPoint(level, pos);
                    if (point != null && folk.safetyRoutes().safePoint(level, point)
                            && point.distanceToSqr(enemy.position()) > folk.distanceToSqr(enemy) + 1.0) spots.add(pos);
                }
            }
        }
        double wanted = enemy instanceof Creeper c ? clearance(c) * clearance(c) : 36.0;
        // The score is 0.5 × the shortfall below the wanted squared distance, plus 0.1 × the
        // squared travel distance. A spot 4 blocks from a zombie and 5 from the companion scores
        // (36 − 16) × 0.5 + 25 × 0.1 = 12.5.
        spots.sort(Comparator.comparingDouble(spot -> Math.max(0.0,
                wanted - Vec3.atBottomCenterOf(spot).distanceToSqr(enemy.position())) * 0.5D
                + folk.distanceToSqr(Vec3.atBottomCenterOf(spot)) * 0.1D));
        for (int i = 0; i < Math.min(3, spots.size()); i++) {
            Path route = folk.getNavigation().createPath(spots.get(i), 0);
            if (route != null && route.canReach() && safeRoute(level, route, enemy, creepers)) { folk.getNavigation().moveTo(route, escapeSpeed(enemy)); return; }
        }
        // When no route is safe, the companion holds still: its wanted position is set to where it
        // stands, at speed 0.
        folk.getNavigation().stop();
        folk.getMoveControl().setWantedPosition(folk.getX(), folk.getY(), folk.getZ(), 0);
    }

}
