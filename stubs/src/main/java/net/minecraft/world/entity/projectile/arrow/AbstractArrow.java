// Stand-in for Minecraft's AbstractArrow: an arrow that deals damage by speed, may pierce, and sticks in blocks.
package net.minecraft.world.entity.projectile.arrow;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    protected boolean inGround;
    private int inGroundTime;
    private final IntOpenHashSet piercedEntities = new IntOpenHashSet();

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /**
     * Defines no synced data, whereas Minecraft's arrow keeps its critical flag and pierce level
     * here.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override protected double getDefaultGravity() { return 0.05; }

    public void setBaseDamage(double damage) { baseDamage = damage; }
    /**
     * Always 0 here, so no arrow pierces, whereas in Minecraft it is synced data raised by the
     * Piercing enchantment.
     */
    public byte getPierceLevel() { return 0; }

    @Override
    protected boolean canHitEntity(Entity target) {
        return super.canHitEntity(target) && !piercedEntities.contains(target.getId());
    }

    @Override
    public void tick() {
        super.tick();
        if (inGround) {
            if (!level().isClientSide() && ++inGroundTime >= 1200) discard();
            return;
        }
        HitResult hit = findHit();
        Vec3 next = position().add(getDeltaMovement());
        if (hit.getType() != HitResult.Type.MISS && isAlive()) {
            if (hit.getType() == HitResult.Type.BLOCK) next = hit.getLocation();
            onHit(hit);
        }
        if (isRemoved() || inGround) return;
        setPos(next);
        double drag = isInWater() ? 0.6 : 0.99;
        setDeltaMovement(getDeltaMovement().scale(drag));
        applyGravity();
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Entity target = hit.getEntity();
        // Adds no critical bonus, whereas Minecraft adds random extra damage to critical arrows.
        int damage = Mth.ceil(Mth.clamp(getDeltaMovement().length() * baseDamage, 0.0, Integer.MAX_VALUE));
        Entity owner = getOwner();
        DamageSource source = damageSources().arrow(this, owner == null ? this : owner);
        if (getPierceLevel() > 0) piercedEntities.add(target.getId());
        if (level() instanceof ServerLevel server && target.hurtServer(server, source, damage)) {
            if (piercedEntities.size() > getPierceLevel() || getPierceLevel() <= 0) discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
            if (!level().isClientSide() && getDeltaMovement().lengthSqr() < 1.0E-7) discard();
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        setPos(hit.getLocation());
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Saves only damage, ground state and pickup, whereas Minecraft also saves life, crit,
        // pierce level and the arrow's item.
        output.putDouble("damage", baseDamage);
        output.putBoolean("inGround", inGround);
        output.putByte("pickup", (byte) pickup.ordinal());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        baseDamage = input.getDoubleOr("damage", 2.0);
        inGround = input.getBooleanOr("inGround", false);
        pickup = Pickup.values()[Math.clamp(input.getByteOr("pickup", (byte) 0), 0, Pickup.values().length - 1)];
    }

    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
