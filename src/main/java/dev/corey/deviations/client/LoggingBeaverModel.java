/*
 * Defines the mesh of a companion entity model and poses it each frame from a
 * DeviationRenderState. createBodyLayer bakes a root "rig" whose children are the head (with ears,
 * brows, jaw, mouth and eyes), a detailed body, two arms, two legs and a tail, and the constructor
 * caches those parts. setupAnim layers its poses in a fixed order: walk and breath, the work pose
 * with its jaw cycle, rest and sleep, a timed personality idle, a lean for harvest action 17, wood
 * carrying, then shared presentation helpers; each stage blends over what the earlier ones left.
 * Arms and head hang from the rig, not the body, so the code re-seats them on the leaned body
 * through a shared scratch matrix. translateToWoodBundle and translateToRoastingHand turn the
 * posed parts into PoseStack transforms, so they read whatever pose setupAnim last wrote.
 */
package dev.corey.deviations.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.corey.deviations.entity.CompanionKind;

import java.util.Set;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The part fields are looked up once from the baked root. The matrix, vectors and quaternion are
 * scratch buffers reused by carryWood, attachWoodArm and grip, so those calls overwrite each
 * other's contents and work only in the orders used below.
 */
public final class LoggingBeaverModel extends EntityModel<DeviationRenderState> implements CampfireModel {
    private final ModelPart rig;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart leftArm;
    private final ModelPart rightArm;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;
    private final ModelPart tail;
    private final ModelPart eyes;
    private final ModelPart jaw;
    private final ModelPart mouth;
    /**
     * Holds the body's transform in pixel units while setupAnim and carryWood re-seat the head and
     * arms; grip later reuses it for an arm transform, so after translateToWoodBundle it no longer
     * holds the body pose.
     */
    private final Matrix4f bundleMatrix = new Matrix4f();
    private final Vector3f leftGrip = new Vector3f();
    private final Vector3f rightGrip = new Vector3f();
    /**
     * Serves both as a transformed point and as the output of getEulerAnglesZYX in attachWoodArm.
     */
    private final Vector3f joint = new Vector3f();
    private final Quaternionf jointRotation = new Quaternionf();

    /**
     * Each getChild name must match a name given in createBodyLayer, so renaming a part there
     * means renaming it here too.
     */
    public LoggingBeaverModel(ModelPart root) {
        super(root);
        rig = root.getChild("rig");
        body = rig.getChild("body");
        head = rig.getChild("head");
        leftArm = rig.getChild("left_arm");
        rightArm = rig.getChild("right_arm");
        leftLeg = rig.getChild("left_leg");
        rightLeg = rig.getChild("right_leg");
        tail = rig.getChild("tail");
        eyes = head.getChild("eyes");
        jaw = head.getChild("jaw");
        mouth = head.getChild("mouth");
    }

