// Stand-in for Minecraft's Projectile: an entity with an owner that is shot and hits entities or blocks on its way.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        cachedOwner = owner;
        ownerUUID = owner == null ? null : owner.getUUID();
    }

    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerUUID != null && level() instanceof ServerLevel server) cachedOwner = server.getEntity(ownerUUID);
        return cachedOwner;
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 motion = new Vec3(x, y, z).normalize()
                .add(random.triangle(0.0, 0.0172275 * inaccuracy), random.triangle(0.0, 0.0172275 * inaccuracy), random.triangle(0.0, 0.0172275 * inaccuracy))
                .scale(velocity);
        setDeltaMovement(motion);
        setYRot((float) (Mth.atan2(motion.x, motion.z) * (180.0 / Math.PI)));
        setXRot((float) (Mth.atan2(motion.y, motion.horizontalDistance()) * (180.0 / Math.PI)));
        yRotO = getYRot();
        xRotO = getXRot();
    }

    protected boolean canHitEntity(Entity target) {
        // Never hits the owner, whereas Minecraft's Projectile may hit its owner once it has left
        // them, and checks only that the two do not ride the same vehicle.
        return target.isAlive() && target.isPickable() && !target.isSpectator() && target != getOwner();
    }

    protected HitResult findHit() {
        Vec3 from = position(), to = from.add(getDeltaMovement());
        HitResult blockHit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (blockHit.getType() != HitResult.Type.MISS) to = blockHit.getLocation();
        Entity nearest = null;
        Vec3 nearestAt = null;
        AABB area = getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0);
        for (Entity entity : level().getEntities(this, area, this::canHitEntity)) {
            Vec3 at = entity.getBoundingBox().inflate(0.3).clip(from, to).orElse(null);
            if (at != null && (nearestAt == null || from.distanceToSqr(at) < from.distanceToSqr(nearestAt))) {
                nearest = entity;
                nearestAt = at;
            }
        }
        return nearest != null ? new EntityHitResult(nearest, nearestAt) : blockHit;
    }

    protected void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult entityHit) onHitEntity(entityHit);
        else if (hit instanceof BlockHitResult blockHit) onHitBlock(blockHit);
    }

    protected void onHitEntity(EntityHitResult hit) {}

    /**
     * Empty here, whereas Minecraft's Projectile lets the hit block react through its
     * onProjectileHit.
     */
    protected void onHitBlock(BlockHitResult hit) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Stores only the owner, whereas Minecraft's Projectile also saves whether it has left its
        // owner and whether it has been shot.
        if (ownerUUID != null) output.store("Owner", UUIDUtil.CODEC, ownerUUID);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        ownerUUID = input.read("Owner", UUIDUtil.CODEC).orElse(null);
        cachedOwner = null;
    }
}
