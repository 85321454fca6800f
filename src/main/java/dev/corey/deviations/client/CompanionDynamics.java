/*
 * Smooths each companion's turning, speeding up or braking, head yaw and carried load on the
 * client, and writes the smoothed values into its render state. One Sample per entity is kept in a
 * weak map, so entries go away once the entity is collected. Each extract call takes raw values
 * for the current partial tick and eases the stored values toward them by an exponential factor of
 * the elapsed ticks.
 */
package dev.corey.deviations.client;

import dev.corey.deviations.entity.DeviationEntity;

import java.util.WeakHashMap;

import net.minecraft.util.Mth;

/** Client-side, frame-rate independent state used to make motion read naturally. */
final class CompanionDynamics {

    /**
     * Holds the time and speed seen at the last update plus the smoothed values; turn and drive
     * start at zero.
     */
    private static final class Sample {
        float time;
        float speed;
        float turn;
        float drive;
        float look;
        float load;

        Sample(float time, float speed, float look, float load) {
            this.time = time;
            this.speed = speed;
            this.look = look;
            this.load = load;
        }
    }

    private final WeakHashMap<DeviationEntity, Sample> samples = new WeakHashMap<>();

    void extract(DeviationEntity entity, DeviationRenderState state, float partial) {
        float time = entity.tickCount + partial;
        float speed = state.walkAnimationSpeed;
        // Converts yaw degrees to radians and limits it to about ±0.7.
        float look = Mth.clamp(state.yRot * (float) (Math.PI / 180.0), -0.7F, 0.7F);
        float load = 0.0F;
        if (entity.isBeaver()) {
            load = Mth.clamp(state.woodBundleCount / 3.0F, 0.0F, 1.0F) * state.woodCarry;
        }
        if (entity.isFarmer()) {
            int units = 0;
            // farmPackContents packs five 2-bit counts; their sum is scaled so that 9 units or
            // more read as a full load.
            for (int i = 0; i < 5; i++) units += (state.farmPackContents >> (i * 2)) & 0b11;
            load = Mth.clamp(units / 9.0F, 0.0F, 1.0F);
        }
        Sample previous = samples.get(entity);
        // Restarts from the raw values when there is no sample, time ran backwards, or more than 5
        // ticks passed, so stale values are not blended in.
        if (previous == null || time < previous.time || time - previous.time > 5.0F) {
            previous = new Sample(time, speed, look, load);
            samples.put(entity, previous);
        }
        float dt = time - previous.time;
        if (dt > 0.0F) {
            // Turn and drive ease with a 2.8-tick time constant. For example, 1 tick gives a blend
            // of about 0.30.
            float blend = 1.0F - (float) Math.exp(-dt / 2.8);
            // Steering has sign; speed differentiation captures acceleration and
            // braking.  Both are normalized so visual strength does not depend
            // on the entity's absolute speed or the render frame rate.
            float turn = Mth.clamp(
                    Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO) / 12.0F,
                    -1.0F,
                    1.0F
            );
            // Speed change per tick, scaled by 6; a positive value means speeding up and a
            // negative value means braking.
            float drive = Mth.clamp((speed - previous.speed) / dt * 6.0F, -1.0F, 1.0F);
            previous.turn = Mth.lerp(blend, previous.turn, turn);
            previous.drive = Mth.lerp(blend, previous.drive, drive);
            previous.look = Mth.lerp(1.0F - (float) Math.exp(-dt / 4.0F), previous.look, look);
            previous.load = Mth.lerp(1.0F - (float) Math.exp(-dt / 5.0F), previous.load, load);
            // Time and speed advance only when dt > 0, so repeated calls in one frame reuse the
            // stored values.
            previous.time = time;
            previous.speed = speed;
        }
        state.motionTurn = previous.turn;
        state.motionDrive = previous.drive;
        state.motionLookYaw = previous.look;
        state.carryLoad = previous.load;
    }
}
