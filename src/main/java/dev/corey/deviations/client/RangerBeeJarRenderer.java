/*
 * extractRenderState copies the swarm flags, a tick count with the partial tick added, and the
 * target's size into State. While the jar is swarming, it also moves the render position onto the
 * target. submit then either draws the spinning jar or places five bees in an orbit around that
 * position.
 */
package dev.corey.deviations.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.corey.deviations.entity.RangerBeeJar;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// A spinning jar in flight; while swarming, five bees circling the target,
/// sized to the target's bounding box.
public final class RangerBeeJarRenderer extends EntityRenderer<RangerBeeJar, RangerBeeJarRenderer.State> {
    private final BeeJarModel model = new BeeJarModel();

    public static final class State extends EntityRenderState {
        boolean swarm;
        boolean scattered;
        float swarmTime;
        float width;
        float height;
    }

    public RangerBeeJarRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected AABB getBoundingBoxForCulling(RangerBeeJar jar) {
        LivingEntity target = jar.target();
        // Culls against the target's box while there is a target, since the bees are drawn around
        // it, and against the jar's own box otherwise; both are grown by 1 block.
        return target == null ? super.getBoundingBoxForCulling(jar).inflate(1.0)
                : target.getBoundingBox().inflate(1.0);
    }

    @Override
    public void extractRenderState(RangerBeeJar jar, State state, float partialTicks) {
        super.extractRenderState(jar, state, partialTicks);
        state.swarm = jar.swarming();
        state.scattered = jar.scattered();
        // The partial tick is added so the orbit moves smoothly between ticks.
        state.swarmTime = jar.swarmTicks() + partialTicks;
        LivingEntity target = jar.target();
        // With no target, a 0.6 by 1.0 size is used for the orbit.
        state.width = target == null ? 0.6F : target.getBbWidth();
        state.height = target == null ? 1.0F : target.getBbHeight();
        // Without a target the jar's own position is kept, even when it is swarming.
        if (state.swarm && target != null) {
            // While swarming, render at the target's interpolated position.
            Vec3 pos = target.getPosition(partialTicks);
            state.x = pos.x;
            state.y = pos.y;
            state.z = pos.z;
        }
    }

    @Override
    public void submit(State state, PoseStack matrices, SubmitNodeCollector nodes, CameraRenderState camera) {
        if (state.isInvisible) {
            return;
        }

        if (!state.swarm) {
            matrices.pushPose();
            // Spins about Y at 0.16 and about Z at 0.13 radians per tick, starting half a turn
            // around; the negative Y scale flips the model upright.
            matrices.mulPose(Axis.YP.rotation(Mth.PI + state.ageInTicks * 0.16F));
            matrices.mulPose(Axis.ZP.rotation(state.ageInTicks * 0.13F));
            matrices.scale(0.8F, -0.8F, 0.8F);
            model.jar(matrices, nodes, state.lightCoords, state.ageInTicks);
            matrices.popPose();
        } else {
            for (int i = 0; i < 5; i++) {
                float t = state.swarmTime;
                // 1.256637 is 2·pi/5, so the five bees are spaced 72 degrees apart on the same
                // orbit.
                float angle = t * 0.16F + i * 1.256637F;
                // For example, a target 0.6 wide gives 0.61. Any target 0.333 wide or less gets
                // the 0.45 minimum.
                float radius = Math.max(0.45F, state.width * 0.6F + 0.25F);
                // Short inward dive once per orbit
                float dive = (float) Math.pow(Math.max(0.0, Math.sin(t * 0.16 + i * 1.256637)), 8.0) * 0.22F;
                if (state.scattered) {
                    // Scattered bees drift outward by 0.055 per tick, for example 1.1 blocks
                    // further out after 20 ticks.
                    radius += t * 0.055F;
                }
                matrices.pushPose();
                // Height sits at 55% of the target's height and bobs by up to 0.22 of the height,
                // capped at 0.4, with a different phase for each bee.
                matrices.translate(
                        Math.cos(angle) * (radius - dive),
                        state.height * 0.55 + Math.sin(t * 0.2 + i * 1.7) * Math.min(0.4, state.height * 0.22),
                        Math.sin(angle) * (radius - dive));
                // Turns each bee to follow its place on the orbit.
                matrices.mulPose(Axis.YP.rotation(-angle));
                matrices.scale(0.7F, -0.7F, 0.7F);
                // Offsetting the time by 7 ticks per bee keeps the wing animations out of step.
                model.bee(matrices, nodes, state.lightCoords, t + i * 7);
                matrices.popPose();
            }
        }
        super.submit(state, matrices, nodes, camera);
    }
}
