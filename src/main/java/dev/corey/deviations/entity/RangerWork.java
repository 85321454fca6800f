/*
 * Drives a ranged companion's combat each tick: picks a hostile target, keeps distance from it,
 * and then throws a net, uses the bee jar, or draws and fires arrows. The public tick runs first
 * and sets the enemy; the spacing, retreat and firing-stand steps then feed the draw and release
 * steps later in the same call. The high-ground, patrol, footwork, spacing, aim and bee-jar
 * helpers are all handed the same entity, and the combat state in this class decides which of them
 * acts. tickClock counts down the net, guard and bee-jar cooldowns apart from tick, while the shot
 * cooldown and post-shot delay count down inside tick.
 */
package dev.corey.deviations.entity;

import dev.corey.deviations.Deviations;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Ranger ordered combat control: target acquisition, high-ground, tactical spacing, bow draw, guard, and net use. */
public final class RangerWork {
        /**
         * tick tests against the literal 400.0, which is this value squared, and the net check
         * uses (ATTACK_RANGE-8) squared, so 144 for 12 blocks.
         */
        public static final int ATTACK_RANGE = 20;
        /**
         * Radius around the anchor: enemies must be inside it to be valid, the search box uses it,
         * and firing spots must fall within it.
         */
        public static final int DETECTION_RANGE = 24;
        /**
         * Used only as chaseTicks > TRACK_RANGE * 5: after 160 ticks of chasing without a shot,
         * the enemy is remembered as obstructed and dropped.
         */
        public static final int TRACK_RANGE = 32;
        /**
         * Mode values; the code compares mode with the literals 0 and 1, not with these constants.
         */
        public static final int FOLLOW = 0;
        public static final int GUARD = 1;
        public static final int DRAW_TICKS = 24;

        private final DeviationEntity fox;
        private final RangerHighGround highGround;
        private final RangerPatrol patrol;

        public RangerPatrol patrol() {
                return patrol;
        }

        private final RangerFootwork footwork;
        private final RangerBeeJarAbility beeJar;
        /**
         * Set to 8 after an arrow is released; while above zero it blocks drawing, and it also
         * tells the bee jar to hold off.
         */
        private int postShotTicks;
        /**
         * Starts in mode 1, so guarding near home or the patrol position.
         */
        private int mode = 1;
        /**
         * Ticks left before the next draw may begin, set from rangerShotCooldown after each
         * release attempt.
         */
        private int cooldown;
        /**
         * Consecutive ticks with neither line of sight nor a clear arrow path; more than 40 drops
         * the enemy.
         */
        private int lostSight;
        private int chaseTicks;
        /**
         * Latched on the first draw tick so a change to rangerDrawDuration partway through a draw
         * does not move the release point.
         */
        private int drawDuration;
        /**
         * Counts ticks spent facing the enemy without a clear shot. It resets on a clear shot or
         * when the enemy moves more than one block from blockedShotAt; above 80 the enemy is given
         * up.
         */
        private int blockedShotTicks;
        private Vec3 blockedShotAt;
        /**
         * The throw animation runs 18 ticks and the net entity spawns on tick 9; 200 is the base
         * cooldown before perk scaling.
         */
        public static final int NET_COOLDOWN = 200; public static final int NET_THROW_TICKS = 18; public static final int NET_RELEASE_TICK = 9;
        /**
         * lastGuardHurt stores the owner's hurt timestamp that last triggered the guard, so one
         * hit cannot trigger it twice. retreating has hysteresis, explained in tick. nearbyThreats
         * holds at most 8 hostiles and is refreshed every 20 ticks for firing-spot scoring.
         */
        private int netCooldown; private int netTicks; private int retreatDelay; private int guardCooldown; private int lastGuardHurt = Integer.MIN_VALUE; private boolean retreating; private boolean volleyEnabled = true; private boolean beeJarEnabled = true; private long nextFiringSearch; private BlockPos firingStand; private java.util.List<net.minecraft.world.entity.LivingEntity> nearbyThreats = java.util.List.of();
        /**
         * Where an unreachable enemy stood and the game time until which it is skipped.
         */
        private record ObstructedEnemy(Vec3 position, long until) {}
        /**
         * Insertion order lets rememberObstructed evict the oldest entry once more than 32 are
         * stored.
         */
        private final java.util.LinkedHashMap<UUID, ObstructedEnemy> obstructed = new java.util.LinkedHashMap<>();

        /**
         * In guard mode with an active patrol, the anchor is the entity's own position; in guard
         * mode without one, it is the bottom centre of home; in follow mode, it is the owner's
         * position.
         */
        private Vec3 anchor(net.minecraft.world.entity.player.Player owner) { return mode == 1 ? patrol.active() ? fox.position() : Vec3.atBottomCenterOf(fox.home()) : owner.position(); }

