/*
 * Draws a stream of water from the bucket lip of a FarmRabbitModel down to a crop, as falling
 * teardrop droplets plus small splash drops where the water lands. submit checks visibility, then
 * finds the lip, the mouth's sideways axis, the pour direction and the crop, all in the model's
 * own space. It then queues a custom-geometry callback. The callback moves each droplet along a
 * cubic curve with a sideways ripple, and DropMesh writes two crossed quads per droplet. The
 * public static helpers expose the same curve math one value at a time. DropFlow repeats that math
 * with scratch vectors that are reused for every droplet in one callback.
 */
package dev.corey.deviations.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.corey.deviations.Deviations;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class WateringStreamLayer extends RenderLayer<DeviationRenderState, EntityModel<DeviationRenderState>> {
    private static final Identifier TEXTURE = Deviations.id("textures/entity/watering_stream.png");
    /**
     * With the five landing drops, maximumVertexCount gives (48 + 5) * 8 = 424.
     */
    private static final int DROP_COUNT = 48;
    /**
     * Strand positions across the mouth, in units of the opening's half-width. strandCount is read
     * from this array and also indexes LANDING_SIDE and LANDING_FORWARD, so all three arrays need
     * the same length.
     */
    private static final float[] MOUTH_SIDE = {-1.0F, -0.52F, -0.03F, 0.44F, 1.0F};
    private static final float[] LANDING_SIDE = {-0.145F, -0.062F, 0.015F, 0.086F, 0.150F};
    private static final float[] LANDING_FORWARD = {-0.040F, 0.082F, -0.025F, -0.075F, 0.038F};
    private final DeviationRenderer renderer;

    public WateringStreamLayer(DeviationRenderer renderer) {
        super(renderer);
        this.renderer = renderer;
    }

    /**
     * Returns 0 unless work action 13 is running on the ground with a crop offset and none of the
     * resting, dying, invisible, moving or other-pose blends is active. Otherwise the settle input
     * maps pourAmount 0.05 to 0 and 0.85 to 1.
     */
    public static float visibility(DeviationRenderState state) {
        if (state.workVisualAction != 13
                || state.workVisualPhase < 0.0F || state.wateringCropOffset == null
                || state.resting || state.deathTime > 0.0F || state.isInvisible
                || state.rangerRest > 0.02F || state.campfireAmount > 0.02F
                || state.walkAnimationSpeed > 0.02F || state.scale <= 0.0F || !state.wateringGrounded) {
            return 0.0F;
        }
        return CompanionMotion.settle((FarmRabbitModel.pourAmount(state) - 0.05F) / 0.80F);
    }

    public static float reach(DeviationRenderState state) {
        // The settle input maps work phase 0.32 to 0 and 0.44 to 1. submit uses the result as the
        // furthest progress a droplet may show, so the stream grows out from the lip.
        return CompanionMotion.settle((state.workVisualPhase - 0.32F) / 0.12F);
    }

    /**
     * The crop offset is given in the world frame that modelToWorld maps into, so the inverted
     * matrix brings it into the same model space as the lip.
     */
    public static Vector3f cropInModelSpace(DeviationRenderer renderer, DeviationRenderState state) {
        Vec3 destination = state.wateringCropOffset;
        if (destination == null) {
            return null;
        }
        return renderer.modelToWorld(state).invert().transformPosition(new Vector3f(
                (float) destination.x, (float) destination.y, (float) destination.z));
    }

    public static Vector3f streamPoint(Vector3f lip, Vector3f crop, float amount) {
        // t is clamped to 0..1, and both ends return exact copies of lip or crop.
        float t = Mth.clamp(amount, 0.0F, 1.0F);
        if (t == 0.0F) {
            return new Vector3f(lip);
        }
        if (t == 1.0F) {
            return new Vector3f(crop);
        }
        // Quadratic curve through a control point kept just past the lip's height.
        Vector3f control = new Vector3f(lip).lerp(crop, 0.32F);
        // The control point's height sits just past the lip: at least 0.02 from it, or 2.5% of the
        // height gap, whichever is larger. A gap of 2.0 gives 0.05.
        control.y = lip.y + Math.max(0.02F, (crop.y - lip.y) * 0.025F);
        float initial = (1.0F - t) * (1.0F - t);
        float rise = 2.0F * (1.0F - t) * t;
        float fall = t * t;
        // The three Bernstein weights sum to 1, so the result always lies inside the triangle of
        // lip, control point and crop.
        return new Vector3f(lip).mul(initial).fma(rise, control).fma(fall, crop);
    }

    /**
     * Cubic curve that first leaves the lip along the outflow direction, then falls onto the crop.
     */
    public static Vector3f streamPoint(Vector3f lip, Vector3f crop, Vector3f outflow, float amount) {
        float t = Mth.clamp(amount, 0.0F, 1.0F);
        if (t == 0.0F) {
            return new Vector3f(lip);
        }
        if (t == 1.0F) {
            return new Vector3f(crop);
        }
        if (outflow == null) {
            return streamPoint(lip, crop, t);
        }
        Vector3f outDirection = new Vector3f(outflow);
        // A missing, non-finite or near-zero outflow falls back to the quadratic curve.
        if (!outDirection.isFinite() || outDirection.lengthSquared() < 1.0E-8F) {
            return streamPoint(lip, crop, t);
        }
        outDirection.normalize();
        float horizontal = lip.distance(crop);
        float drop = crop.y - lip.y;
        // The first control point lies along the outflow, 24% of the lip-to-crop distance away,
        // clamped to 0.06..0.38. A distance of 1.0 gives 0.24, and 2.0 gives 0.48, which is
        // clamped to 0.38.
        float pressureReach = Mth.clamp(horizontal * 0.24F, 0.06F, 0.38F);
        if (drop > 0.0F && outDirection.y > 0.0F) {
            // When both the drop and the outflow's y are positive, the control point may climb
            // along y by at most 20% of the drop. With drop 1.0 and outDirection.y 0.5 the reach
            // is capped at 0.4.
            pressureReach = Math.min(pressureReach, drop * 0.2F / outDirection.y);
        }
        Vector3f pressuredPoint = new Vector3f(lip).fma(pressureReach, outDirection);
        Vector3f landing = new Vector3f(lip).lerp(crop, 0.67F);
        // The second control point sits 67% of the way toward the crop but only 45% of the way
        // down the height difference.
        landing.y = lip.y + drop * 0.45F;
        float initial = (1.0F - t) * (1.0F - t) * (1.0F - t);
        float rise = 3.0F * (1.0F - t) * (1.0F - t) * t;
        float fall = 3.0F * (1.0F - t) * t * t;
        float descent = t * t * t;
        return new Vector3f(lip).mul(initial).fma(rise, pressuredPoint).fma(fall, landing).fma(descent, crop);
    }

    public static int strandCount() {
        return MOUTH_SIDE.length;
    }

    public static int maximumVertexCount() {
        // Both face quads, four vertices each, for every drop.
        return (dropCount() + landingDropCount()) * 8;
    }

    public static int dropCount() {
        return DROP_COUNT;
    }

    public static int landingDropCount() {
        return strandCount();
    }

    public static float dropProgress(float time, int drop) {
        // Each drop's speed lies in 0.083..0.105 per tick, so one loop from lip to crop takes
        // about 9.5 to 12 ticks. fraction wraps the progress back to 0 at the end of each loop.
        // The per-drop multipliers scatter speeds and start points so the drops do not move in
        // lockstep.
        float flowSpeed = 0.083F + 0.022F * fraction(drop * 0.271828F + 0.37F);
        float launchPhase = fraction(drop * 0.414214F);
        return fraction(time * flowSpeed + drop * 0.618034F + launchPhase * 0.13F);
    }

    public static float dropDiameter(int drop, float scale) {
        float selected = fraction(drop * 0.7548777F + 0.13F);
        // The base diameter runs from 0.040 to 0.061, divided by scale. At scale 2 that is 0.020
        // to 0.0305.
        return (0.040F + selected * 0.021F) / scale;
    }

    public static Vector3f dropPosition(Vector3f lip, Vector3f mouthSide, Vector3f crop, Vector3f outflow,
                                        int drop, float time, float scale) {
        // dropOrigin, dropDestination and dropProgress feed strandPoint, with the drop index
        // serving as its strand index.
        Vector3f origin = dropOrigin(lip, mouthSide, drop, scale);
        Vector3f destination = dropDestination(crop, outflow, drop, scale);
        float progress = dropProgress(time, drop);
        return strandPoint(origin, destination, outflow, drop, progress, time, scale);
    }

    public static Vector3f dropOrigin(Vector3f lip, Vector3f mouthSide, int drop, float scale) {
        Vector3f side = new Vector3f(mouthSide);
        // A mouth axis that is non-finite or near zero falls back to +X.
        if (!side.isFinite() || side.lengthSquared() < 1.0E-8F) {
            side.set(1.0F, 0.0F, 0.0F);
        } else {
            side.normalize();
        }
        // The half-width is 0.055 / scale, capped at 0.075. Scale 1 gives 0.055, while scale 0.5
        // would give 0.11 and is capped to 0.075.
        float mouthHalfWidth = Math.min(0.055F / scale, 0.075F);
        // The offset lies in [-halfWidth, halfWidth).
        float offset = (2.0F * fraction(drop * 0.7548777F + 0.23F) - 1.0F) * mouthHalfWidth;
        return new Vector3f(lip).fma(offset, side);
    }

    public static Vector3f dropDestination(Vector3f crop, Vector3f outflow, int drop, float scale) {
        Vector3f forward = horizontalOutflow(outflow);
        // Turning forward 90 degrees in the horizontal plane gives the sideways axis.
        Vector3f side = new Vector3f(-forward.z, 0.0F, forward.x);
        float angle = 6.2831855F * fraction(drop * 0.618034F + 0.31F);
        // Taking the square root of a uniform fraction spreads landings evenly over the disc
        // rather than bunching them at its centre. The disc is centred 0.32 / scale back against
        // the outflow from the crop and squashed to 0.72 along forward, which makes it an ellipse.
        float radius = 0.155F * (float) Math.sqrt(fraction(drop * 0.5698403F + 0.19F)) / scale;
        return new Vector3f(crop)
                .fma(-0.320F / scale, forward)
                .fma(Mth.cos(angle) * radius, side)
                .fma(Mth.sin(angle) * radius * 0.72F, forward);
    }

    private static float fraction(float value) {
        // The result is always in [0, 1), including for negative input: -0.25 gives 0.75.
        return value - (float) Math.floor(value);
    }

    public static Vector3f strandOrigin(Vector3f lip, Vector3f mouthSide, int strand, float scale) {
        Vector3f side = new Vector3f(mouthSide);
        if (!side.isFinite() || side.lengthSquared() < 1.0E-8F) {
            side.set(1.0F, 0.0F, 0.0F);
        } else {
            side.normalize();
        }
        // Strands use a narrower opening than the drops: 0.023 / scale, capped at 0.0325.
        // MOUTH_SIDE values of ±1 put the outer strands on its edges.
        float openingHalfWidth = Math.min(0.023F / scale, 0.0325F);
        return new Vector3f(lip).fma(MOUTH_SIDE[strand] * openingHalfWidth, side);
    }

    public static Vector3f strandDestination(Vector3f crop, Vector3f outflow, int strand, float scale) {
        Vector3f forward = horizontalOutflow(outflow);
        Vector3f side = new Vector3f(-forward.z, 0.0F, forward.x);
        return new Vector3f(crop)
                .fma(LANDING_SIDE[strand] / scale, side)
                .fma(LANDING_FORWARD[strand] / scale, forward);
    }

    public static Vector3f strandPoint(Vector3f origin, Vector3f destination, Vector3f outflow,
                                       int strand, float amount, float time, float scale) {
        // The endpoints return unrippled copies. The interior takes the cubic point and adds a
        // side and forward ripple.
        float t = Mth.clamp(amount, 0.0F, 1.0F);
        if (t == 0.0F) {
            return new Vector3f(origin);
        }
        if (t == 1.0F) {
            return new Vector3f(destination);
        }
        Vector3f point = streamPoint(origin, destination, outflow, t);
        Vector3f forward = horizontalOutflow(outflow);
        Vector3f side = new Vector3f(-forward.z, 0.0F, forward.x);
        // sin² of πt is 0 at both ends and 1 at t = 0.5. The ripple therefore never moves a
        // strand's endpoints and peaks mid-flight, reaching 0.010 / scale sideways.
        float envelope = Mth.sin(t * Mth.PI);
        envelope *= envelope;
        // Per-strand phase offset so the strands ripple out of step.
        float phase = strand * 1.73F;
        point.fma(0.010F / scale * envelope * Mth.sin(t * 9.0F - time * 0.21F + phase), side);
        point.fma(0.004F / scale * envelope * Mth.sin(t * 7.0F - time * 0.19F + phase * 0.7F), forward);
        return point;
    }

    private static Vector3f horizontalOutflow(Vector3f outflow) {
        // Horizontal part of the outflow, falling back to -Z when it is missing or degenerate.
        Vector3f forward = outflow == null
                ? new Vector3f(0.0F, 0.0F, -1.0F)
                : new Vector3f(outflow.x, 0.0F, outflow.z);
        if (!forward.isFinite() || forward.lengthSquared() < 1.0E-8F) {
            forward.set(0.0F, 0.0F, -1.0F);
        }
        // After the fallback the length is never near zero, so normalising is well defined.
        return forward.normalize();
    }

    @Override
    public void submit(PoseStack poses, SubmitNodeCollector collector, int light,
                       DeviationRenderState state, float yaw, float pitch) {
        float visible = visibility(state);
        // Nothing is drawn unless visibility is above 0.01 and the parent model is a
        // FarmRabbitModel.
        if (visible <= 0.01F || !(getParentModel() instanceof FarmRabbitModel rabbit)) {
            return;
        }
        // A fresh PoseStack keeps the lip in the model's own space, leaving out the entity
        // transform held in poses.
        PoseStack rimPose = new PoseStack();
        rabbit.translateToBucketLip(rimPose);
        // Transforming the origin gives the lip point, and transforming +X gives the mouth's
        // sideways axis.
        Vector3f lip = rimPose.last().pose().transformPosition(new Vector3f());
        Vector3f mouthSide = rimPose.last().pose().transformDirection(new Vector3f(1.0F, 0.0F, 0.0F)).normalize();
        Vector3f outflow = rabbit.bucketPourDirection();
        Vector3f crop = cropInModelSpace(renderer, state);
        // Drawing stops if the crop or lip is unusable or more than 6 units apart (36 squared), or
        // if the outflow is degenerate. DropFlow normalises outflow with no fallback of its own,
        // so it relies on this check.
        if (crop == null || !lip.isFinite() || !mouthSide.isFinite() || !crop.isFinite()
                || lip.distanceSquared(crop) > 36.0F || outflow == null || !outflow.isFinite()
                || outflow.lengthSquared() < 1.0E-8F) {
            return;
        }
        // The crop's y has to exceed the lip's by more than 0.03 in model space.
        if (crop.y <= lip.y + 0.03F) {
            return;
        }

        float leading = reach(state);
        float time = state.ageInTicks;
        int overlay = LivingEntityRenderer.getOverlayCoords(state, 0.0F);
        // The callback captures the values computed above. One DropFlow and one DropMesh serve
        // every drop it emits.
        collector.submitCustomGeometry(poses, RenderTypes.entityTranslucent(TEXTURE), (matrix, buffer) -> {
            DropFlow flow = new DropFlow(lip, mouthSide, crop, outflow, state.scale);
            DropMesh mesh = new DropMesh(matrix);
            for (int drop = 0; drop < DROP_COUNT; drop++) {
                float progress = dropProgress(time, drop);
                if (progress > leading) {
                    continue;
                }
                Vector3f center = flow.position(drop, progress, time);
                // Alpha ramps in over the first 1.5% of progress and out over the last 2.5%.
                float fade = CompanionMotion.settle(progress / 0.015F)
                        * (1.0F - CompanionMotion.settle((progress - 0.975F) / 0.025F));
                // The alpha byte comes from visibility times fade, clamped to 0..255. The RGB part
                // is fixed.
                int color = (Mth.clamp((int) (visible * fade * 255.0F), 0, 255) << 24) | 0x00acdeff;
                emitDrop(buffer, matrix, center, dropDiameter(drop, state.scale), color, light, overlay, mesh);
            }
            for (int strand = 0; strand < landingDropCount(); strand++) {
                // Splash drops appear only once the stream has fully reached the crop. Written as
                // a negated comparison, the check also skips them when leading is NaN.
                if (!(leading > 0.995F)) {
                    continue;
                }
                // Each splash cycles about every 9.5 ticks, with strands staggered by 0.217 of a
                // cycle. Over a cycle its spread grows to 0.035 / scale, it bobs up to 0.045 /
                // scale along -y, and its alpha fades from 235 toward 0.
                float phase = fraction(time * 0.105F + strand * 0.217F);
                float angle = strand * (float) (Math.PI * 2.0D) / landingDropCount() + time * 0.018F;
                float spread = 0.035F * phase / state.scale;
                // destination returns DropFlow's shared scratch vector and add changes it in
                // place. This is fine because the value is used before the next call.
                Vector3f center = flow.destination(strand).add(
                        Mth.cos(angle) * spread,
                        -0.045F * Mth.sin(phase * Mth.PI) / state.scale,
                        Mth.sin(angle) * spread);
                int color = (Mth.clamp((int) (visible * (1.0F - phase) * 235.0F), 0, 255) << 24) | 0x00acdeff;
                emitDrop(buffer, matrix, center, dropDiameter(strand, state.scale) * 0.62F, color, light, overlay, mesh);
            }
        });
    }

    /** Model-space stream geometry and scratch vectors shared by every droplet in one submit. */
    private static final class DropFlow {
        /**
         * lip, crop and scale are the values handed in by submit. mouth, forward, side, direction
         * and halfWidth are derived from them once in the constructor.
         */
        final Vector3f lip;
        final Vector3f crop;
        final Vector3f mouth;
        final Vector3f forward;
        final Vector3f side;
        final Vector3f direction;
        /**
         * These five scratch vectors are overwritten on every call. A returned vector stays valid
         * only until the next call.
         */
        final Vector3f origin = new Vector3f();
        final Vector3f destination = new Vector3f();
        final Vector3f exit = new Vector3f();
        final Vector3f landing = new Vector3f();
        final Vector3f point = new Vector3f();
        final float scale;
        final float halfWidth;

        DropFlow(Vector3f lip, Vector3f mouth, Vector3f crop, Vector3f outflow, float scale) {
            this.lip = lip;
            this.crop = crop;
            this.scale = scale;
            this.mouth = new Vector3f(mouth);
            if (!this.mouth.isFinite() || this.mouth.lengthSquared() < 1.0E-8F) {
                this.mouth.set(1.0F, 0.0F, 0.0F);
            } else {
                this.mouth.normalize();
            }
            forward = horizontalOutflow(outflow);
            side = new Vector3f(-forward.z, 0.0F, forward.x);
            // forward is the horizontal heading used for the landing ellipse and the ripple, and
            // direction is the full 3D outflow used for the exit control point.
            direction = new Vector3f(outflow).normalize();
            halfWidth = Math.min(0.055F / scale, 0.075F);
        }

        /**
         * This is the same ellipse as dropDestination, written into the shared destination field.
         */
        Vector3f destination(int drop) {
            float angle = 6.2831855F * fraction(drop * 0.618034F + 0.31F);
            float radius = 0.155F * (float) Math.sqrt(fraction(drop * 0.5698403F + 0.19F)) / scale;
            return destination.set(crop)
                    .fma(-0.320F / scale, forward)
                    .fma(Mth.cos(angle) * radius, side)
                    .fma(Mth.sin(angle) * radius * 0.72F, forward);
        }

        Vector3f position(int drop, float amount, float time) {
            // This matches dropOrigin using the precomputed mouth axis and halfWidth.
            origin.set(lip).fma((2.0F * fraction(drop * 0.7548777F + 0.23F) - 1.0F) * halfWidth, mouth);
            destination(drop);
            float t = Mth.clamp(amount, 0.0F, 1.0F);
            if (t == 0.0F) {
                return point.set(origin);
            }
            if (t == 1.0F) {
                return point.set(destination);
            }
            // From here on the steps mirror the cubic streamPoint plus strandPoint's ripple, with
            // the drop index as the strand index.
            float horizontal = origin.distance(destination);
            float height = destination.y - origin.y;
            float pressureReach = Mth.clamp(horizontal * 0.24F, 0.06F, 0.38F);
            if (height > 0.0F && direction.y > 0.0F) {
                pressureReach = Math.min(pressureReach, height * 0.2F / direction.y);
            }
            exit.set(origin).fma(pressureReach, direction);
            landing.set(origin).lerp(destination, 0.67F);
            landing.y = origin.y + height * 0.45F;
            float initial = (1.0F - t) * (1.0F - t) * (1.0F - t);
            float rise = 3.0F * (1.0F - t) * (1.0F - t) * t;
            float fall = 3.0F * (1.0F - t) * t * t;
            float descent = t * t * t;
            point.set(origin).mul(initial).fma(rise, exit).fma(fall, landing).fma(descent, destination);
            float envelope = Mth.sin(t * Mth.PI);
            envelope *= envelope;
            float phase = drop * 1.73F;
            point.fma(0.010F / scale * envelope * Mth.sin(t * 9.0F - time * 0.21F + phase), side);
            return point.fma(0.004F / scale * envelope * Mth.sin(t * 7.0F - time * 0.19F + phase * 0.7F), forward);
        }
    }

    /**
     * Each drop's two quads span these two perpendicular axes.
     */
    private static final Vector3f FACE_X = new Vector3f(1.0F, 0.0F, 0.0F);
    private static final Vector3f FACE_Z = new Vector3f(0.0F, 0.0F, 1.0F);

    /**
     * Holds scratch corners and a scratch transformed position. The two normals are transformed
     * once per pose and then reused for every drop.
     */
    private static final class DropMesh {
        final Vector3f top = new Vector3f();
        final Vector3f left = new Vector3f();
        final Vector3f bottom = new Vector3f();
        final Vector3f right = new Vector3f();
        final Vector3f normalX = new Vector3f();
        final Vector3f normalZ = new Vector3f();
        final Vector3f transformed = new Vector3f();

        DropMesh(PoseStack.Pose pose) {
            pose.transformNormal(1.0F, 0.0F, 0.0F, normalX);
            pose.transformNormal(0.0F, 0.0F, 1.0F, normalZ);
        }
    }

    public static void emitDrop(VertexConsumer buffer, PoseStack.Pose pose, Vector3f center, float diameter,
                                int color, int light, int overlay) {
        // The public overload builds a fresh DropMesh on each call, and the private overload
        // repeats the same guard.
        if (center == null || !center.isFinite() || !Float.isFinite(diameter) || diameter <= 0.0F) {
            return;
        }
        emitDrop(buffer, pose, center, diameter, color, light, overlay, new DropMesh(pose));
    }

    private static void emitDrop(VertexConsumer buffer, PoseStack.Pose pose, Vector3f center, float diameter,
                                int color, int light, int overlay, DropMesh mesh) {
        if (center == null || !center.isFinite() || !Float.isFinite(diameter) || diameter <= 0.0F) {
            return;
        }
        // Two perpendicular teardrop quads per drop.
        dropFace(buffer, pose, center, FACE_X, mesh.normalZ, diameter, color, light, overlay, mesh);
        // Each face uses the normal of the other axis, so it is perpendicular to its own plane.
        dropFace(buffer, pose, center, FACE_Z, mesh.normalX, diameter, color, light, overlay, mesh);
    }

    private static void dropFace(VertexConsumer buffer, PoseStack.Pose pose, Vector3f center, Vector3f side,
                                 Vector3f normal, float diameter, int color, int light, int overlay, DropMesh mesh) {
        // The four corners trace a diamond: ±0.5 diameter along y at the ends, and ±0.42 diameter
        // sideways at 0.12 diameter along +y. The UVs sample u 16..32 and v 4..60 of a 64-pixel
        // texture.
        mesh.top.set(center).add(0.0F, -diameter * 0.50F, 0.0F);
        mesh.left.set(center).fma(-diameter * 0.42F, side).add(0.0F, diameter * 0.12F, 0.0F);
        mesh.bottom.set(center).add(0.0F, diameter * 0.50F, 0.0F);
        mesh.right.set(center).fma(diameter * 0.42F, side).add(0.0F, diameter * 0.12F, 0.0F);
        vertex(buffer, pose, mesh.transformed, mesh.top, 23.0F / 64.0F, 4.0F / 64.0F, color, light, overlay, normal);
        vertex(buffer, pose, mesh.transformed, mesh.left, 16.0F / 64.0F, 0.62F, color, light, overlay, normal);
        vertex(buffer, pose, mesh.transformed, mesh.bottom, 23.0F / 64.0F, 60.0F / 64.0F, color, light, overlay, normal);
        vertex(buffer, pose, mesh.transformed, mesh.right, 32.0F / 64.0F, 0.62F, color, light, overlay, normal);
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, Vector3f transformed,
                               Vector3f point, float u, float v, int color, int light, int overlay, Vector3f normal) {
        // Only positions are transformed here; the normal passed in was already transformed in
        // DropMesh.
        pose.pose().transformPosition(point.x, point.y, point.z, transformed);
        buffer.addVertex(transformed.x, transformed.y, transformed.z)
                .setColor(color).setUv(u, v).setOverlay(overlay).setLight(light)
                .setNormal(normal.x, normal.y, normal.z);
    }
}
