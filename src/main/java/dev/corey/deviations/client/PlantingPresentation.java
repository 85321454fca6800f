/*
 * Computes how visible the seeds shown during planting are and where each seed grain is drawn.
 * availability gates everything on the render state, and heldVisibility and scatterVisibility
 * scale it by two windows over workVisualPhase, one for seeds held and one for seeds scattered.
 * cropInModelSpace brings the crop offset into model space, and seedPoint moves each grain from an
 * origin toward a slightly spread target with grainTarget.
 */
package dev.corey.deviations.client;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class PlantingPresentation {
    private PlantingPresentation() {
    }

    /**
     * Zero unless the planting action is running and nothing else (rest,
     * campfire, walking, death, invisibility) should hide the seeds.
     */
    public static float availability(DeviationRenderState s) {
        // Each threshold of 0.02 lets a fading rest, campfire or walk blend still show as fully
        // off.
        if (s.workVisualAction != 1 || s.workVisualPhase < 0.0F || s.plantingCropOffset == null
                || !s.plantingGrounded || s.resting || s.rangerRest > 0.02F
                || s.campfireAmount > 0.02F || s.walkAnimationSpeed > 0.02F
                || s.deathTime > 0.0F || s.isInvisible || s.scale <= 0.0F) {
            return 0.0F;
        }
        return CompanionMotion.settle(s.workAmount);
    }

    public static float heldVisibility(DeviationRenderState s) {
        float p = s.workVisualPhase;
        // The rising factor's argument goes from 0 to 1 as the phase goes from 0 to 0.12. The
        // falling factor's argument goes from 0 to 1 between 0.42 and 0.46, so the held seeds fade
        // out just as scattering begins.
        return availability(s)
                * CompanionMotion.settle(p / 0.12F)
                * (1.0F - CompanionMotion.settle((p - 0.42F) / 0.04000002F));
    }

    public static float scatterVisibility(DeviationRenderState s) {
        float p = s.workVisualPhase;
        // The scatter window's argument rises from 0 to 1 between phase 0.46 and 0.50 and falls
        // over 0.66 to 0.72.
        return availability(s)
                * CompanionMotion.settle((p - 0.46F) / 0.04F)
                * (1.0F - CompanionMotion.settle((p - 0.66F) / 0.06F));
    }

    /**
     * Maps the crop position into model space through the inverse of the
     * renderer's model-to-world transform.
     */
    public static Vector3f cropInModelSpace(DeviationRenderer renderer, DeviationRenderState s) {
        var crop = s.plantingCropOffset;
        // Returns null when there is no crop offset, so callers must check the result.
        if (crop == null)
            return null;
        return renderer.modelToWorld(s).invert().transformPosition(
                new Vector3f((float) crop.x, (float) crop.y, (float) crop.z));
    }

    public static Vector3f grainTarget(Vector3f crop, int index, float scale) {
        // Index 1 and index 2 get small fixed offsets and any other index lands on the crop
        // itself. Dividing by scale keeps the spread the same size at any model scale; for example
        // index 1 at scale 0.5 moves 0.12 east.
        float east = index == 1 ? 0.06F : index == 2 ? -0.055F : 0.0F;
        float south = index == 1 ? 0.025F : index == 2 ? -0.035F : 0.0F;
        return new Vector3f(crop).add(east / scale, 0.0F, south / scale);
    }

    public static Vector3f seedPoint(Vector3f origin, Vector3f crop, float progress,
            int index, float scale) {
        float p = Mth.clamp(progress, 0.0F, 1.0F);
        Vector3f target = grainTarget(crop, index, scale);
        // The end points return exact copies, so a finished grain sits exactly on its target
        // without the arc adding to it.
        if (p == 0.0F)
            return new Vector3f(origin);
        if (p == 1.0F)
            return target;
        // Between the ends the grain moves in a straight line plus an arc in -y of sin(p·pi)·(0.09
        // + 0.015·index)/scale, highest at p = 0.5. For index 0 at scale 1 that is -0.09.
        return new Vector3f(origin).lerp(target, p)
                .add(0.0F, -Mth.sin(p * Mth.PI) * (0.09F + index * 0.015F) / scale, 0.0F);
    }
}