        /**
         * Enemies that target the owner's folk, this entity or the owner are always pursued.
         * Others are skipped while their memory is unexpired, unless they have moved more than 2
         * blocks (squared distance 4) from the remembered spot.
         */
        private boolean canPursue(ServerLevel level, net.minecraft.world.entity.LivingEntity candidate, net.minecraft.world.entity.player.Player owner) {
                if (threatensFolk(candidate, owner) || (candidate instanceof net.minecraft.world.entity.Mob mob && (mob.getTarget() == fox || mob.getTarget() == owner))) return true;
                ObstructedEnemy remembered = obstructed.get(candidate.getUUID());
                return remembered == null || level.getGameTime() >= remembered.until() || candidate.position().distanceToSqr(remembered.position()) > 4.0D;
        }

        /**
         * Stores the current enemy for 100 game ticks at its present position, then trims the map
         * to 32 entries starting with the oldest.
         */
        private void rememberObstructed(ServerLevel level) { if (enemy == null) return; obstructed.put(enemy.getUUID(), new ObstructedEnemy(enemy.position(), level.getGameTime() + 100L)); while (obstructed.size() > 32) obstructed.remove(obstructed.keySet().iterator().next()); fox.jobBrain().notice(37); }
        private java.util.List<net.minecraft.world.entity.monster.Creeper> dangers = java.util.List.of();
	private net.minecraft.world.entity.LivingEntity enemy;

        /**
         * Restored values are clamped into 0..NET_COOLDOWN.
         */
        public int netCooldown() { return netCooldown; } public void restoreNetCooldown(int ticks) { netCooldown = Math.clamp(ticks, 0, NET_COOLDOWN); }
        /**
         * Clamps to the 400-tick guard cooldown and forgets the last hurt timestamp, so the next
         * qualifying hit can trigger the guard.
         */
        public int guardCooldown() { return guardCooldown; } public void restoreGuardCooldown(int ticks) { guardCooldown = Math.clamp(ticks, 0, 400); lastGuardHurt = Integer.MIN_VALUE; }
        void tickClock() { beeJar.tickClock(); if (netCooldown > 0) netCooldown--; if (guardCooldown > 0) guardCooldown--; }

        /**
         * Every helper is built around the same entity, and this class calls them.
         */
        public RangerWork(DeviationEntity fox) { this.fox = fox; this.patrol = new RangerPatrol(fox); this.highGround = new RangerHighGround(fox); this.footwork = new RangerFootwork(fox); this.beeJar = new RangerBeeJarAbility(fox); }
        public int beeJarCooldown() { return beeJar.cooldown(); }
        public void restoreBeeJarCooldown(int ticks) { beeJar.restoreCooldown(ticks); }
        public RangerHighGround highGround() { return highGround; }
        public boolean highGroundEnabled() { return highGround.enabled(); }
        /**
         * Drops all combat and patrol state before switching, so no stand chosen under the old
         * setting survives.
         */
        public void configureHighGround(boolean enabled) { clear(); highGround.configure(enabled); }
        public boolean volleyEnabled() { return volleyEnabled; }
        public boolean beeJarEnabled() { return beeJarEnabled; }
        /**
         * Turning the bee jar off also clears its state so no throw in progress continues.
         */
        public void configureCombat(boolean volley, boolean beeJar) { this.volleyEnabled = volley; this.beeJarEnabled = beeJar; if (!beeJar) this.beeJar.clear(); }

        /**
         * True only while every entity and owner condition holds and the current enemy still
         * passes valid against the current anchor; with no enemy, valid fails on null.
         */
        public boolean activeCombat() {
                Player owner = fox.ownerPlayer(); return fox.isAlive() && !fox.isNoAi() && !fox.isPaused() && !fox.isResting() && fox.order() != CompanionOrder.STAY && owner != null && owner.isAlive() && !owner.isSpectator() && owner.level() == fox.level() && fox.home() != null && valid(enemy, owner, anchor(owner));
        }
	public int mode() { return mode; }
        /**
         * Any value other than 1 becomes 0 (follow). Navigation stops and the companion order is
         * kept in step: FOLLOW for mode 0, WORK for mode 1.
         */
        public void configure(int value) { this.mode = value == 1 ? 1 : 0; clear(); fox.getNavigation().stop(); CompanionOrder selected = mode == 0 ? CompanionOrder.FOLLOW : CompanionOrder.WORK; if (fox.order() != selected) fox.setOrder(selected); }
        /** True while the ranger is pursuing, drawing, or holding a deliberate tactical position. */
        public boolean busy() { return enemy != null || highGround.active() || patrol.active(); }
        public boolean fighting() { return enemy != null; }

