/*
 * Adds idle and walking body motion to a companion model on top of its base pose. freedom yields a
 * 0–1 factor that is 0 during work visuals or gathering and shrinks as the rest, work, bow,
 * campfire and personality blends rise. apply scales every offset by that factor and returns at
 * once when it is 0. It shifts the torso and any attached parts by sway, lift and lean, tilts and
 * yaws them together about the torso pivot, then adjusts the head, legs and tail. The detached
 * head and the non-null shoulders go through the same shift, follow and followYaw steps as the
 * torso, so they stay aligned with it.
 */
package dev.corey.deviations.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CompanionLifeMotion {
    private CompanionLifeMotion() {
    }

    /**
     * Each blend is passed through settle and inverted, and the results multiply. Example:
     * workAmount 0.5 with the other blends at 0 gives 1 − settle(0.5) = 0.5.
     */
    public static float freedom(DeviationRenderState state) {
        if (state.workVisualAction != 0 || state.gathering >= 0F) {
            return 0F;
        }
        float free = (1F - CompanionMotion.settle(state.rangerRest))
                * (1F - CompanionMotion.settle(state.workAmount))
                * (1F - CompanionMotion.settle(state.bowAim))
                * (1F - CompanionMotion.settle(state.campfireAmount));
        if (state.personalityTime >= 0F) {
            free *= 1F - CompanionMotion.settle(state.personalityAmount);
        }
        return free;
    }

    public static void apply(DeviationRenderState state, float gait, float swing,
                             float weight, ModelPart body, ModelPart torso, ModelPart head,
                             boolean detachedHead, ModelPart leftShoulder, ModelPart rightShoulder,
                             ModelPart leftLeg, ModelPart rightLeg, ModelPart tail) {
        float free = freedom(state);
        if (free <= 0F) {
            return;
        }
        float time = state.ageInTicks + state.animationOffset;
        // Capping speed at 0.85 leaves the idle terms, weighted by 1 − locomotion, at least 15% of
        // their strength even at full walking speed.
        float locomotion = Mth.clamp(state.walkAnimationSpeed, 0F, 0.85F);
        // Sway blends a gait-locked sine while walking with two slow idle sines while standing.
        float sway = (Mth.sin(gait - 0.18F) * locomotion * 0.95F
                + (Mth.sin(time * 0.025F) * 0.28F + Mth.sin(time * 0.051F + 0.8F) * 0.07F)
                * (1F - locomotion)) * weight * free;
        float lift = (Mth.sin(gait * 2F - 0.60F) * locomotion * 0.090F
                + Mth.sin(time * 0.046F) * 0.035F * (1F - locomotion)) * weight * free;
        // Lean opposes the drive, clamped to ±1, by up to 0.45 × weight.
        float lean = -Mth.clamp(state.motionDrive, -1F, 1F) * 0.45F * weight * free;
        shift(torso, sway, lift, lean);
        if (detachedHead) {
            shift(head, sway, lift, lean);
        }
        if (leftShoulder != null) {
            shift(leftShoulder, sway, lift, lean);
        }
        if (rightShoulder != null) {
            shift(rightShoulder, sway, lift, lean);
        }
        // Pitch combines carried load, walking speed, a double-frequency gait wobble and drive.
        float pitch = (state.carryLoad * 0.085F + locomotion * 0.070F
                + Mth.sin(gait * 2F - 0.45F) * locomotion * 0.028F
                + state.motionDrive * 0.035F) * weight * free;
        float roll = Mth.sin(gait - 0.55F) * locomotion * 0.055F * weight * free;
        // Positions are rotated about the torso pivot before the torso's own angles change, so
        // head and shoulders swing with the tilt rather than staying put.
        if (detachedHead) {
            follow(torso, head, pitch, roll);
        }
        if (leftShoulder != null) {
            follow(torso, leftShoulder, pitch, roll);
        }
        if (rightShoulder != null) {
            follow(torso, rightShoulder, pitch, roll);
        }
        torso.xRot += pitch;
        torso.zRot += roll;
        // The head gives back 65% of the pitch and 55% of the roll, so it stays closer to level
        // than the torso.
        head.xRot -= pitch * 0.65F;
        head.zRot -= roll * 0.55F;
        float look = Mth.clamp(state.yRot * (float) (Math.PI / 180D), -0.7F, 0.7F);
        // The torso turns by 24% of the motion look yaw plus 10% of the motion turn. The head then
        // gets 32% of the look yaw not already covered by motionLookYaw, minus 75% of the torso
        // turn.
        float follow = (state.motionLookYaw * 0.240F + state.motionTurn * 0.100F) * free;
        if (detachedHead) {
            followYaw(torso, head, follow);
        }
        if (leftShoulder != null) {
            followYaw(torso, leftShoulder, follow);
        }
        if (rightShoulder != null) {
            followYaw(torso, rightShoulder, follow);
        }
        torso.yRot += follow;
        head.yRot += (look - state.motionLookYaw) * 0.32F * free - follow * 0.75F;

        // During turns, the leg yaw and z shift are scaled by each leg's swing lift, so only a
        // raised leg reaches into the turn; walkLift is 0 for a planted leg. The z shifts have
        // opposite signs.
        float leftLift = CompanionMotion.walkLift(gait, swing);
        float rightLift = CompanionMotion.walkLift(gait + (float) Math.PI, swing);
        leftLeg.yRot += state.motionTurn * 0.14F * leftLift * free;
        rightLeg.yRot += state.motionTurn * 0.14F * rightLift * free;
        leftLeg.z += state.motionTurn * 0.35F * leftLift * free;
        rightLeg.z -= state.motionTurn * 0.35F * rightLift * free;
        // Banking rolls the body into a turn only while moving, and the head gives back 65% of it.
        float bank = Mth.clamp(state.motionTurn, -1F, 1F) * locomotion * 0.045F * free;
        body.zRot += bank;
        head.zRot -= bank * 0.65F;
        head.xRot += (Mth.sin(time * 0.027F + 0.8F) * 0.018F * (1F - locomotion)
                - Mth.sin(gait * 2F - 0.75F) * locomotion * 0.025F) * free;
        head.yRot += Mth.sin(time * 0.019F) * 0.038F * (1F - locomotion) * free;
        if (tail != null) {
            tail.yRot -= sway * 0.075F
                    + Mth.clamp(state.motionTurn, -1F, 1F) * locomotion * 0.16F * free;
        }
        // This reads body.y and body.zRot after the bank has been added, so it must stay below
        // those lines. Planted legs (walkLift 0) get the full correction for body height and roll,
        // and a fully lifted leg gets none.
        leftLeg.y -= (body.y + leftLeg.x * Mth.sin(body.zRot))
                * (1F - CompanionMotion.walkLift(gait, swing)) * free;
        rightLeg.y -= (body.y + rightLeg.x * Mth.sin(body.zRot))
                * (1F - CompanionMotion.walkLift(gait + (float) Math.PI, swing)) * free;
    }

    /**
     * Rotates the part's offset from the torso about the vertical axis by amount. It then puts a Y
     * turn before the part's existing ZYX Euler angles in a quaternion and reads the angles back,
     * so the yaw acts in the torso's frame instead of being added to yRot.
     */
    private static void followYaw(ModelPart torso, ModelPart part, float amount) {
        float localX = part.x - torso.x;
        float localZ = part.z - torso.z;
        part.x = torso.x + localX * Mth.cos(amount) + localZ * Mth.sin(amount);
        part.z = torso.z - localX * Mth.sin(amount) + localZ * Mth.cos(amount);
        Quaternionf turn = new Quaternionf().rotationY(amount)
                .rotateZYX(part.zRot, part.yRot, part.xRot);
        Vector3f angles = turn.getEulerAnglesZYX(new Vector3f());
        part.xRot = angles.x;
        part.yRot = angles.y;
        part.zRot = angles.z;
    }

    /**
     * Rotates the part's offset from the torso about X by pitch (y and z), then about Z by roll (x
     * and the tilted y), and adds both angles to the part. Example: pitch 0.1 with an offset of
     * (0, −4, 0) gives a tilted y of about −3.98 and a z of about −0.40.
     */
    private static void follow(ModelPart torso, ModelPart part, float pitch, float roll) {
        float localX = part.x - torso.x;
        float localY = part.y - torso.y;
        float localZ = part.z - torso.z;
        float tilted = localY * Mth.cos(pitch) - localZ * Mth.sin(pitch);
        localZ = localY * Mth.sin(pitch) + localZ * Mth.cos(pitch);
        part.x = torso.x + localX * Mth.cos(roll) - tilted * Mth.sin(roll);
        part.y = torso.y + localX * Mth.sin(roll) + tilted * Mth.cos(roll);
        part.z = torso.z + localZ;
        part.xRot += pitch;
        part.zRot += roll;
    }

    private static void shift(ModelPart part, float x, float y, float z) {
        part.x += x;
        part.y += y;
        part.z += z;
    }
}
