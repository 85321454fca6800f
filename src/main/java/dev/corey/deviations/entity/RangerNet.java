/*
 * Implements a net that a ranger fox throws at creatures hostile to it and its owner player. On a
 * hit it slows the target, may also lower the target's attack damage, and then rides on the target
 * until a timer or a broken condition discards it. The target's entity id is kept in synced data
 * so clients can pin the net to it. The server-only snared field records whose attributes to
 * restore, and remove is where both modifiers come off.
 */
package dev.corey.deviations.entity;

import dev.corey.deviations.Deviations;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Rendered projectile plus sticky state for a ranger-owned fox. */
public final class RangerNet extends ThrowableProjectile {
    public static final int SLOW_TICKS = 80;
    /**
     * Holds the snared entity's id, or -1 while the net is in flight; attached() tests it for a
     * non-negative value.
     */
    private static final EntityDataAccessor<Integer> ATTACHED =
            SynchedEntityData.defineId(RangerNet.class, EntityDataSerializers.INT);
    /**
     * Ticks spent attached; only the server counts them, and they are compared against
     * slowDuration.
     */
    private int attachedTicks;
    private int slowDuration = SLOW_TICKS;
    /**
     * Set only on the server in onHitEntity and never saved.
     */
    private LivingEntity snared;
    private static final Identifier SNARE = Deviations.id("ranger_net_snare");
    private static final Identifier DISARM = Deviations.id("ranger_net_disarm");

    /**
     * Reads the snare state straight from the speed attribute, so it reports any net's modifier
     * and turns false as soon as that modifier is removed anywhere.
     */
    public static boolean slowed(LivingEntity entity) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        return speed != null && speed.hasModifier(SNARE);
    }

    public RangerNet(EntityType<? extends RangerNet> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ATTACHED, -1);
    }

    public LivingEntity attachedTarget() {
        return level().getEntity(entityData.get(ATTACHED)) instanceof LivingEntity living ? living : null;
    }

    public boolean attached() {
        return entityData.get(ATTACHED) >= 0;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.025;
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        // Besides the vanilla filtering, a hit needs a live, present ranger owner that has an
        // owner player, and RangerWork must judge the target hostile to both.
        return super.canHitEntity(target) && target instanceof LivingEntity living
                && getOwner() instanceof DeviationEntity fox && fox.isRanger() && fox.isAlive()
                && !fox.isRemoved() && fox.ownerPlayer() != null
                && RangerWork.hostileTo(living, fox, fox.ownerPlayer());
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        // The hit conditions are checked again here, and nothing happens on the client.
        if (!(level() instanceof ServerLevel level) || !(getOwner() instanceof DeviationEntity fox)
                || !canHitEntity(hit.getEntity()) || !(hit.getEntity() instanceof LivingEntity target)) return;
        AttributeInstance speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
        // A target that already carries the snare is not netted again; this net simply disappears,
        // so slows never stack.
        if (speed == null || slowed(target)) { discard(); return; }
        // ADD_MULTIPLIED_TOTAL scales the final speed by 1 - 0.45, so a speed of 0.3 becomes
        // 0.165.
        speed.addTransientModifier(new AttributeModifier(
                SNARE, -0.45, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        snared = target;
        AttributeInstance attack = target.getAttribute(Attributes.ATTACK_DAMAGE);
        // Talent 17 also subtracts a flat 4 from attack damage.
        if (fox.hasTalent(17) && attack != null) attack.addTransientModifier(new AttributeModifier(
                DISARM, -4.0, AttributeModifier.Operation.ADD_VALUE));
        entityData.set(ATTACHED, target.getId());
        attachedTicks = 0;
        // Each rank of talent 16 adds 20 ticks, so rank 2 gives 80 + 40 = 120 ticks.
        slowDuration = SLOW_TICKS + fox.talentRank(16) * 20;
        // Gravity and velocity are cleared so that nothing pulls the net away while tick keeps it
        // on the target.
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
        setPos(target.position());
        level.playSound(null, target.blockPosition(), SoundEvents.WOOL_PLACE,
                SoundSource.NEUTRAL, 0.35f, 0.8f);
        level.sendParticles(ParticleTypes.POOF, target.getX(), target.getY() + 0.3,
                target.getZ(), 3, 0.15, 0.12, 0.15, 0.0);
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        super.onHitBlock(hit);
        if (!level().isClientSide()) discard();
    }

    @Override
    public void tick() {
        // An attached net skips super.tick, so it neither moves on its own nor collides; both
        // client and server snap it to the target.
        if (attached()) {
            LivingEntity target = attachedTarget();
            if (target != null) { setPos(target.position()); setDeltaMovement(Vec3.ZERO); }
            // Because of short-circuiting, the counter advances only when the earlier checks pass.
            // The net ends on a missing or dead target, once the snare modifier is gone, or when
            // the count reaches slowDuration.
            if (!level().isClientSide() && (target == null || !target.isAlive()
                    || !slowed(target) || ++attachedTicks >= slowDuration)) discard();
            return;
        }
        super.tick();
        // A flying net lives at most 45 ticks, and it also ends once its owner is no longer a
        // live, present DeviationEntity.
        if (!level().isClientSide() && (tickCount > 45 || !(getOwner() instanceof DeviationEntity fox)
                || !fox.isAlive() || fox.isRemoved())) {
            discard();
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // snared is nulled after restoring, so a repeated remove call does not touch the target
        // again.
        if (!level().isClientSide() && snared != null) {
            AttributeInstance speed = snared.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) speed.removeModifier(SNARE);
            AttributeInstance attack = snared.getAttribute(Attributes.ATTACK_DAMAGE);
            if (attack != null) attack.removeModifier(DISARM);
            snared = null;
        }
        super.remove(reason);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Nothing about the snare is saved, so a net read from storage is discarded rather than
        // resumed.
        if (!level().isClientSide()) discard();
    }
}