        /**
         * During a draw this returns the latched length; otherwise it returns what a new draw
         * would use.
         */
        public int drawDuration() { return drawDuration > 0 ? drawDuration : fox.rangerDrawDuration(); }
	private void cancelDraw() { drawDuration = 0; fox.rangerPose(0); }
        /**
         * Resets per-enemy state but keeps the obstructed memory, high ground and patrol, which
         * only clear() also resets.
         */
        private void clearCombat() { blockedShotTicks = 0; blockedShotAt = null; beeJar.clear(); firingStand = null; footwork.clear(); postShotTicks = 0; netTicks = 0; retreatDelay = 0; retreating = false; dangers = java.util.List.of(); fox.clearActiveWorkVisual(); enemy = null; chaseTicks = 0; lostSight = 0; nextFiringSearch = 0L; fox.setTarget(null); cancelDraw(); }
        public void clear() { clearCombat(); highGround.clear(); patrol.interrupt(); obstructed.clear(); }

        /**
         * Ownable entities, other DeviationEntity instances and allies are excluded. Neutral mobs
         * count only while they target this entity, the owner, or one of the owner's folk; with a
         * null owner, only a neutral mob targeting this entity counts.
         */
        public static boolean hostileTo(LivingEntity candidate, DeviationEntity fox, Player owner) {
                return candidate instanceof Enemy && candidate.isAlive() && !candidate.isSpectator() && !(candidate instanceof OwnableEntity) && !(candidate instanceof DeviationEntity) && !fox.isAlliedTo(candidate) && (owner == null || !owner.isAlliedTo(candidate)) && (!(candidate instanceof NeutralMob) || candidate instanceof Mob mob && (mob.getTarget() == fox || owner != null && (mob.getTarget() == owner || threatensFolk(mob, owner))));
        }

        /**
         * True when a mob's target is a living DeviationEntity owned by the given owner.
         */
        public static boolean threatensFolk(net.minecraft.world.entity.LivingEntity enemy, net.minecraft.world.entity.player.Player owner) { return enemy instanceof net.minecraft.world.entity.Mob mob && mob.getTarget() instanceof DeviationEntity folk && folk.isAlive() && owner != null && folk.isOwnedBy(owner); }
        /**
         * Lower means more urgent. -1 is a creeper inside its spacing range, 0 targets the owner's
         * folk, and 1 targets the owner or this entity, or hurt either of them within the last 100
         * ticks; everything else is 2. The owner must be non-null.
         */
        private int threatPriority(net.minecraft.world.entity.LivingEntity candidate, net.minecraft.world.entity.player.Player owner) { if (candidate instanceof net.minecraft.world.entity.monster.Creeper && fox.distanceToSqr(candidate) < Math.pow(RangerSpacing.range(candidate), 2)) return -1; if (threatensFolk(candidate, owner)) return 0; if (candidate instanceof net.minecraft.world.entity.Mob mob && (mob.getTarget() == owner || mob.getTarget() == fox)) return 1; if (candidate == owner.getLastHurtByMob() && owner.tickCount - owner.getLastHurtByMobTimestamp() >= 0 && owner.tickCount - owner.getLastHurtByMobTimestamp() <= 100) return 1; if (candidate == fox.getLastHurtByMob() && fox.tickCount - fox.getLastHurtByMobTimestamp() >= 0 && fox.tickCount - fox.getLastHurtByMobTimestamp() <= 100) return 1; return 2; }
        /**
         * The creeper list is saved and restored around clearCombat, because clearCombat empties
         * it and the creeper override later in tick reads it. Reselecting the current enemy
         * returns early so a draw in progress is kept.
         */
        private void selectEnemy(LivingEntity candidate) { if (enemy == candidate) return; java.util.List<net.minecraft.world.entity.monster.Creeper> nearbyDangers = dangers; clearCombat(); dangers = nearbyDangers; enemy = candidate; fox.setTarget(candidate); }

        /**
         * The candidate must be hostile, within 24 blocks of the anchor, inside the patrol area
         * when patrolling, within 32 blocks of this entity (1024 is 32 squared), and in a loaded
         * chunk.
         */
        private boolean valid(LivingEntity candidate, Player owner, Vec3 anchor) { return candidate != null && hostileTo(candidate, fox, owner) && candidate.distanceToSqr(anchor) <= DETECTION_RANGE * DETECTION_RANGE && (!patrol.active() || patrol.inRange(candidate.blockPosition())) && fox.distanceToSqr(candidate) <= 1024.0D && fox.level().hasChunkAt(candidate.blockPosition()); }

