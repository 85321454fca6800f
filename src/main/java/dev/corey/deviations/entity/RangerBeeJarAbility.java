/*
 * Runs one fox's bee-jar throw: each tick call starts, continues or cancels an 18-tick throw
 * animation and launches a RangerBeeJar on tick 9. A throw starts only with zero cooldown and a
 * target that passes valid, and during the throw the target must stay the same entity, by UUID,
 * and keep passing valid, or the throw is cleared. The cooldown is set only once the jar is added
 * to the world, scaled by talent rank 4, and tickClock counts it down by one per call.
 */
package dev.corey.deviations.entity;

import dev.corey.deviations.Deviations;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Private cooldown and visual throw lifecycle for stinging jars. */
public final class RangerBeeJarAbility {
  public static final int COOLDOWN = 600, ENERGY = 6, THROW_TICKS = 18,
      RELEASE_TICK = 9;
  private final DeviationEntity fox;
  private int cooldown, throwTicks;
  private UUID intended;

  RangerBeeJarAbility(DeviationEntity fox) {
    this.fox = fox;
  }

  public int cooldown() {
    return cooldown;
  }

  public void restoreCooldown(int ticks) {
    // Keeps restored values within 0..600.
    cooldown = Math.clamp(ticks, 0, COOLDOWN);
  }

  void tickClock() {
    if (cooldown > 0)
      --cooldown;
  }

  void clear() {
    throwTicks = 0;
    intended = null;
    // Resets the fox's visual only while it shows this throw, action 18, so another ability's
    // visual survives.
    if (fox.workVisualAction() == 18)
      fox.clearActiveWorkVisual();
  }

  private boolean valid(ServerLevel level, LivingEntity target) {
    Player owner = fox.ownerPlayer();
    double distance =
        target == null ? 0 : fox.distanceToSqr(target);
    return target != null && owner != null && owner.isAlive()
        && !owner.isSpectator()
        && level.getPlayerByUUID(owner.getUUID()) == owner
        && fox.isAlive() && !fox.isNoAi() && !fox.isPaused()
        && !fox.isResting() && fox.order() != CompanionOrder.STAY
        && fox.ranger().beeJarEnabled() && fox.onGround()
        && !fox.isInWater() && !fox.isInLava()
        && fox.getEnergy() >= ENERGY
        && RangerWork.hostileTo(target, fox, owner)
        && distance >= 9 && distance <= 144
        && RangerAim.net(level, fox, target,
            fox.position().add(0, .85, 0)) != null;
  }

  boolean tick(ServerLevel level, LivingEntity target,
      boolean blocked) {
    // While cooling down with no throw in progress, returns at once without any checks.
    if (throwTicks == 0 && cooldown > 0)
      return false;
    if (blocked || !valid(level, target)
        || (throwTicks > 0 && !target.getUUID().equals(intended))) {
      clear();
      return false;
    }
    if (throwTicks == 0) {
      if (cooldown > 0)
        return false;
      throwTicks = 1;
      intended = target.getUUID();
    } else
      ++throwTicks;
    // Sends throw progress out of THROW_TICKS to the fox's work visual.
    fox.workVisual(18, throwTicks,
        THROW_TICKS, ItemStack.EMPTY);
    if (throwTicks == RELEASE_TICK) {
      RangerBeeJar jar = new RangerBeeJar(Deviations.RANGER_BEE_JAR,
          level);
      jar.setOwner(fox);
      jar.setPos(fox.getX(), fox.getY() + .85, fox.getZ());
      // Aims again from the jar's real spawn point; if no shot or spawn succeeds, no cooldown is
      // set and a new throw can start once this one clears.
      RangerAim.Shot shot = RangerAim.net(level, fox, target,
          jar.position());
      if (shot != null) {
        Vec3 aim = shot.direction();
        jar.shoot(aim.x, aim.y, aim.z, 1.15F, 0);
        if (level.addFreshEntity(jar)) {
          fox.finishRangerBeeJar();
          cooldown = CompanionPerks.scaledTicks(COOLDOWN,
              fox.talentRank(4) * 20);
          level.playSound(null, fox.blockPosition(),
              SoundEvents.EXPERIENCE_BOTTLE_THROW,
              SoundSource.NEUTRAL, .5F, .8F);
        }
      }
    }
    // Returning true on every throw tick tells the caller the fox is busy; clearing at 18 lets the
    // next call start fresh.
    if (throwTicks >= THROW_TICKS)
      clear();
    return true;
  }
}
