/*
 * Flies under light gravity until it strikes a hostile living entity or a block, then stops and
 * either rides the struck entity as a stinging swarm or lingers briefly as a scattered swarm
 * before removing itself. The synced TARGET value carries the phase to clients, and swarming() and
 * scattered() read it. While swarming, the server stings the victim every PULSE_TICKS, awards the
 * owning fox experience and talent effects, and discards the jar once the owner, victim or range
 * checks fail or SWARM_TICKS pass. It is never saved, and a loaded copy discards itself on the
 * server.
 */
package dev.corey.deviations.entity;

import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A jar thrown by a Ranger that shatters on impact and releases a bee
 * swarm that repeatedly stings the struck hostile target.
 */
public final class RangerBeeJar extends ThrowableProjectile {
  /**
   * Stings land at swarmTicks 20, 40 … 140; the pulse at 140 runs before the end check, so a full
   * swarm stings 7 times.
   */
  public static final int SWARM_TICKS = 140, BEE_COUNT = 5,
      PULSE_TICKS = 20;
  // Entity id of the stung target; -1 while in flight, -2 once scattered.
  private static final EntityDataAccessor<Integer> TARGET =
      SynchedEntityData.defineId(RangerBeeJar.class,
          EntityDataSerializers.INT);

  /**
   * swarmTicks counts ticks since TARGET last changed; lastVisualTarget lets clients, which never
   * run shatter, detect that change and reset the counter too.
   */
  private int swarmTicks, lastVisualTarget = -1;
  /**
   * Set only on the server in shatter; used to reject a different entity that later holds the same
   * id.
   */
  private UUID victimId;
  /**
   * Victim position at impact; the swarm ends if the victim moves more than 8 blocks (64 squared)
   * from it.
   */
  private Vec3 origin;
  /**
   * Makes the 5-experience first-sting bonus pay out once per jar.
   */
  private boolean hitXp;

  public RangerBeeJar(EntityType<? extends RangerBeeJar> type,
      Level level) {
    super(type, level);
  }

  @Override
  protected void defineSynchedData(SynchedEntityData.Builder builder) {
    builder.define(TARGET, -1);
  }

  @Override
  protected double getDefaultGravity() {
    return 0.025;
  }

  public boolean swarming() {
    // True for both a victim id and the scattered value -2.
    return entityData.get(TARGET) != -1;
  }

  public boolean scattered() {
    return entityData.get(TARGET) == -2;
  }

  public int swarmTicks() {
    return swarmTicks;
  }

  public LivingEntity target() {
    return level()
        .getEntity(entityData.get(TARGET)) instanceof LivingEntity m
            ? m
            : null;
  }

  /**
   * Null unless the owner is a working Ranger fox that is not resting, paused or told to stay,
   * whose player is alive, not spectating, in this level and the same instance the server holds
   * for that UUID; a null result makes tick discard the jar.
   */
  private DeviationEntity activeFox() {
    if (!(getOwner() instanceof DeviationEntity fox) || !fox.isRanger()
        || !fox.isAlive() || fox.isRemoved() || fox.isNoAi()
        || fox.isResting() || fox.isPaused()
        || fox.order() == CompanionOrder.STAY)
      return null;
    Player owner = fox.ownerPlayer();
    return owner == null || !owner.isAlive() || owner.isSpectator()
        || owner.level() != level()
        || !(level() instanceof ServerLevel server)
        || server.getPlayerByUUID(owner.getUUID()) != owner
            ? null
            : fox;
  }

  @Override
  protected boolean canHitEntity(Entity entity) {
    DeviationEntity fox = activeFox();
    // After shattering nothing more counts as a hit, and in flight only entities hostile to the
    // fox and its player do.
    return !swarming() && super.canHitEntity(entity) && fox != null
        && entity instanceof LivingEntity m
        && RangerWork.hostileTo(m, fox, fox.ownerPlayer());
  }

  private void shatter(ServerLevel server,
      LivingEntity victim) {
    // Keeps a second hit in the same flight from resetting the swarm.
    if (swarming())
      return;
    origin = victim == null ? position() : victim.position();
    victimId = victim == null ? null : victim.getUUID();
    server.playSound(null, blockPosition(), SoundEvents.GLASS_BREAK,
        SoundSource.NEUTRAL, .6F, 1.25F);
    server.sendParticles(
        new BlockParticleOption(ParticleTypes.BLOCK,
            Blocks.GLASS.defaultBlockState()),
        getX(), getY() + .15, getZ(), 10, .12, .15, .12, .12);
    // Writing TARGET is what switches swarming() on and syncs the phase to clients.
    entityData.set(TARGET,
        victim == null ? -2 : victim.getId());
    swarmTicks = 0;
    setNoGravity(true);
    setDeltaMovement(Vec3.ZERO);
    if (victim != null)
      setPos(victim.position());
  }