        /**
         * The full tick also moves the entity while idle; tickCombatOnly passes false so that,
         * with no enemy, the idle branch returns before moving.
         */
        public void tick(ServerLevel server, Player owner) { tick(server, owner, true); }
        public void tickCombatOnly(ServerLevel server, Player owner) { tick(server, owner, false); }
        private void tick(ServerLevel server, Player owner, boolean idleMovement) {
                if (fox.order() == CompanionOrder.STAY) { clear(); return; }
                if (cooldown > 0) cooldown--;
                if (postShotTicks > 0) postShotTicks--;
                // A dead or spectating owner ends everything and sends the entity home.
                if (!owner.isAlive() || owner.isSpectator()) { clear(); fox.walkHome(); return; }
                // Runs before the energy check; protectOwner applies its own energy minimum of 4.
                protectOwner(server, owner);
		// Out of energy: combat stops, but high ground and patrol state are kept.
		if (fox.getEnergy() <= 0) { clearCombat(); fox.getNavigation().stop(); return; }
		Vec3 anchor = anchor(owner);
		// Giving up after a long chase or lost sight records the enemy as obstructed so it is not
		// picked again at once; an enemy that is simply invalid is dropped without that memory.
		if (enemy != null && (chaseTicks > TRACK_RANGE * 5 || lostSight > 40)) { rememberObstructed(server); clearCombat(); }
		else if (enemy != null && !valid(enemy, owner, anchor)) clearCombat();
		// Refreshed every 20 ticks from a 12-block box; only the first 8 matches are kept.
		if (fox.tickCount % 20 == 0) nearbyThreats = server.getEntitiesOfClass(LivingEntity.class, fox.getBoundingBox().inflate(12.0), e -> hostileTo(e, fox, owner)).stream().limit(8).toList();
		if (fox.tickCount % 10 == 0) {
			// Every 10 ticks, a candidate must be valid, pursuable and strictly more urgent than
			// the current enemy. It must also be seen or shootable, urgent (priority below 2),
			// have hurt the owner or this entity within 100 ticks, or be at least 2.5 blocks below
			// while holding high ground.
			java.util.List<LivingEntity> threats = server.getEntitiesOfClass(LivingEntity.class, new AABB(anchor, anchor).inflate(DETECTION_RANGE), e -> valid(e, owner, anchor) && canPursue(server, e, owner) && (enemy == null || threatPriority(e, owner) < threatPriority(enemy, owner)) && (fox.hasLineOfSight(e) || RangerAim.arrow(server, fox, e, fox.position().add(0, 0.8, 0)) != null || threatPriority(e, owner) < 2 || (e == owner.getLastHurtByMob() && owner.tickCount - owner.getLastHurtByMobTimestamp() <= 100) || (e == fox.getLastHurtByMob() && fox.tickCount - fox.getLastHurtByMobTimestamp() <= 100) || (highGround.active() && fox.getY() - e.getY() >= 2.5D)));
			threats.sort(Comparator.<LivingEntity>comparingInt(e -> threatPriority(e, owner)).thenComparingDouble(fox::distanceToSqr));
			// A switch needs strictly lower priority, so a nearer enemy of equal rank never
			// replaces the current one.
			if (!threats.isEmpty() && (enemy == null || threatPriority(threats.getFirst(), owner) < threatPriority(enemy, owner))) selectEnemy(threats.getFirst());
		}
                // Creepers are rescanned every 5 ticks, more often than other threats.
                if (fox.tickCount % 5 == 0) dangers = server.getEntitiesOfClass(net.minecraft.world.entity.monster.Creeper.class, fox.getBoundingBox().inflate(12.0), creeper -> creeper.isAlive() && hostileTo(creeper, fox, owner));
                net.minecraft.world.entity.monster.Creeper danger = dangers.stream().filter(c -> c.isAlive() && !c.isRemoved()).min(Comparator.comparingDouble(fox::distanceToSqr)).orElse(null);
                // The closest creeper inside its spacing range becomes the enemy whatever the
                // current enemy's priority.
                if (danger != null && fox.distanceToSqr(danger) < RangerSpacing.range(danger) * RangerSpacing.range(danger) && valid(danger, owner, anchor)) selectEnemy(danger);
                // With no enemy, the order is: follow mode follows the owner; an active patrol
                // ticks; otherwise high ground is tried unless in SECONDARY mode; otherwise the
                // entity walks home while farther than 3 blocks (squared distance 9), repathing
                // when navigation finishes or every 10 ticks.
                if (enemy == null) { cancelDraw(); if (!idleMovement || fox.secondaryBusy()) return; if (mode == 0) { highGround.clear(); fox.followOwner(server, owner); return; } if (patrol.active()) { highGround.clear(); patrol.tick(server); return; } if (fox.secondaryMode() != SecondaryWorkMode.SECONDARY) { if (highGround.tick(server, owner, anchor, null)) return; } else highGround.clear(); double distance = fox.distanceToSqr(anchor); if (distance > 9.0D && (fox.getNavigation().isDone() || fox.tickCount % 10 == 0)) fox.jobBrain().navigateHome(server, 1.15D); else if (distance <= 9.0D) fox.getNavigation().stop(); return; }
                patrol.interrupt();
                // The spacing threat is the close creeper or else the enemy. Standing at least 1.5
                // blocks above it cuts the wanted gap to 3 (except for creepers) and measures full
                // 3D distance; otherwise only horizontal distance counts. Retreat starts below
                // desired-1 and stops at desired, so with desired 6 it begins under 5 blocks and
                // ends at 6. Every 6 ticks a retreat tries a high-ground escape first, then plain
                // spacing.
                LivingEntity spacingThreat = danger != null && fox.distanceToSqr(danger) < RangerSpacing.range(danger) * RangerSpacing.range(danger) ? danger : enemy; boolean elevated = fox.onGround() && fox.getY() - spacingThreat.getY() >= 1.5D; double desired = RangerSpacing.range(fox, spacingThreat); if (elevated && desired > 0 && !(spacingThreat instanceof net.minecraft.world.entity.monster.Creeper)) desired = 3.0D; double spacingDistance = elevated ? fox.distanceToSqr(spacingThreat) : fox.position().multiply(1, 0, 1).distanceToSqr(spacingThreat.position().multiply(1, 0, 1)); double trigger = desired - 1.0D; if (desired > 0.0D && spacingDistance < trigger * trigger) retreating = true; if (spacingDistance >= desired * desired) retreating = false; boolean holdClose = desired == 0.0D && fox.distanceToSqr(enemy) <= 25.0D && clearShot(server, enemy); if (holdClose) { firingStand = null; footwork.clear(); fox.getNavigation().stop(); if (highGround.active()) highGround.suspend(server); } if (retreating) { firingStand = null; footwork.retreat(); if (--retreatDelay <= 0) { retreatDelay = 6; boolean stairs = highGround.escape(server, spacingThreat, dangers); highGround.suspend(server);
                // A firing stand is dropped once the entity is within 0.4 blocks of it (squared
                // 0.16), or when its path is unsafe or no arrow could be fired from it; while it
                // is still being walked to, the attack waits. Within 20 blocks with a clear shot,
                // navigation stops so the entity fires from where it stands.
                if (!stairs) RangerSpacing.retreat(server, fox, spacingThreat, dangers); } } else { retreatDelay = 0; fox.rangerMovement(0); if (!holdClose && highGround.tick(server, owner, anchor, enemy)) { footwork.clear(); cancelDraw(); netTicks = 0; beeJar.clear(); fox.clearActiveWorkVisual(); chaseTicks = 0; lostSight = 0; return; } if (firingStand != null) { Vec3 point = RangerHighGround.point(server, firingStand); Path path = fox.getNavigation().getPath(); if (point == null || fox.distanceToSqr(point) < 0.16D || !RangerHighGround.safePath(server, fox, path) || RangerAim.arrow(server, fox, enemy, point.add(0, 0.8, 0)) == null) { firingStand = null; fox.getNavigation().stop(); } else { footwork.clear(); cancelDraw(); netTicks = 0; beeJar.clear(); fox.getLookControl().setLookAt(enemy, 30.0F, 30.0F); return; } } if (fox.distanceToSqr(enemy) <= 400.0D && clearShot(server, enemy)) fox.getNavigation().stop(); } fox.getLookControl().setLookAt(enemy, 30.0F, 30.0F);
                boolean shotClear = clearShot(server, enemy);
                // A clear arrow path counts as visible even without direct line of sight, because
                // arrows can arc.
                boolean visible = fox.hasLineOfSight(enemy) || shotClear;
                if (shotClear || (blockedShotAt != null && enemy.position().distanceToSqr(blockedShotAt) > 1.0D)) { blockedShotTicks = 0; blockedShotAt = null; }
                lostSight = visible ? 0 : lostSight + 1;
                double distance = fox.distanceToSqr(enemy);
                // Beyond 20 blocks or out of sight, attack state is reset and the chase counter
                // grows. Every 10 ticks, standing 2.5 blocks above the enemy allows only a safe
                // direct path; otherwise a firing spot is sought, with a path straight to the
                // enemy beyond 20 blocks once navigation is idle.
                if (distance > 400.0D || !visible) {
                        footwork.clear(); cancelDraw(); chaseTicks++; netTicks = 0; beeJar.clear(); fox.clearActiveWorkVisual();
                        if (!retreating && !highGround.active() && fox.tickCount % 10 == 0) { if (fox.getY() - enemy.getY() >= 2.5D) { Path path = fox.getNavigation().createPath(enemy, 0); if (RangerHighGround.safePath(server, fox, path)) fox.getNavigation().moveTo(path, 1.1D); else fox.getNavigation().stop(); } else { findFiringPosition(server, enemy, anchor); if (distance > 400.0D && fox.getNavigation().isDone()) { Path path = fox.getNavigation().createPath(enemy, 0); if (RangerHighGround.safePath(server, fox, path)) fox.getNavigation().moveTo(path, 1.1D); } } }
                        return;
                }
                chaseTicks = 0;
                // Converts the atan2 angle to degrees and subtracts 90 so 0 faces +Z: an enemy due
                // +Z gives atan2(1, 0) = 90, which becomes yaw 0.
                float yaw = (float) (Math.atan2(enemy.getZ() - fox.getZ(), enemy.getX() - fox.getX()) * 180.0D / Math.PI) - 90.0F;
                // The body turns at most 9 degrees per tick and not at all while retreating; the
                // head turns up to 14.
                if (!retreating) { fox.setYRot(Mth.approachDegrees(fox.yRotO, yaw, 9.0F)); fox.setYBodyRot(Mth.approachDegrees(fox.yBodyRot, yaw, 9.0F)); }
                fox.setYHeadRot(Mth.approachDegrees(fox.getYHeadRot(), yaw, 14.0F));
                // The bee jar is told to hold off while retreating, throwing a net, in the
                // post-shot delay, or aimed more than 6 degrees off; when it acts, drawing stops
                // this tick.
                if (beeJar.tick(server, enemy, retreating || netTicks > 0 || postShotTicks > 0 || Math.abs(Mth.wrapDegrees(yaw - fox.getYRot())) > 6.0F)) { footwork.plant(); cancelDraw(); return; }
                // A throw in progress aborts if the arrow path becomes blocked, leaving at least
                // 20 ticks of cooldown; otherwise the visual advances, the net spawns on tick 9,
                // and the throw finishes on tick 18.
                if (netTicks > 0) { if (!clearShot(server, enemy)) { netTicks = 0; beeJar.clear(); fox.clearActiveWorkVisual(); netCooldown = Math.max(netCooldown, NET_THROW_TICKS + 2); return; } netTicks++; fox.workVisual(16, netTicks, NET_THROW_TICKS, ItemStack.EMPTY); if (netTicks == NET_RELEASE_TICK) releaseNet(server, enemy); if (netTicks >= NET_THROW_TICKS) { netTicks = 0; beeJar.clear(); fox.clearActiveWorkVisual(); } return; }
                // A throw starts only when the net is off cooldown, the enemy is 2 to 12 blocks
                // away (14 for a creeper with talent 20), energy is at least 4, the enemy is not
                // already slowed, and both arrow and net aims exist.
                if (netCooldown == 0 && distance >= 4.0D && distance <= (fox.hasTalent(20) && enemy instanceof net.minecraft.world.entity.monster.Creeper ? 196 : (ATTACK_RANGE-8) * (ATTACK_RANGE-8)) && fox.getEnergy() >= 4 && !RangerNet.slowed(enemy) && clearShot(server, enemy) && RangerAim.net(server, fox, enemy, fox.position().add(0, 0.85, 0)) != null) { if (!retreating) footwork.clear(); cancelDraw(); netTicks = 1; fox.workVisual(16, 1, NET_THROW_TICKS, ItemStack.EMPTY); return; }
                // An ignited or swelling creeper inside the spacing gap is never shot at.
                if (spacingThreat instanceof net.minecraft.world.entity.monster.Creeper creeper && (creeper.isIgnited() || creeper.getSwellDir() > 0) && spacingDistance < desired * desired) { cancelDraw(); return; }
                if (retreating) { cancelDraw(); return; }
                if (postShotTicks > 0) { cancelDraw(); return; }
                // Footwork may move the entity; the hold flag keeps it planted when elevated, on
                // high ground, or holding close.
                if (footwork.tick(server, enemy, anchor, elevated || highGround.active() || holdClose, cooldown, dangers)) { cancelDraw(); return; }
                // During the shot cooldown, a better spot is sought every 20 ticks unless high
                // ground is held.
                if (cooldown > 0) { cancelDraw(); if (fox.tickCount % 20 == 0 && !highGround.active()) findFiringPosition(server, enemy, anchor); return; }
                // Blocked ticks count only when not drawing and already facing the enemy, so
                // turning or an interrupted draw does not count; past 80 the enemy is remembered
                // and dropped.
                if (!shotClear) { boolean wasDrawing = fox.bowDrawTicks() > 0; cancelDraw(); if (!wasDrawing && Math.abs(Mth.wrapDegrees(yaw - fox.getYRot())) <= 6.0F) { if (blockedShotAt == null) blockedShotAt = enemy.position(); if (++blockedShotTicks > 80) { rememberObstructed(server); clearCombat(); fox.getNavigation().stop(); return; } } findFiringPosition(server, enemy, anchor); return; }
                if (Math.abs(Mth.wrapDegrees(yaw - fox.getYRot())) > 6.0F) { cancelDraw(); return; }
                footwork.plant(); if (drawDuration <= 0) drawDuration = fox.rangerDrawDuration();
                // Each tick advances the draw by one from the current bow pose; release comes when
                // it reaches the latched length.
                int draw = fox.bowDrawTicks() + 1; fox.rangerPose(draw);
                if (draw < drawDuration) return;
                // Three arrows need volley enabled, perk (5, 0), and energy for three shots;
                // otherwise one is fired.
                int shots = volleyEnabled && fox.hasPerk(5, 0) && fox.getEnergy() >= fox.rangerShotEnergyCost()*3 ? 3 : 1; boolean released = false;
                // Spreads are 0, -7 and +7 degrees around the aimed direction.
                for (int shot = 0; shot < shots; shot++) { float spread = shot == 0 ? 0F : shot == 1 ? -7F : 7F; RangerArrow arrow = new RangerArrow(Deviations.RANGER_ARROW, server); arrow.setOwner(fox); arrow.setPos(fox.getX(), fox.getY() + 0.8D, fox.getZ());
                // Each arrow is aimed on its own, and its rotated direction must still clear the
                // arc. Energy is charged through finishRangerShot once per arrow that actually
                // spawns.
                RangerAim.Shot shotAim = RangerAim.arrow(server, fox, enemy, arrow.position()); if (shotAim != null) { Vec3 aim = shotAim.direction().yRot((float)Math.toRadians(spread)); if (RangerAim.clearArrowArc(server, fox, enemy, arrow.position(), aim)) { arrow.setBaseDamage(fox.arrowDamage() * rangeDamageMultiplier(distance, fox.hasPerk(3, 0), fox.hasPerk(3, 1))); arrow.shoot(aim.x, aim.y, aim.z, 1.6F, 1.0F); if (server.addFreshEntity(arrow)) { fox.finishRangerShot(); released = true; } } } }
		// Any released arrow starts the 8-tick post-shot delay and queues a footwork step.
		if (released) { postShotTicks = 8; footwork.queue(); server.playSound(null, fox.blockPosition(), SoundEvents.SKELETON_SHOOT, SoundSource.NEUTRAL, 0.55F, 1.25F); }
		// The cooldown restarts even if no arrow spawned, so a failed aim does not retry every
		// tick.
		cancelDraw(); cooldown = fox.rangerShotCooldown();
        }