    /**
     * Coordinates are model pixels with y growing downward, so boxes with negative y on the head
     * extend upward from its pivot at y 11.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition rig = mesh.getRoot().addOrReplaceChild("rig", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition head = rig.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.75F, -8.5F, -4.1F, 9.5F, 8.8F, 8.2F)
                .texOffs(40, 0).addBox(-4.15F, -9.1F, -3.6F, 8.3F, 1.1F, 7.2F)
                .texOffs(0, 0).addBox(-5.25F, -4.4F, -4.4F, 2.1F, 4.4F, 6.6F)
                .texOffs(0, 0).addBox(3.15F, -4.4F, -4.4F, 2.1F, 4.4F, 6.6F)
                .texOffs(80, 0).addBox(-3.65F, -3.05F, -5.8F, 3.6F, 2.5F, 1.9F)
                .texOffs(80, 0).addBox(0.05F, -3.05F, -5.8F, 3.6F, 2.5F, 1.9F)
                .texOffs(80, 0).addBox(-1.8F, -3.45F, -5.5F, 3.6F, 0.8F, 1.1F)
                .texOffs(0, 24).addBox(-1.25F, -3.65F, -6.35F, 2.5F, 1.35F, 1.1F)
                .texOffs(40, 0).addBox(-1.4F, -9.38F, -1.2F, 2.1F, 0.5F, 2.7F),
                PartPose.offset(0.0F, 11.0F, -0.6F));
        // Each pass mirrors a feature by multiplying the x offset and the z roll by side; side 1
        // gives "left_ear" at x 4.55 rolled 0.22, side -1 gives "right_ear" at x -4.55 rolled
        // -0.22.
        for (int side : new int[]{-1, 1}) {
            head.addOrReplaceChild("brow_" + side, CubeListBuilder.create()
                    .texOffs(40, 0).addBox(-0.8F, -0.14F, -0.12F, 1.6F, 0.28F, 0.25F),
                    PartPose.offsetAndRotation(side * 2.95F, -6.45F, -4.57F, 0.0F, 0.0F, side * 0.07F));
            head.addOrReplaceChild(side > 0 ? "left_ear" : "right_ear", CubeListBuilder.create()
                    .texOffs(0, 0).addBox(-1.25F, -1.55F, -1.05F, 2.5F, 2.35F, 2.1F)
                    .texOffs(40, 0).addBox(-0.85F, -1.95F, -0.85F, 1.7F, 0.6F, 1.7F)
                    .texOffs(40, 24).addBox(-0.7F, -1.2F, -1.16F, 1.4F, 1.4F, 0.25F),
                    PartPose.offsetAndRotation(side * 4.55F, -7.7F, 0.15F, 0.0F, 0.0F, side * 0.22F));
        }
        // No other line here adds the "eyes" child that the constructor reads from the head, so it
        // comes from this call.
        CompanionEyes.add(head, 2.925F, -4.8F, -4.42F, 2.15F, 2.45F);
        // The jaw pivot sits at the front of the muzzle (z -5), so the xRot set in setupAnim
        // swings it open about that edge rather than about the head centre.
        head.addOrReplaceChild("jaw", CubeListBuilder.create()
                .texOffs(80, 0).addBox(-2.6F, -0.35F, -0.6F, 5.2F, 1.4F, 1.4F)
                .texOffs(0, 120).addBox(-1.65F, 0.2F, -1.25F, 1.55F, 2.0F, 1.1F)
                .texOffs(0, 120).addBox(0.1F, 0.2F, -1.25F, 1.55F, 2.0F, 1.1F),
                PartPose.offset(0.0F, -0.7F, -5.0F));
        // Posed at zero so its box keeps head coordinates; setupAnim shows it only while the work
        // pose is strong and rest is low.
        head.addOrReplaceChild("mouth", CubeListBuilder.create()
                .texOffs(80, 72).addBox(-1.9F, -0.5F, -5.65F, 3.8F, 1.7F, 0.4F), PartPose.ZERO);

        // Body pivot at y 11.8 sits 0.8 below the head pivot and 0.6 behind it; the re-seating
        // code uses that exact offset.
        PartDefinition body = rig.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(80, 0).addBox(-3.3F, -1.1F, -2.8F, 6.6F, 2.0F, 5.6F)
                .texOffs(1, 193).addBox(-4.5F, 0.0F, -3.7F, 9.0F, 9.0F, 7.4F)
                .texOffs(36, 193).addBox(-5.05F, 3.0F, -3.85F, 10.1F, 6.2F, 7.7F),
                PartPose.offset(0.0F, 11.8F, 0.0F));
        body.addOrReplaceChild("apron", CubeListBuilder.create()
                .texOffs(74, 193).addBox(-3.3F, 1.1F, -4.12F, 6.6F, 3.9F, 0.38F)
                .texOffs(90, 193).addBox(-4.7F, 5.0F, -4.18F, 9.4F, 4.2F, 0.4F)
                .texOffs(1, 212).addBox(-4.7F, 8.8F, -4.28F, 9.4F, 0.4F, 0.18F)
                .texOffs(23, 212).addBox(-2.3F, 2.65F, -4.57F, 4.6F, 2.2F, 0.48F)
                .texOffs(36, 212).addBox(-2.38F, 2.55F, -4.68F, 4.76F, 0.35F, 0.45F)
                .texOffs(49, 212).addBox(2.7F, 7.0F, -4.4F, 1.55F, 1.4F, 0.28F), PartPose.ZERO);
        // Three stitches per row at x 2.9, 3.4 and 3.9, with rows at y 6.97 and 8.3, framing the
        // small patch box added to the apron just above.
        for (int i = 0; i < 3; i++) {
            body.addOrReplaceChild("patch_stitch_top_" + i, CubeListBuilder.create()
                    .texOffs(40, 144).addBox(-0.08F, -0.05F, -0.05F, 0.16F, 0.18F, 0.1F),
                    PartPose.offset(2.9F + i * 0.5F, 6.97F, -4.45F));
            body.addOrReplaceChild("patch_stitch_bottom_" + i, CubeListBuilder.create()
                    .texOffs(40, 144).addBox(-0.08F, -0.05F, -0.05F, 0.16F, 0.18F, 0.1F),
                    PartPose.offset(2.9F + i * 0.5F, 8.3F, -4.45F));
        }
        // Straps, back straps and side cords are mirrored with side = -1 and 1, giving names such
        // as "apron_strap_-1" and "apron_strap_1".
        for (int side : new int[]{-1, 1}) {
            body.addOrReplaceChild("apron_strap_" + side, CubeListBuilder.create()
                    .texOffs(55, 212).addBox(-0.55F, -0.4F, -4.17F, 1.1F, 2.6F, 0.3F)
                    .texOffs(60, 212).addBox(-0.55F, -0.4F, -3.87F, 1.1F, 0.45F, 7.85F)
                    .texOffs(80, 212).addBox(-0.25F, 1.35F, -4.36F, 0.5F, 0.5F, 0.2F),
                    PartPose.offset(side * 2.7F, 0.0F, 0.0F));
            body.addOrReplaceChild("apron_back_strap_" + side, CubeListBuilder.create()
                    .texOffs(84, 212).addBox(-0.55F, 0.0F, -0.12F, 1.1F, 5.5F, 0.3F),
                    PartPose.offsetAndRotation(side * 2.7F, -0.2F, 4.02F, 0.0F, 0.0F, side * 0.48F));
            body.addOrReplaceChild("cord_side_" + side, CubeListBuilder.create()
                    .texOffs(89, 212).addBox(-0.18F, 0.0F, -3.95F, 0.36F, 0.45F, 7.9F),
                    PartPose.offset(side * 5.16F, 5.05F, 0.0F));
        }
        body.addOrReplaceChild("waist_cord", CubeListBuilder.create()
                .texOffs(1, 223).addBox(-5.2F, 5.05F, -4.62F, 10.4F, 0.45F, 0.48F)
                .texOffs(25, 223).addBox(-5.2F, 5.05F, 3.78F, 10.4F, 0.45F, 0.5F)
                .texOffs(49, 223).addBox(-3.7F, 5.0F, -4.9F, 0.8F, 0.65F, 0.65F), PartPose.ZERO);
        // Both cord ends hang from near the knot box on the waist cord: x = -3.3 ± 0.18, with
        // opposite rolls of ±0.15.
        for (int side : new int[]{-1, 1}) {
            body.addOrReplaceChild("cord_end_" + side, CubeListBuilder.create()
                    .texOffs(54, 223).addBox(-0.18F, 0.0F, -0.16F, 0.36F, 1.8F, 0.32F),
                    PartPose.offsetAndRotation(-3.3F + side * 0.18F, 5.4F, -4.86F, 0.0F, 0.0F, side * 0.15F));
        }

        // Shoulder pivots sit at x ±5.15; attachWoodArm is called with the same ±5.15, so the two
        // must change together. Each arm is rolled 0.2 away from the body.
        createArm(rig, "left_arm", 5.15F, -0.2F);
        createArm(rig, "right_arm", -5.15F, 0.2F);
        createLeg(rig, "left_leg", 2.75F);
        createLeg(rig, "right_leg", -2.75F);

        // The tail pivots low at the back (y 20.5, z 3.2) with a slight downward tilt of -0.11
        // that setupAnim adds to.
        rig.addOrReplaceChild("tail", CubeListBuilder.create()
                .texOffs(80, 96).addBox(-2.1F, -0.65F, 0.0F, 4.2F, 1.3F, 3.6F)
                .texOffs(80, 96).addBox(-4.1F, -0.75F, 2.8F, 8.2F, 1.5F, 7.2F)
                .texOffs(80, 96).addBox(-3.3F, -0.65F, 9.4F, 6.6F, 1.3F, 2.0F),
                PartPose.offsetAndRotation(0.0F, 20.5F, 3.2F, -0.11F, 0.0F, 0.0F));
        // The texture must be 128 by 256 pixels for the texOffs values above to land where they
        // are meant to.
        return LayerDefinition.create(mesh, 128, 256);
    }

    /**
     * Each claw is built as two boxes from the same corner: one emits every face except UP, and a
     * shallower copy emits only UP, so the UP face covers only the rear part of the claw depth.
     */
    private static void createArm(PartDefinition root, String name, float x, float angle) {
        Set<Direction> withoutSole = Set.of(Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
        Set<Direction> sole = Set.of(Direction.UP);
        root.addOrReplaceChild(name, CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.9F, -1.0F, -2.0F, 3.8F, 6.3F, 4.0F)
                .texOffs(58, 223).addBox(-2.02F, -1.05F, -2.12F, 4.04F, 3.2F, 4.24F)
                .texOffs(77, 223).addBox(-2.15F, 1.65F, -2.25F, 4.3F, 0.8F, 4.5F)
                .texOffs(40, 0).addBox(-1.65F, 5.15F, -2.15F, 3.3F, 1.65F, 4.3F)
                .texOffs(80, 72).addBox(-1.1F, 6.35F, -2.35F, 0.45F, 0.45F, 0.65F, withoutSole)
                .texOffs(80, 72).addBox(-0.2F, 6.35F, -2.45F, 0.45F, 0.45F, 0.75F, withoutSole)
                .texOffs(80, 72).addBox(0.7F, 6.35F, -2.35F, 0.45F, 0.45F, 0.65F, withoutSole)
                .texOffs(80, 72).addBox(-1.1F, 6.35F, -2.35F, 0.45F, 0.45F, 0.2F, sole)
                .texOffs(80, 72).addBox(-0.2F, 6.35F, -2.45F, 0.45F, 0.45F, 0.3F, sole)
                .texOffs(80, 72).addBox(0.7F, 6.35F, -2.35F, 0.45F, 0.45F, 0.2F, sole),
                PartPose.offsetAndRotation(x, 12.6F, 0.0F, 0.0F, 0.0F, angle));
    }