  @Override
  protected void onHitEntity(EntityHitResult hit) {
    // Rechecks the hit rules because the fox's state may have changed since the hit was found.
    if (!(level() instanceof ServerLevel server)
        || !canHitEntity(hit.getEntity())
        || !(hit.getEntity() instanceof LivingEntity m))
      return;
    setPos(hit.getLocation());
    shatter(server, m);
  }

  @Override
  protected void onHitBlock(BlockHitResult hit) {
    super.onHitBlock(hit);
    if (!(level() instanceof ServerLevel server))
      return;
    setPos(hit.getLocation());
    shatter(server, null);
  }

  @Override
  public void tick() {
    // The server drops the jar in any phase as soon as the fox or its player stops qualifying.
    if (!level().isClientSide() && activeFox() == null) {
      discard();
      return;
    }
    if (!swarming()) {
      super.tick();
      // A jar that hits nothing within 45 ticks, or lands in water or lava, disappears without a
      // swarm.
      if (!level().isClientSide()
          && (tickCount > 45 || isInWater() || isInLava()))
        discard();
      return;
    }
    int id = entityData.get(TARGET);
    if (id != lastVisualTarget) {
      lastVisualTarget = id;
      swarmTicks = 0;
    }
    ++swarmTicks;
    LivingEntity victim = target();
    // Both sides pin the jar to the victim so it renders on it.
    if (victim != null) {
      setPos(victim.position());
      setDeltaMovement(Vec3.ZERO);
    }
    if (!(level() instanceof ServerLevel server))
      return;
    // A block hit gives a 12-tick visual swarm with no damage.
    if (scattered()) {
      if (swarmTicks >= 12)
        discard();
      return;
    }
    DeviationEntity fox = activeFox();
    // Also lost when the victim stops being hostile or the fox is more than 32 blocks (1024
    // squared) from it.
    boolean lost = fox == null || victim == null || !victim.isAlive()
        || victim.isRemoved()
        || !victim.getUUID().equals(victimId)
        || !RangerWork.hostileTo(victim, fox, fox.ownerPlayer())
        || origin == null || victim.distanceToSqr(origin) > 64
        || fox.distanceToSqr(victim) > 1024;
    if (lost) {
      discard();
      return;
    }
    if (swarmTicks % PULSE_TICKS == 0) {
      // Health plus absorption is compared before and after so rewards follow only stings that
      // actually took effect; for example, a first sting that also kills pays 5 + 15 = 20
      // experience, and later non-lethal stings pay 0.
      float before =
          victim.getHealth() + victim.getAbsorptionAmount();
      victim.hurtServer(server, damageSources().mobAttack(fox), 1F);
      if (victim.getHealth()
          + victim.getAbsorptionAmount() < before) {
        int xp = hitXp ? 0 : 5;
        hitXp = true;
        if (!victim.isAlive())
          xp += 15;
        if (xp > 0)
          fox.awardExperience(xp);
        // A surviving victim gets marked; a kill rallies the fox instead.
        if (victim.isAlive())
          RangerTalentEffects.mark(fox, victim);
        else
          RangerTalentEffects.rally(fox);
      }
    }
    // Bee sound on the first swarm tick and every 40 ticks after.
    if (swarmTicks == 1 || swarmTicks % 40 == 0)
      server.playSound(null, victim.blockPosition(),
          SoundEvents.BEE_LOOP_AGGRESSIVE, SoundSource.NEUTRAL,
          .22F, 1.35F);
    if (swarmTicks >= SWARM_TICKS || !victim.isAlive())
      discard();
  }

  @Override
  public boolean shouldBeSaved() {
    return false;
  }

  @Override
  protected void addAdditionalSaveData(ValueOutput out) {
    super.addAdditionalSaveData(out);
  }

  @Override
  protected void readAdditionalSaveData(ValueInput in) {
    super.readAdditionalSaveData(in);
    if (!level().isClientSide())
      discard();
  }
}
