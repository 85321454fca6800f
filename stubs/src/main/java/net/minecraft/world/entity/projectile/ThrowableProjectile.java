// Stand-in for Minecraft's ThrowableProjectile: a thrown projectile that flies with drag and gravity until it hits.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    @Override protected double getDefaultGravity() { return 0.03; }

    @Override
    public void tick() {
        super.tick();
        // Skips the deflection and the rotation update that Minecraft's throwables do each tick.
        HitResult hit = findHit();
        setPos(hit.getType() != HitResult.Type.MISS ? hit.getLocation() : position().add(getDeltaMovement()));
        if (hit.getType() != HitResult.Type.MISS && isAlive()) onHit(hit);
        if (isRemoved()) return;
        double drag = isInWater() ? 0.8 : 0.99;
        setDeltaMovement(getDeltaMovement().scale(drag));
        applyGravity();
    }
}