    /**
     * Same split-face scheme as createArm; the thin 0.2-deep box at z 2.1 supplies the UP face
     * only along the back edge of the leg block, whose own copy omits UP.
     */
    private static void createLeg(PartDefinition root, String name, float x) {
        Set<Direction> withoutSole = Set.of(Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
        Set<Direction> sole = Set.of(Direction.UP);
        root.addOrReplaceChild(name, CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.8F, 0.0F, -2.3F, 3.6F, 3.5F, 4.6F, withoutSole)
                .texOffs(40, 0).addBox(-1.9F, 2.2F, -3.1F, 3.8F, 1.3F, 5.2F)
                .texOffs(80, 72).addBox(-1.2F, 2.75F, -3.35F, 0.55F, 0.75F, 0.7F, withoutSole)
                .texOffs(80, 72).addBox(-0.25F, 2.75F, -3.5F, 0.55F, 0.75F, 0.85F, withoutSole)
                .texOffs(80, 72).addBox(0.7F, 2.75F, -3.35F, 0.55F, 0.75F, 0.7F, withoutSole)
                .texOffs(0, 0).addBox(-1.8F, 0.0F, 2.1F, 3.6F, 3.5F, 0.2F, sole)
                .texOffs(80, 72).addBox(-1.2F, 2.75F, -3.35F, 0.55F, 0.75F, 0.25F, sole)
                .texOffs(80, 72).addBox(-0.25F, 2.75F, -3.5F, 0.55F, 0.75F, 0.4F, sole)
                .texOffs(80, 72).addBox(0.7F, 2.75F, -3.35F, 0.55F, 0.75F, 0.25F, sole),
                PartPose.offset(x, 20.5F, 0.0F));
    }