        /**
         * Triggers only while the owner is below half health, within 8 blocks (squared 64), hurt
         * in the last 20 ticks by a hostile attacker that is also the source of the last damage,
         * and not for the same hurt timestamp. Speed lasts talentRank(10)*60 ticks and is skipped
         * if the owner already has stronger or longer Speed; success sets a 400-tick cooldown.
         */
        private void protectOwner(ServerLevel server, Player owner) { if (!fox.hasTalent(10) || guardCooldown > 0 || fox.getEnergy() < 4 || !fox.isAlive() || fox.isNoAi() || fox.isPaused() || fox.isResting() || !fox.isOwnedBy(owner) || server.getPlayerByUUID(owner.getUUID()) != owner || !fox.homeAvailable() || fox.order() == CompanionOrder.STAY || owner.level() != server || !owner.isAlive() || owner.isSpectator() || owner.getHealth() >= owner.getMaxHealth() / 2.0F || fox.distanceToSqr(owner) > 64.0D || owner.hurtTime <= 0) return; net.minecraft.world.entity.LivingEntity attacker = owner.getLastHurtByMob(); int hurt = owner.getLastHurtByMobTimestamp(); if (hurt == lastGuardHurt || owner.tickCount - hurt < 0 || owner.tickCount - hurt > 20 || attacker == null || !hostileTo(attacker, fox, owner) || owner.getLastDamageSource() == null || owner.getLastDamageSource().getEntity() != attacker) return; int duration = fox.talentRank(10) * 60; var present = owner.getEffect(MobEffects.SPEED); if (present != null && (present.getAmplifier() > 0 || present.getDuration() >= duration)) return; if (owner.addEffect(new MobEffectInstance(MobEffects.SPEED, duration, 0), fox)) { fox.finishRangerNet(); guardCooldown = 400; lastGuardHurt = hurt; server.playSound(null, fox.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 0.18F, 1.3F); } }
	/**
	 * Conditions are checked again at the release tick because they may have changed during the
	 * windup. A missing net aim only sets a minimum 20-tick cooldown; a spawned net sets the full
	 * cooldown, scaled by talent rank.
	 */
	private void releaseNet(ServerLevel server, LivingEntity target) { if (fox.getEnergy() < 4 || !fox.isAlive() || fox.isPaused() || fox.isNoAi() || !clearShot(server, target)) return; RangerNet net = new RangerNet(Deviations.RANGER_NET, server); net.setOwner(fox); net.setPos(fox.getX(), fox.getY() + 0.85D, fox.getZ()); RangerAim.Shot shotAim = RangerAim.net(server, fox, target, net.position()); if (shotAim == null) { netCooldown = Math.max(netCooldown, NET_THROW_TICKS + 2); return; } Vec3 aim = shotAim.direction(); net.shoot(aim.x, aim.y, aim.z, 1.15F, 0.0F); if (server.addFreshEntity(net)) { fox.finishRangerNet(); netCooldown = CompanionPerks.scaledTicks(NET_COOLDOWN, fox.talentRank(4) * 20); server.playSound(null, fox.blockPosition(), SoundEvents.SNOWBALL_THROW, SoundSource.NEUTRAL, 0.4F, 0.72F); } }

