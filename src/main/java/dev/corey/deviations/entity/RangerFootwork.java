/*
 * Makes a Ranger fox take one committed side-step, then hold still briefly before a shot. queue
 * arms a step; the next tick with more than 3 bow-cooldown ticks left tries the last-used side,
 * then the other, requiring level ground along the path and a clear firing lane at the end, and
 * strafes for up to 18 ticks. Every step, whether it arrives, times out or is aborted, flips the
 * preferred side and is followed by 3 plant ticks. rangerMovement mirrors the phase as NONE, LEFT,
 * RIGHT or RETREAT.
 */
package dev.corey.deviations.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.Vec3;

/** Short, committed side-steps that keep a bow working. */
public final class RangerFootwork {
  public static final int NONE = 0, LEFT = 1, RIGHT = 2,
      RETREAT = 3;
  private final DeviationEntity fox;
  private boolean queued;
  /**
   * side is +1 or -1; destination is set only while a step runs.
   */
  private int remaining, side = 1, plantTicks;
  private Vec3 destination;

  public RangerFootwork(DeviationEntity fox) {
    this.fox = fox;
  }

  public void queue() {
    queued = true;
  }

  public void clear() {
    // Zeroes strafing only when a step was running, leaving other movement alone.
    if (remaining > 0)
      fox.getMoveControl().strafe(0, 0);
    queued = false;
    plantTicks = remaining = 0;
    destination = null;
    fox.rangerMovement(NONE);
  }

  /** Discard both plant and dodge work and adopt the retreat lean. */
  public void retreat() {
    clear();
    fox.rangerMovement(RETREAT);
  }

  private boolean ground(ServerLevel level, Vec3 point) {
    // A point counts as ground only if its floor lies within 0.1 of the fox's current height, so
    // steps never climb or drop, and the fox's box moved there collides with nothing.
    BlockPos feet = BlockPos.containing(point.add(0, .01, 0));
    Vec3 floor = RangerHighGround.point(level, feet);
    return floor != null && Math.abs(floor.y - fox.getY()) < .1
        && level.noCollision(fox, fox.getBoundingBox()
            .move(point.subtract(fox.position())));
  }

  private boolean lane(ServerLevel level, LivingEntity enemy,
      Vec3 point, Vec3 anchor, List<Creeper> dangers) {
    // From 1.5 or more blocks above the enemy a 3-block gap suffices; the point is also rejected
    // if it is inside a live creeper's range, more than 24 blocks (576 squared) from the anchor,
    // or lacks an arrow line from 0.8 above it.
    double spacing = point.y - enemy.getY() >= 1.5
        ? 3
        : RangerSpacing.range(enemy);
    return dangers.stream()
        .noneMatch(
            c -> c.isAlive() && point.distanceToSqr(c
                .position()) < Math.pow(RangerSpacing.range(c), 2))
        && point.distanceToSqr(anchor) <= 576
        && point.distanceToSqr(enemy.position()) >= spacing * spacing
        && RangerAim.arrow(level, fox, enemy,
            point.add(0, .8, 0)) != null;
  }

  /** Runs one tick of side-stepping; true while the fox steps or plants. */
  public boolean tick(ServerLevel level, LivingEntity enemy,
      Vec3 anchor, boolean elevated, int cooldown,
      List<Creeper> dangers) {
    if (elevated || enemy instanceof Creeper || !fox.onGround()
        || fox.isInWater() || fox.isInLava() || fox.isResting()
        || fox.isNoAi()) {
      clear();
      return false;
    }
    if (remaining == 0 && queued) {
      queued = false;
      // The step must leave room for planting before the next shot; for example, cooldown 10 gives
      // a 7-tick window and a 0.7-block step, while cooldown 30 caps at 18 ticks and 1.25 blocks.
      if (cooldown <= 3) {
        fox.rangerMovement(NONE);
        return false;
      }
      int window = Math.min(18, cooldown - 3);
      Vec3 facing = enemy.position().subtract(fox.position())
          .multiply(1, 0, 1).normalize();
      for (int choice : new int[] { side, -side }) {
        // (z, -x) is the horizontal perpendicular to the direction toward the enemy.
        Vec3 offset = new Vec3(facing.z, 0, -facing.x)
            .scale(Math.min(1.25, window * .1) * choice);
        boolean safe = true;
        // Checks the path at fifths of the offset so a gap midway also rejects the side.
        for (int sample = 1; sample <= 5; ++sample)
          if (!ground(level, fox.position()
              .add(offset.scale(sample / 5.0)))) {
            safe = false;
            break;
          }
        Vec3 end = fox.position().add(offset);
        if (safe && lane(level, enemy, end, anchor, dangers)) {
          side = choice;
          destination = end;
          remaining = window;
          break;
        }
      }
    }
    if (remaining > 0) {
      --remaining;
      // Arrival means within about 0.19 blocks, the square root of 0.035.
      if (remaining == 0 || fox.distanceToSqr(destination) < .035) {
        remaining = 0;
        destination = null;
        side = -side;
        plantTicks = 3;
        fox.getMoveControl().strafe(0, 0);
        fox.rangerMovement(NONE);
      } else {
        // Probes 0.35 blocks along the fox's yaw-based direction on the current side; losing
        // ground there, or losing the lane where the fox stands, aborts into a plant.
        Vec3 step = fox.position()
            .add(new Vec3(Math.cos(Math.toRadians(fox.getYRot())), 0,
                Math.sin(Math.toRadians(fox.getYRot())))
                    .scale(side * .35));
        if (!ground(level, step)
            || !lane(level, enemy, fox.position(), anchor, dangers)) {
          remaining = 0;
          destination = null;
          side = -side;
          plantTicks = 3;
          fox.getMoveControl().strafe(0, 0);
          fox.rangerMovement(NONE);
        } else {
          // Navigation is stopped so path following does not fight the strafe.
          fox.getNavigation().stop();
          fox.getMoveControl().strafe(0, side * .75F);
          fox.rangerMovement(side > 0 ? LEFT : RIGHT);
          return true;
        }
      }
    }
    if (plantTicks > 0) {
      --plantTicks;
      plant();
      return true;
    }
    fox.rangerMovement(NONE);
    return false;
  }

  /** Stops movement and damps horizontal velocity to settle before a shot. */
  public void plant() {
    fox.getNavigation().stop();
    fox.getMoveControl().strafe(0, 0);
    Vec3 velocity = fox.getDeltaMovement();
    // Horizontal speed drops to 20% while vertical motion is kept, so falling is unaffected.
    fox.setDeltaMovement(velocity.multiply(.2, 1, .2));
    fox.rangerMovement(NONE);
  }
}