    @Override
    public void setupAnim(DeviationRenderState state) {
        // Runs before any pose is written because most lines below adjust positions with += and
        // -=, which build on the pose left by this call.
        super.setupAnim(state);
        float headRest = CompanionRestMotion.attention(state);
        float time = state.ageInTicks + state.animationOffset;
        float gait = state.walkAnimationPos * 0.95F;
        float rest = CompanionRestMotion.body(state);
        // Stronger states suppress weaker ones: work is scaled by (1 - rest) and carrying by both
        // (1 - rest) and (1 - work), so with rest 0 and work 1 carrying is 0 whatever woodCarry
        // holds.
        float work = CompanionMotion.settle(state.workAmount) * (1.0F - rest);
        float carrying = CompanionMotion.settle(state.woodCarry) * (1.0F - rest) * (1.0F - work);
        // action 17 drives the chipper harvest motion
        if (state.workVisualAction == 17) {
            carrying *= ChipperHarvestMotion.gather(state.workVisualPhase);
        }
        // Speed is capped at 0.85 and goes to 0 at full rest or full work, which fades the whole
        // gait layer out in those poses.
        float speed = Math.min(state.walkAnimationSpeed, 0.85F) * (1.0F - rest) * (1.0F - work);
        float breath = CompanionMotion.breath(time, 100.0F);
        head.xRot = state.xRot * Mth.DEG_TO_RAD * 0.70F;
        head.yRot = state.yRot * Mth.DEG_TO_RAD * 0.75F;
        head.zRot = Mth.sin(time * 0.035F) * 0.022F;
        // The breath bob is scaled by (1 - speed); since speed never exceeds 0.85, at least 0.15
        // of it stays while walking. The stride bob grows with speed instead.
        rig.y = breath * 0.09F * (1.0F - speed) - CompanionMotion.strideBob(gait) * speed * 0.30F;
        // Carrying damps the side sway: at carrying 1 the factor is 1 - 0.65 = 0.35.
        rig.zRot = Mth.cos(gait) * speed * 0.035F * (1.0F - carrying * 0.65F);
        body.y += breath * 0.035F;
        head.y += breath * 0.035F;
        leftArm.y += breath * 0.035F;
        rightArm.y += breath * 0.035F;

        // Legs swing half a cycle apart through the +PI phase. Carrying shortens the swing by 0.12
        // plus 0.12 per unit of carryLoad; carrying 1 with carryLoad 1 leaves 0.76 of it.
        leftLeg.xRot = CompanionMotion.stride(gait, 0.46F) * 0.78F * speed
                * (1.0F - carrying * (0.12F + state.carryLoad * 0.12F));
        rightLeg.xRot = CompanionMotion.stride(gait + Mth.PI, 0.46F) * 0.78F * speed
                * (1.0F - carrying * (0.12F + state.carryLoad * 0.12F));
        leftLeg.y -= CompanionMotion.walkLift(gait, 0.46F) * speed * 0.40F;
        rightLeg.y -= CompanionMotion.walkLift(gait + Mth.PI, 0.46F) * speed * 0.40F;
        // These lifts are kept so the work and rest stages below can subtract what was already
        // applied instead of raising the legs twice.
        float leftWalkLift = CompanionMotion.soleLift(leftLeg.xRot, 3.5F, 3.5F, 2.3F);
        float rightWalkLift = CompanionMotion.soleLift(rightLeg.xRot, 3.5F, 3.5F, 2.3F);
        leftLeg.y -= leftWalkLift;
        rightLeg.y -= rightWalkLift;
        // The arms swing opposite each other with slightly different phase lags (0.32 and 0.40) so
        // they do not move as exact mirrors.
        leftArm.xRot = -Mth.cos(gait - 0.32F) * 0.58F * speed - breath * 0.012F;
        rightArm.xRot = Mth.cos(gait - 0.40F) * 0.58F * speed - breath * 0.012F;
        leftArm.zRot -= breath * 0.025F;
        rightArm.zRot += breath * 0.025F;

        tail.yRot = Mth.sin(time * 0.055F) * 0.065F + Mth.sin(gait - 0.4F) * speed * 0.13F;
        tail.xRot += Mth.cos(gait * 2.0F - 0.3F) * speed * 0.025F;
        // per-beaver ear flick: each beaver's ears twitch on a desynced clock
        head.getChild("left_ear").zRot += CompanionMotion.earFlick(time, 197F) * 0.06F * (1.0F - rest) * (1.0F - work);
        head.getChild("right_ear").zRot -= CompanionMotion.earFlick(time + 53F, 229F) * 0.05F * (1.0F - rest) * (1.0F - work);
        // As headRest goes from 0 to 1, eye height blends from the blink value toward a nearly
        // closed 0.10.
        eyes.yScale = Mth.lerp(headRest, CompanionMotion.blink(time, 167F), 0.10F);
        mouth.visible = work > 0.4F && rest < 0.5F;

        // cycle spans 0 to 1; squaring it as open keeps the jaw near closed for longer. When the
        // sine is 0, cycle is 0.5, open 0.25 and bite 0.75. brace runs at half the jaw frequency.
        float cycle = (Mth.sin(state.workTime * 0.78F) + 1.0F) * 0.5F;
        float open = cycle * cycle;
        float bite = 1.0F - open;
        float brace = Mth.sin(state.workTime * 0.39F) * 0.018F;
        // At work 1 the walking bob and sway are removed entirely, so the work pose is not shaken
        // by leftover gait.
        rig.y *= 1.0F - work;
        rig.zRot *= 1.0F - work;
        body.xRot = work * (0.16F + bite * 0.009F - open * 0.045F);
        body.y += work * 0.65F;
        body.z -= work * 0.80F;
        head.y += work * (2.5F + open * 0.12F);
        head.z -= work * (3.00F + bite * 0.75F - open * 0.28F);
        // Head pitch blends toward a fixed chewing angle and head yaw is dropped, so at full work
        // the head ignores where the entity is looking.
        head.xRot = Mth.lerp(work, head.xRot, 0.050F + bite * 0.035F);
        head.yRot *= 1.0F - work;
        head.zRot = Mth.lerp(work, head.zRot, brace);
        jaw.xRot = work * open * 0.48F;
        jaw.y += work * open * 0.65F;
        jaw.z += work * open * 0.22F;
        // Both arms blend toward -1.36 radians, raised in front, while their pivots move 1.2 down
        // and 2.3 forward.
        leftArm.xRot = Mth.lerp(work, leftArm.xRot, -1.36F + bite * 0.025F);
        rightArm.xRot = Mth.lerp(work, rightArm.xRot, -1.36F + bite * 0.025F);
        leftArm.y += work * 1.20F;
        rightArm.y += work * 1.20F;
        leftArm.z -= work * 2.30F;
        rightArm.z -= work * 2.30F;
        leftArm.zRot = Mth.lerp(work, leftArm.zRot, 0.18F);
        rightArm.zRot = Mth.lerp(work, rightArm.zRot, -0.18F);
        leftLeg.xRot = Mth.lerp(work, leftLeg.xRot, 0.030F);
        rightLeg.xRot = Mth.lerp(work, rightLeg.xRot, -0.030F);
        leftLeg.z -= work * 0.35F;
        rightLeg.z += work * 0.28F;
        leftLeg.yRot += work * 0.09F;
        rightLeg.yRot -= work * 0.09F;
        // Adds only the positive part of the new sole lift minus the walk lift already applied, so
        // changing the leg pitch never lowers the leg below its walking height.
        leftLeg.y -= work * Math.max(0.0F, CompanionMotion.soleLift(leftLeg.xRot, 3.5F, 3.5F, 2.3F)
                - leftWalkLift);
        rightLeg.y -= work * Math.max(0.0F, CompanionMotion.soleLift(rightLeg.xRot, 3.5F, 3.5F, 2.3F)
                - rightWalkLift);
        tail.y += work * 0.30F;
        tail.xRot = Mth.lerp(work, tail.xRot, -0.19F);
        tail.yRot = Mth.lerp(work, tail.yRot, Mth.sin(state.workTime * 0.12F) * 0.045F);
        float recoil = Mth.sin(state.workTime * 0.78F - 0.4F) * 0.012F * work;
        head.getChild("left_ear").xRot += recoil;
        head.getChild("right_ear").xRot += recoil;
        tail.zRot += brace * work * 0.40F;

        // Sit with paws tucked, ears low and eyes nearly closed. Sleep breath
        // below adds a slower, fuller body motion.
        rig.y += rest * 1.80F;
        // Computed outside the check below because the head, leg, arm and tail blends after it
        // also use it when rest is 0.
        float sleepBreath = CompanionMotion.sleepBreath(time);
        // At rest 1 speed and work are already 0, so the negative breath terms cancel the awake
        // breath added earlier to rig.y and body.y, and sleep breath takes over.
        if (rest > 0.0F) {
            rig.y += rest * (sleepBreath * 0.080F - breath * 0.090F * (1.0F - speed) * (1.0F - work));
            body.y += rest * (sleepBreath * 0.075F - breath * 0.035F);
            body.xRot += rest * (0.025F + sleepBreath * 0.005F);
            body.xScale = 1.0F + rest * sleepBreath * 0.012F;
            body.zScale = 1.0F + rest * sleepBreath * 0.010F;
            head.y += rest * (sleepBreath * 0.055F - breath * 0.035F + 0.08F);
            head.z -= rest * 0.12F;
            // Yaw fades toward straight ahead by headRest, not rest, so attention rather than body
            // rest decides how far the head turns back.
            head.yRot = Mth.lerp(headRest, head.yRot, 0.0F);
            leftArm.y += rest * (sleepBreath * 0.045F - breath * 0.035F);
            rightArm.y += rest * (sleepBreath * 0.045F - breath * 0.035F);
            // Doubling rest and clamping at 1 means the input reaches its maximum at rest 0.5 and
            // stays there.
            float handsForward = CompanionMotion.settle(Math.min(1.0F, rest * 2.0F));
            leftArm.z -= handsForward * 2.40F;
            rightArm.z -= handsForward * 2.40F;
            head.getChild("left_ear").xRot = Mth.lerp(headRest,
                    head.getChild("left_ear").xRot, 0.160F + sleepBreath * 0.010F);
            head.getChild("right_ear").xRot = Mth.lerp(headRest,
                    head.getChild("right_ear").xRot, 0.160F + sleepBreath * 0.010F);
            head.getChild("left_ear").zRot = Mth.lerp(headRest,
                    head.getChild("left_ear").zRot, 0.30F);
            head.getChild("right_ear").zRot = Mth.lerp(headRest,
                    head.getChild("right_ear").zRot, -0.30F);
            eyes.yScale = Mth.lerp(headRest, CompanionMotion.blink(time, 167F), 0.075F);
        }
        // headRest comes from a separate call, so this drowsy pitch and roll can apply even while
        // rest is 0 and the block above is skipped.
        head.xRot = Mth.lerp(headRest, head.xRot, 0.350F + sleepBreath * 0.025F
                + Mth.sin(time * 0.03927F) * 0.012F);
        head.zRot = Mth.lerp(headRest, head.zRot, 0.090F + sleepBreath * 0.008F);
        // Legs fold to -0.95 radians and slide forward 3.80 scaled by the same doubled-and-clamped
        // rest input as the paws.
        leftLeg.xRot = Mth.lerp(rest, leftLeg.xRot, -0.95F);
        rightLeg.xRot = Mth.lerp(rest, rightLeg.xRot, -0.95F);
        float pawSlide = 3.80F * CompanionMotion.settle(Math.min(1.0F, rest * 2.0F));
        leftLeg.z -= pawSlide;
        rightLeg.z -= pawSlide;
        // Legs are children of the rig, so the rest*1.80 rig drop also moves them; subtracting
        // that drop plus any further downward rig.y keeps the leg pivots where they were. For rest
        // 1 and rig.y 1.9, restDrop is 1.8 and downwardBob 0.1.
        if (rest > 0.0F) {
            float restDrop = rest * 1.80F;
            float downwardBob = Math.max(0.0F, rig.y - restDrop);
            leftLeg.y -= restDrop + downwardBob
                    + CompanionMotion.soleLift(leftLeg.xRot, 3.5F, 3.5F, 2.3F) - leftWalkLift;
            rightLeg.y -= restDrop + downwardBob
                    + CompanionMotion.soleLift(rightLeg.xRot, 3.5F, 3.5F, 2.3F) - rightWalkLift;
        }
        // Resting arm pitches differ slightly (-0.78 and -0.74), so the tucked paws are not exact
        // mirrors.
        leftArm.xRot = Mth.lerp(rest, leftArm.xRot, -0.78F + sleepBreath * 0.009F);
        rightArm.xRot = Mth.lerp(rest, rightArm.xRot, -0.74F + sleepBreath * 0.009F);
        leftArm.zRot = Mth.lerp(rest, leftArm.zRot, 0.05F);
        rightArm.zRot = Mth.lerp(rest, rightArm.zRot, -0.05F);
        tail.xRot = Mth.lerp(rest, tail.xRot, 0.16F + sleepBreath * 0.008F);
        tail.yRot = Mth.lerp(rest, tail.yRot, 0.04F + sleepBreath * 0.008F);

        // The idle routine runs only while personalityTime lies in [0, 72) and personalityAmount
        // is positive; outside that window none of its offsets apply.
        if (state.personalityTime >= 0.0F && state.personalityTime < 72.0F
                && state.personalityAmount > 0.0F) {
            float idle = state.personalityTime;
            // Walking damps the routine: walk speed is clamped to 0.80, so at most 0.8 × 0.45 =
            // 0.36 is removed, leaving a factor of 0.64.
            float priority = CompanionMotion.settle(state.personalityAmount) * (1.0F - rest) * (1.0F - work)
                    * (1.0F - Mth.clamp(state.walkAnimationSpeed, 0.0F, 0.80F) * 0.45F);
            // The envelope ramps in over the first 14 time units and ramps out from 52 toward 72.
            float brush = CompanionMotion.settle(idle / 14.0F)
                    * (1.0F - CompanionMotion.settle((idle - 52.0F) / 20.0F)) * priority;
            // The right arm works first and fades from 28 to 42; the left arm ramps in from 24 to
            // 38. At idle 30 the right fade input is (30-28)/14 ≈ 0.14 and the left input
            // (30-24)/14 ≈ 0.43, so both arms move during the overlap.
            float rightBrush = brush * (1.0F - CompanionMotion.settle((idle - 28.0F) / 14.0F));
            float leftBrush = brush * CompanionMotion.settle((idle - 24.0F) / 14.0F);
            // Reach starts only once a brush weight passes 0.35, so a weak brush moves an arm
            // forward along z without raising it.
            float rightReach = CompanionMotion.settle((rightBrush - 0.35F) / 0.65F);
            float leftReach = CompanionMotion.settle((leftBrush - 0.35F) / 0.65F);
            float rightSweep = CompanionMotion.settle((idle - 14.0F) / 14.0F);
            float leftSweep = CompanionMotion.settle((idle - 38.0F) / 14.0F);
            rightArm.xRot = Mth.lerp(rightReach, rightArm.xRot, -1.04F + rightSweep * 0.30F);
            rightArm.zRot = Mth.lerp(rightReach, rightArm.zRot, -0.65F + rightSweep * 0.25F);
            rightArm.x += rightReach * 1.05F;
            rightArm.z -= CompanionMotion.settle(rightBrush * 3.0F)
                    * (6.25F - rightReach * (2.75F - rightSweep * 0.90F));
            leftArm.xRot = Mth.lerp(leftReach, leftArm.xRot, -1.04F + leftSweep * 0.30F);
            leftArm.zRot = Mth.lerp(leftReach, leftArm.zRot, 0.65F - leftSweep * 0.25F);
            leftArm.x -= leftReach * 1.05F;
            leftArm.z -= CompanionMotion.settle(leftBrush * 3.0F)
                    * (6.25F - leftReach * (2.75F - leftSweep * 0.90F));
            // Head pitch dips to 0.16 during the brush and returns from 46 onward, as the shake
            // begins.
            head.xRot = Mth.lerp(brush, head.xRot,
                    0.16F * (1.0F - CompanionMotion.settle((idle - 46.0F) / 10.0F)));
            // Between 46 and 64 the squared sine is an envelope that is zero at both ends and
            // peaks at 55; the inner sine has a 12-unit period, giving one and a half
            // oscillations.
            float shake = idle > 46.0F && idle < 64.0F
                    ? Mth.square(Mth.sin((idle - 46.0F) * Mth.PI / 18.0F))
                    * Mth.sin((idle - 46.0F) * Mth.PI / 6.0F)
                    : 0.0F;
            head.yRot += brush * shake * 0.10F;
            head.zRot += brush * shake * 0.035F;
            head.getChild("left_ear").zRot += brush * shake * 0.08F;
            head.getChild("right_ear").zRot -= brush * shake * 0.065F;
            tail.yRot += brush * shake * 0.07F;
        }

        // The look lean exists only for action 17 and fades with rest, work, and carrying; the
        // carrying term uses carrying/0.20 as its input, so even light carrying suppresses it.
        float look = state.workVisualAction == 17
                ? ChipperHarvestMotion.look(state.workVisualPhase) * (1.0F - rest)
                * (1.0F - work) * (1.0F - CompanionMotion.settle(carrying / 0.20F))
                : 0.0F;
        if (look > 0.0F) {
            // Adding 8.7(1 - cos) to y and -8.7 sin to z makes the body pitch about a point 8.7
            // below its pivot, at y 20.5, the leg pivot height. For look 1, lean is -0.055, so z
            // grows by about 0.48 and y by about 0.013.
            float lean = -0.055F * look;
            body.xRot += lean;
            body.y += 8.7F * (1.0F - Mth.cos(lean));
            body.z -= 8.7F * Mth.sin(lean);
            head.xRot -= look * 0.32F;
            head.yRot *= 1.0F - look;
        }

        // Only when nothing is carried (carryWood re-seats the parts itself then), the head and
        // arms are moved onto the leaned body. bundleMatrix must be built from the final body pose
        // before any attachWoodArm call.
        if (carrying <= 0.0F && (work > 0.0F || look > 0.0F)) {
            bundleMatrix.identity().translate(body.x, body.y, body.z)
                    .rotateZYX(body.zRot, body.yRot, body.xRot);
            if (look > 0.0F) {
                // (0, -0.80, -0.60) is the head's baked pivot minus the body's pivot, so
                // transforming it through the body pose gives where the head pivot lands after the
                // body leans.
                bundleMatrix.transformPosition(joint.set(0.0F, -0.80F, -0.60F));
                head.x = Mth.lerp(look, head.x, joint.x);
                head.y = Mth.lerp(look, head.y, joint.y);
                head.z = Mth.lerp(look, head.z, joint.z);
            }
            // attachWoodArm composes the body rotation onto the arm; when body roll and yaw are
            // zero the pitches add, so subtracting body.xRot × work first cancels the body lean at
            // full work.
            leftArm.xRot -= body.xRot * work;
            rightArm.xRot -= body.xRot * work;
            attachWoodArm(leftArm, 5.15F, -1.5F * work);
            attachWoodArm(rightArm, -5.15F, -1.5F * work);
        }
        // Called every frame; carryWood returns at once when carrying is 0 or less.
        carryWood(state, carrying, speed, gait);
        CompanionLifeMotion.apply(state, gait, 0.46F, 1.15F, rig, body, head, true,
                leftArm, rightArm, leftLeg, rightLeg, tail);
        CampfirePresentation.pose(state, head, eyes, rightArm);
        CompanionExpressionPresentation.apply(state, CompanionKind.BEAVER,
                head, eyes, head.getChild("left_ear"), head.getChild("right_ear"), tail);
        CompanionEyes.finish(eyes);
    }