	/** Longshot and point-blank perks are one quarter stronger. */
	public static double rangeDamageMultiplier(double distanceSquared, boolean longshot, boolean closeGuard) { return longshot && distanceSquared >= 64.0D || closeGuard && distanceSquared >= 0.0D && distanceSquared <= 36.0D ? 1.25D : 1.0D; }

        /**
         * Tests from 0.8 above the feet, the same height arrows spawn at.
         */
        private boolean clearShot(ServerLevel server, LivingEntity target) { return RangerAim.arrow(server, fox, target, fox.position().add(0, 0.8, 0)) != null; }

        private void findFiringPosition(ServerLevel server, LivingEntity target, Vec3 anchor) {
                // A close-range holder with a clear shot within 5 blocks already stands right and
                // skips the search.
                if (RangerSpacing.range(fox, target) == 0.0D && fox.distanceToSqr(target) <= 25.0D && clearShot(server, target)) return;
                // Searches only on the ground, at most once per 20 game ticks.
                if (!fox.onGround() || server.getGameTime() < nextFiringSearch) return;
                nextFiringSearch = server.getGameTime() + 20L;
                // A path still being followed is kept if it is safe.
                Path current = fox.getNavigation().getPath(); if (current != null && !current.isDone() && RangerHighGround.safePath(server, fox, current)) return;
                java.util.ArrayList<BlockPos> options = new java.util.ArrayList<>(); BlockPos feet = BlockPos.containing(fox.position());
                // Checks up to 48 spots, 2 and 4 blocks out in eight directions at rises of 0, +1
                // and -1. Each must be standable, collision-free, near the anchor, within 20
                // blocks of the target, outside the spacing gap, away from creeper blast ranges,
                // and give an arrow path.
                for (int step : new int[]{2, 4}) for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) { if (x == 0 && z == 0) continue; for (int rise : new int[]{0, 1, -1}) { BlockPos spot = feet.offset(x * step, rise, z * step); Vec3 point = RangerHighGround.point(server, spot); if (point == null || point.distanceToSqr(anchor) > DETECTION_RANGE * DETECTION_RANGE || !server.noCollision(fox, fox.getBoundingBox().move(point.subtract(fox.position())))) continue; double distance = point.distanceToSqr(target.position()); double spacing = RangerSpacing.range(fox, target); if (spacing > 0 && point.y - target.getY() >= 1.5D && !(target instanceof net.minecraft.world.entity.monster.Creeper)) spacing = 3.0D; if (distance > ATTACK_RANGE * ATTACK_RANGE || (spacing > 0 && distance < (spacing - 1.0D) * (spacing - 1.0D)) || dangers.stream().anyMatch(c -> c.isAlive() && point.distanceToSqr(c.position()) < Math.pow(RangerSpacing.range(c), 2)) || RangerAim.arrow(server, fox, target, point.add(0, 0.8, 0)) == null) continue; options.add(spot); } }
                // Lower scores sort first, so the first option is the best.
                options.sort(Comparator.comparingDouble(candidate -> RangerTactics.score(server, fox, target, Vec3.atBottomCenterOf(candidate), nearbyThreats)));
                // With a clear shot already, the entity moves only if the best spot scores more
                // than 3 below its current position.
                if (clearShot(server, target) && !options.isEmpty() && RangerTactics.score(server, fox, target, Vec3.atBottomCenterOf(options.getFirst()), nearbyThreats) >= RangerTactics.score(server, fox, target, fox.position(), nearbyThreats) - 3.0D) return;
                // Only the three best spots are tried; the first with a safe path becomes the
                // firing stand.
                for (int attempt = 0; attempt < Math.min(3, options.size()); attempt++) { Path path = fox.getNavigation().createPath(options.get(attempt), 0); if (RangerHighGround.safePath(server, fox, path)) { firingStand = options.get(attempt).immutable(); fox.jobBrain().notice(37); fox.getNavigation().moveTo(path, 1.1D); return; } }
        }

        /**
         * Fails if a block collider cuts the segment, or if any other living body's box, grown by
         * 0.25, crosses it; the shooter and the target are ignored.
         */
        boolean clearFlight(ServerLevel server, LivingEntity target, Vec3 start, Vec3 end) { if (server.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, fox)).getType() != HitResult.Type.MISS) return false; for (LivingEntity body : server.getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(0.5), e -> e != fox && e != target && e.isAlive() && !e.isSpectator())) if (body.getBoundingBox().inflate(0.25).clip(start, end).isPresent()) return false; return true; }
}
