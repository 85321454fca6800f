// Stand-in for Minecraft's LivingEntity: health, attributes, effects, damage and death, walking physics, body and head turning; done plainly.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    protected final InterpolationHandler interpolation = new InterpolationHandler(this);
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private float health;
    private float absorptionAmount;
    public int hurtTime, deathTime;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public float xxa, yya, zza;
    private float speed;
    protected boolean jumping;
    protected boolean dead;
    public boolean swinging;
    public InteractionHand swingingArm;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private DamageSource lastDamageSource;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.STEP_HEIGHT);
    }

    /**
     * Defines no synced values in this stub, unlike Minecraft, where health and effect data live
     * in synched entity data; here health is a plain field.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getInstance(attribute).getValue(); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getInstance(attribute).getBaseValue(); }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Mth.clamp(health, 0.0F, getMaxHealth()); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (getHealth() > 0.0F) setHealth(getHealth() + amount); }
    public float getAbsorptionAmount() { return absorptionAmount; }
    public void setAbsorptionAmount(float amount) { absorptionAmount = Math.max(0.0F, amount); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean isPushable() { return isAlive(); }
    @Override public float maxUpStep() {
        AttributeInstance step = getAttribute(Attributes.STEP_HEIGHT);
        return step == null ? 0.6F : (float) step.getValue();
    }
    @Override protected double getDefaultGravity() { return 0.08; }

    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }
    public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }
    @Override public void moveOrInterpolateTo(Vec3 pos, float yRot, float xRot) { interpolation.interpolateTo(pos, yRot, xRot); }

    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public void setZza(float zza) { this.zza = zza; }
    public void setXxa(float xxa) { this.xxa = xxa; }
    public void setJumping(boolean jumping) { this.jumping = jumping; }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }
    public DamageSource getLastDamageSource() { return lastDamageSource; }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        MobEffectInstance present = activeEffects.get(effect.getEffect());
        if (present != null && (present.getAmplifier() > effect.getAmplifier()
                || present.getAmplifier() == effect.getAmplifier() && present.getDuration() >= effect.getDuration())) return false;
        activeEffects.put(effect.getEffect(), effect);
        effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
        updateGlowing();
        return true;
    }
    @Override protected boolean isGlowing() { return hasEffect(MobEffects.GLOWING); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed != null) effect.value().removeAttributeModifiers(attributes);
        updateGlowing();
        return removed != null;
    }
    private void tickEffects() {
        for (MobEffectInstance effect : List.copyOf(activeEffects.values())) if (!effect.tick()) removeEffect(effect.getEffect());
    }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingingArm = hand;
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition(), to = other.getEyePosition();
        if (to.distanceToSqr(from) > 128.0 * 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    /**
     * Knockback resistance is not applied in this stub, unlike Minecraft, which scales strength by
     * it first.
     */
    public void knockback(double strength, double x, double z, DamageSource source, float damage) {
        if (strength <= 0.0 || x * x + z * z < 1.0E-5) return;
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y, motion.z / 2.0 - push.z);
    }

    /**
     * This stub applies no armor, no invulnerability ticks and no damage-type checks, unlike
     * Minecraft; the full amount goes to absorption first, then health.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || isDeadOrDying() || amount <= 0.0F) return false;
        lastDamageSource = source;
        if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
        float absorbed = Math.min(absorptionAmount, amount);
        absorptionAmount -= absorbed;
        setHealth(getHealth() - (amount - absorbed));
        hurtTime = 10;
        if (isDeadOrDying()) die(source);
        return true;
    }

    @Override
    protected void causeFallDamage(double distance) {
        int damage = Mth.ceil(distance - 3.0);
        if (damage > 0 && level() instanceof ServerLevel server) hurtServer(server, damageSources().fall(), damage);
    }

    /**
     * No loot table, experience or equipment is dropped in this stub, unlike Minecraft; only
     * dropCustomDeathLoot runs.
     */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        dead = true;
        if (level() instanceof ServerLevel server) {
            dropCustomDeathLoot(server, source, lastHurtByMob instanceof Player && tickCount - lastHurtByMobTimestamp <= 100);
            server.broadcastEntityEvent(this, (byte) 3);
        }
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {}

    protected void tickDeath() {
        if (++deathTime >= 20 && !level().isClientSide()) remove(RemovalReason.KILLED);
    }

    @Override
    public void tick() {
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        super.tick();
        if (level().isClientSide()) interpolation.interpolate();
        else tickEffects();
        aiStep();
        double dx = getX() - xo, dz = getZ() - zo;
        walkAnimation.update(Math.min((float) Math.sqrt(dx * dx + dz * dz) * 4.0F, 1.0F), 0.4F);
        float bodyTarget = yBodyRot;
        if (dx * dx + dz * dz > 0.0025) bodyTarget = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        if (swinging) bodyTarget = getYRot();
        tickHeadTurn(bodyTarget);
        swinging = false;
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying()) tickDeath();
    }

    protected void tickHeadTurn(float yBodyRot) {
        this.yBodyRot += Mth.wrapDegrees(yBodyRot - this.yBodyRot) * 0.3F;
        float offset = Mth.wrapDegrees(getYHeadRot() - this.yBodyRot);
        if (Math.abs(offset) > 75.0F) this.yBodyRot += offset - Math.signum(offset) * 75.0F;
    }

    protected boolean isImmobile() { return isDeadOrDying(); }

    public void aiStep() {
        if (!level().isClientSide()) serverAiStep();
        if (isImmobile()) {
            jumping = false;
            xxa = zza = 0.0F;
        }
        // No jump delay here, unlike Minecraft, which waits 10 ticks between ground jumps.
        if (jumping) {
            if (isInWater() || isInLava()) setDeltaMovement(getDeltaMovement().add(0.0, 0.04, 0.0));
            else if (onGround()) jumpFromGround();
        }
        if (!level().isClientSide()) travel(new Vec3(xxa, yya, zza));
    }

    protected void serverAiStep() {}

    /**
     * Uses a fixed jump power of 0.42, unlike Minecraft, which scales it by the block's jump
     * factor and adds Jump Boost.
     */
    protected void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, Math.max(0.42, motion.y), motion.z);
    }

    protected void travel(Vec3 input) {
        if (isInWater() || isInLava()) {
            moveRelative(0.02F, input);
            move(MoverType.SELF, getDeltaMovement());
            double drag = isInWater() ? 0.8 : 0.5;
            Vec3 motion = getDeltaMovement();
            setDeltaMovement(motion.x * drag, motion.y * drag - getGravity() / 4.0, motion.z * drag);
            return;
        }
        boolean grounded = onGround();
        moveRelative(grounded ? getSpeed() : 0.02F, input);
        move(MoverType.SELF, getDeltaMovement());
        // Friction is the same on every block in this stub, unlike Minecraft, which reads the
        // friction of the block below; 0.546 matches an ordinary block (0.6 times 0.91).
        double friction = grounded ? 0.546 : 0.91;
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x * friction, (motion.y - getGravity()) * 0.98, motion.z * friction);
    }

    public void moveRelative(float amount, Vec3 input) {
        double length = input.lengthSqr();
        if (length < 1.0E-7) return;
        Vec3 dir = (length > 1.0 ? input.normalize() : input).scale(amount);
        float sin = Mth.sin(getYRot() * ((float) Math.PI / 180.0F)), cos = Mth.cos(getYRot() * ((float) Math.PI / 180.0F));
        setDeltaMovement(getDeltaMovement().add(dir.x * cos - dir.z * sin, dir.y, dir.z * cos + dir.x * sin));
    }

    /**
     * Attributes and active effects are not saved in this stub, unlike Minecraft.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("Health", health);
        output.putFloat("AbsorptionAmount", absorptionAmount);
        output.putShort("HurtTime", (short) hurtTime);
        output.putShort("DeathTime", (short) deathTime);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        setHealth(input.getFloatOr("Health", getMaxHealth()));
        absorptionAmount = input.getFloatOr("AbsorptionAmount", 0.0F);
        hurtTime = input.getShortOr("HurtTime", (short) 0);
        deathTime = input.getShortOr("DeathTime", (short) 0);
    }
}