    /**
     * amount is the already-suppressed carrying weight. Arms rise toward -1.20 as amount/0.65
     * grows, and turn inward only once amount passes 0.5.
     */
    private void carryWood(DeviationRenderState state, float amount, float speed, float gait) {
        if (amount <= 0.0F) {
            return;
        }
        float lower = WoodBundleLayer.lowering(state);
        float forward = CompanionMotion.settle(amount / 0.65F);
        float inward = CompanionMotion.settle((amount - 0.50F) / 0.50F);
        float lift = -1.20F;
        leftArm.xRot = Mth.lerp(forward, leftArm.xRot, lift);
        rightArm.xRot = Mth.lerp(forward, rightArm.xRot, lift);
        // A single bundle that is not planks turns the arms inward by 0.36 radians; any other load
        // uses 0.16.
        float gripAngle = state.woodBundleCount == 1 && !state.woodPlanks ? 0.36F : 0.16F;
        leftArm.yRot = inward * gripAngle;
        rightArm.yRot = -inward * gripAngle;
        float outside = CompanionMotion.settle(amount / 0.20F);
        leftArm.zRot = Mth.lerp(inward, Mth.lerp(outside, leftArm.zRot, -0.36F), -0.06F);
        rightArm.zRot = Mth.lerp(inward, Mth.lerp(outside, rightArm.zRot, 0.36F), 0.06F);

        // Weight counts only carryLoad above one third: carryLoad 0.6 gives (0.6 - 0.333) × 1.5 =
        // 0.4, and carryLoad 1 gives 1. Lowering the bundle removes it.
        float weight = Mth.clamp((state.carryLoad - 1.0F / 3.0F) * 1.5F, 0.0F, 1.0F)
                * (1.0F - lower);
        // With amount 1, weight 1 and lower 0 the lean is 0.125 radians; a full lowering adds
        // 0.725 more. The body pitches about the same hip point 8.7 below its pivot as the look
        // lean.
        float lean = amount * (0.025F + weight * 0.10F + lower * 0.725F);
        body.y += amount * lower * 0.20F + 8.7F * (1.0F - Mth.cos(lean));
        body.z -= 8.7F * Mth.sin(lean);
        body.xRot += lean;
        body.zRot += Mth.sin(gait - 0.25F) * speed * amount * (0.010F + weight * 0.025F);
        // Rebuilt after the lean so the head and arms are re-seated on the final body pose; the
        // head pivot is then replaced outright, discarding earlier offsets to its position.
        bundleMatrix.identity().translate(body.x, body.y, body.z)
                .rotateZYX(body.zRot, body.yRot, body.xRot);
        bundleMatrix.transformPosition(joint.set(0.0F, -0.80F, -0.60F));
        head.x = joint.x;
        head.y = joint.y;
        head.z = joint.z;
        // Most of the carry pitch stays in the body; the head follows only part of it.
        head.xRot += lean * 0.60F - weight * amount * 0.060F + Mth.sin(amount * Mth.PI) * 0.09F;
        attachWoodArm(leftArm, 5.15F, -1.5F * forward);
        attachWoodArm(rightArm, -5.15F, -1.5F * forward);
        // Tail yaw keeps at least 75 percent of its motion at full carrying.
        tail.yRot *= 1.0F - amount * 0.25F;
    }

    /**
     * Requires bundleMatrix to hold the body transform. (side, 0.80, shoulderZ) is the arm's baked
     * pivot relative to the body pivot (5.15, 0.8, 0) with a forward offset; the arm's own
     * rotation is composed after the body's in the ZYX order ModelPart uses, so the arm poses as
     * if it were a child of the body.
     */
    private void attachWoodArm(ModelPart arm, float side, float shoulderZ) {
        bundleMatrix.transformPosition(joint.set(side, 0.80F, shoulderZ));
        arm.x = joint.x;
        arm.y = joint.y;
        arm.z = joint.z;
        jointRotation.rotationZYX(body.zRot, body.yRot, body.xRot)
                .rotateZYX(arm.zRot, arm.yRot, arm.xRot)
                .getEulerAnglesZYX(joint);
        arm.xRot = joint.x;
        arm.yRot = joint.y;
        arm.zRot = joint.z;
    }

    /**
     * Reads the arm poses left by setupAnim and overwrites bundleMatrix. The bundle sits at the
     * midpoint of the two paw points, nudged 0.80 down and 0.35 forward, and lowering blends y
     * toward a height set from 24, the model's ground line, minus the bundle's bottom. rig.y is
     * subtracted because the result is applied after the rig transform; the count is capped at 3
     * and pixels are divided by 16 to give block units.
     */
    public void translateToWoodBundle(PoseStack poses, DeviationRenderState state) {
        grip(leftArm, leftGrip);
        grip(rightArm, rightGrip);
        float x = (leftGrip.x + rightGrip.x) * 0.5F;
        float y = (leftGrip.y + rightGrip.y) * 0.5F + 0.80F;
        float z = (leftGrip.z + rightGrip.z) * 0.5F - 0.35F;
        float lower = WoodBundleLayer.lowering(state);
        y = Mth.lerp(lower, y, 24.0F - WoodBundleLayer.bundleBottom(
                Math.min(3, state.woodBundleCount), state.woodPlanks) - rig.y);
        root.translateAndRotate(poses);
        rig.translateAndRotate(poses);
        poses.translate(x / 16.0F, y / 16.0F, z / 16.0F);
    }

    /**
     * (0, 6.00, -1.25) is near the paw block, which spans y 5.15 to 6.80 in arm space; the result
     * is in rig space since the arms are rig children.
     */
    private void grip(ModelPart arm, Vector3f result) {
        bundleMatrix.identity().translate(arm.x, arm.y, arm.z)
                .rotateZYX(arm.zRot, arm.yRot, arm.xRot)
                .transformPosition(result.set(0.0F, 6.00F, -1.25F));
    }

    /**
     * Follows root, rig and right arm in parent order, then moves 5.5 pixels down the arm toward
     * the paw, the arm that setupAnim hands to CampfirePresentation.pose.
     */
    @Override
    public void translateToRoastingHand(PoseStack poses) {
        root.translateAndRotate(poses);
        rig.translateAndRotate(poses);
        rightArm.translateAndRotate(poses);
        poses.translate(0.0F, 5.5F / 16.0F, 0.0F);
    }
}
