/*
 * Builds and animates a fox archer model. createBodyLayer defines a tree of named parts: a rig
 * holding the legs, hips, tail and an upper body, with the head and both arms under the upper
 * body. It also places a bow under the left arm and a second arrow under the right forearm. The
 * constructor looks those parts up by name, and setupAnim poses them each frame from a
 * DeviationRenderState in a fixed order: gait and breathing, aimed torso, bow shoulder, stance,
 * resting pose, look-around, bow and string, drawing-arm solve, then work and jar actions, shared
 * presentation helpers and tail grounding. The quaternion, matrix and vector fields are scratch
 * values reused across calls and passed between setupAnim and its helpers. The translateTo methods
 * replay the same parent chains onto a PoseStack so held items follow the bow or the right hand.
 */
package dev.corey.deviations.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.corey.deviations.entity.CompanionKind;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Implements CampfireModel through translateToRoastingHand at the end of the class.
 */
public final class RangerFoxModel extends EntityModel<DeviationRenderState> implements CampfireModel {
    /**
     * How far both shoulder pivots move toward -Z at full shoulder readiness, in model units.
     */
    public static final float AIM_SHOULDER_FRONT = 2.9F;

    private final ModelPart rig;
    private final ModelPart upper;
    private final ModelPart head;
    private final ModelPart eyes;
    private final ModelPart leftArm;
    private final ModelPart rightArm;
    private final ModelPart rightForearm;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;
    private final ModelPart tail;
    private final ModelPart leftEar;
    private final ModelPart rightEar;
    private final ModelPart bowMount;
    private final ModelPart bow;
    private final ModelPart topString;
    private final ModelPart bottomString;
    private final ModelPart arrow;
    private final ModelPart fetchedArrow;
    /**
     * Scratch rotations for translateToJarHand; jarLimbRotation is overwritten for each factor
     * before it is multiplied in.
     */
    private final Quaternionf jarWristRotation = new Quaternionf();
    private final Quaternionf jarLimbRotation = new Quaternionf();
    /**
     * Scratch matrix reused for the bow chain in setupAnim and for the arm frames in
     * poseDrawingArm.
     */
    private final Matrix4f drawTransform = new Matrix4f();
    private final Quaternionf bowRotation = new Quaternionf();
    private final Quaternionf targetBowRotation = new Quaternionf();
    /**
     * torsoRotation is the torso's pitch and yaw relative to the model root. localTorsoRotation
     * first holds that rotation relative to the rig, and is later overwritten with upper's own
     * Euler rotation.
     */
    private final Quaternionf torsoRotation = new Quaternionf();
    private final Quaternionf localTorsoRotation = new Quaternionf();
    private final Quaternionf intoTorsoRotation = new Quaternionf();
    private final Vector3f torsoAngles = new Vector3f();
    private final Vector3f waistOffset = new Vector3f();
    private final Vector3f bowAngles = new Vector3f();
    /**
     * Shared scratch point: poseBowShoulder writes the grip target here, then setupAnim overwrites
     * it with the nock point before poseDrawingArm reads and moves it.
     */
    private final Vector3f drawTarget = new Vector3f();
    private final Vector3f readyTarget = new Vector3f();
    private final Vector3f shotDirection = new Vector3f();
    private final Vector3f gripCenter = new Vector3f();
    private final Vector3f gripOutward = new Vector3f();
    private final Vector3f handDirection = new Vector3f();
    private final Vector3f elbowDirection = new Vector3f();
    private final Vector3f forearmDirection = new Vector3f();

    /**
     * Each name must match a part added in createBodyLayer, and the lookups follow the same parent
     * chain, so renaming or re-parenting a part there needs the same change here.
     */
    public RangerFoxModel(ModelPart root) {
        super(root);
        this.rig = root.getChild("rig");
        this.upper = rig.getChild("upper");
        this.head = upper.getChild("head");
        this.eyes = head.getChild("eyes");
        this.leftArm = upper.getChild("left_arm");
        this.rightArm = upper.getChild("right_arm");
        this.rightForearm = rightArm.getChild("forearm");
        this.leftLeg = rig.getChild("left_leg");
        this.rightLeg = rig.getChild("right_leg");
        this.tail = rig.getChild("tail");
        this.leftEar = head.getChild("left_ear");
        this.rightEar = head.getChild("right_ear");
        this.bowMount = leftArm.getChild("bow_mount");
        this.bow = bowMount.getChild("bow");
        this.topString = bow.getChild("top_string");
        this.bottomString = bow.getChild("bottom_string");
        this.arrow = bow.getChild("arrow");
        // The fetched arrow sits under an empty mount part that only supplies its offset on the
        // forearm.
        this.fetchedArrow = rightForearm.getChild("fetched_arrow_mount").getChild("fetched_arrow");
    }

    /**
     * Offsets are relative to each parent. Upper's offset of (0, 13, 0) is only its starting pose,
     * because setupAnim recomputes upper's position every frame from the waist pivot. The texture
     * is 128 by 256.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition rig = mesh.getRoot().addOrReplaceChild("rig", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition upper = rig.addOrReplaceChild("upper", CubeListBuilder.create()
                .texOffs(1, 193).addBox(-3.55F, -0.8F, -2.48F, 7.1F, 7.55F, 4.96F)
                .texOffs(64, 0).addBox(-1.95F, -2.0F, -1.85F, 3.9F, 2.35F, 3.7F)
                .texOffs(28, 193).addBox(-3.78F, 4.38F, -2.7F, 7.56F, 0.94F, 5.4F)
                // A vertical band down the chest with three small studs.
                .texOffs(56, 193).addBox(0.72F, 0.1F, -2.58F, 0.7F, 4.35F, 0.2F)
                .texOffs(64, 96).addBox(0.82F, 0.48F, -2.82F, 0.48F, 0.5F, 0.25F)
                .texOffs(64, 96).addBox(0.82F, 1.91F, -2.82F, 0.48F, 0.5F, 0.25F)
                .texOffs(64, 96).addBox(0.82F, 3.34F, -2.82F, 0.48F, 0.5F, 0.25F),
                PartPose.offset(0, 13, 0));
        // Side -1 and 1 mirror each pair, and the names become "mantle_-1" and "mantle_1".
        // setupAnim reads the tunic parts back using these exact suffixes.
        for (int side : new int[]{-1, 1}) {
            upper.addOrReplaceChild("mantle_" + side, CubeListBuilder.create()
                            .texOffs(60, 193).addBox(-1.6F, -0.38F, -2.68F, 3.2F, 0.85F, 5.36F),
                    PartPose.offsetAndRotation(side * 2.6F, -0.34F, 0, 0, 0, side * 0.08F));
            upper.addOrReplaceChild("tunic_" + side, CubeListBuilder.create()
                            .texOffs(80, 193).addBox(-1.61F, 0, -0.18F, 3.22F, 1.52F, 0.36F)
                            .texOffs(90, 193).addBox(-1.61F, 1.29F, -0.22F, 3.22F, 0.23F, 0.44F),
                    PartPose.offsetAndRotation(side * 1.73F, 5.36F, -2.52F, 0, 0, -side * 0.025F));
        }
        // Neck wrap: front, back and side bands, plus a small overlapping fold.
        upper.addOrReplaceChild("neck_wrap", CubeListBuilder.create()
                        .texOffs(100, 193).addBox(-2.28F, -1.36F, -2.62F, 4.56F, 0.96F, 0.86F)
                        .texOffs(113, 193).addBox(-2.28F, -1.36F, 1.74F, 4.56F, 0.96F, 0.58F)
                        .texOffs(1, 208).addBox(-2.28F, -1.36F, -1.84F, 0.4F, 0.96F, 3.66F)
                        .texOffs(12, 208).addBox(1.88F, -1.36F, -1.84F, 0.4F, 0.96F, 3.66F),
                PartPose.ZERO);
        upper.addOrReplaceChild("neck_wrap_overlap", CubeListBuilder.create()
                        .texOffs(23, 208).addBox(-0.9F, -0.65F, -2.79F, 2.1F, 1.04F, 0.42F),
                PartPose.ZERO);
        // The sash knot on the fox's right, with a short and a long trailing end.
        PartDefinition knot = upper.addOrReplaceChild("sash_knot", CubeListBuilder.create()
                        .texOffs(31, 208).addBox(-0.45F, -0.4F, -0.3F, 0.9F, 0.8F, 0.6F),
                PartPose.offset(-1.6F, 4.82F, -2.89F));
        knot.addOrReplaceChild("short_end", CubeListBuilder.create()
                        .texOffs(36, 208).addBox(-0.29F, 0, -0.13F, 0.58F, 1.75F, 0.26F),
                PartPose.offsetAndRotation(0.31F, 0.2F, -0.05F, 0, 0, -0.23F));
        knot.addOrReplaceChild("long_end", CubeListBuilder.create()
                        .texOffs(40, 208).addBox(-0.32F, 0, -0.12F, 0.64F, 2.38F, 0.24F),
                PartPose.offsetAndRotation(-0.25F, 0.22F, -0.08F, 0, 0, 0.16F));
        // The quiver sits on the back, tilted.
        PartDefinition quiver = upper.addOrReplaceChild("quiver", CubeListBuilder.create()
                        .texOffs(44, 208).addBox(-1.32F, 0.22F, -1.1F, 2.64F, 2.55F, 2.2F)
                        .texOffs(56, 208).addBox(-1.19F, 2.65F, -0.98F, 2.38F, 2.03F, 1.96F)
                        .texOffs(67, 208).addBox(-1.04F, 4.56F, -0.85F, 2.08F, 1.64F, 1.7F)
                        .texOffs(77, 208).addBox(-1.43F, 0.18F, -1.21F, 2.86F, 2.53F, 2.42F)
                        .texOffs(90, 208).addBox(-1.1F, 5.96F, -0.91F, 2.2F, 0.28F, 1.82F),
                PartPose.offsetAndRotation(-1.2F, -0.2F, 3.35F, 0, 0, -0.32F));
        quiver.addOrReplaceChild("rim", CubeListBuilder.create()
                        .texOffs(101, 208).addBox(-1.51F, -0.43F, -1.3F, 3.02F, 0.65F, 0.23F)
                        .texOffs(110, 208).addBox(-1.51F, -0.43F, 1.07F, 3.02F, 0.65F, 0.23F)
                        .texOffs(119, 208).addBox(-1.51F, -0.43F, -1.07F, 0.23F, 0.65F, 2.14F)
                        .texOffs(1, 215).addBox(1.28F, -0.43F, -1.07F, 0.23F, 0.65F, 2.14F),
                PartPose.ZERO);
        quiver.addOrReplaceChild("mouth", CubeListBuilder.create()
                        .texOffs(96, 0).addBox(-1.28F, 0.135F, -1.07F, 2.56F, 0.05F, 2.14F),
                PartPose.ZERO);
        upper.addOrReplaceChild("quiver_strap", CubeListBuilder.create()
                        .texOffs(8, 215).addBox(-0.45F, -0.95F, -2.2F, 0.9F, 0.25F, 4.8F),
                PartPose.offset(-2.6F, 0, 0));
        // Three fletched spare arrows stick out of the quiver.
        for (int i = 0; i < 3; i++) {
            // (i - 1) gives -1, 0 and 1, which fans the three arrows sideways in x, z and both
            // rotations, while i % 2 raises only the middle arrow by 0.4.
            PartDefinition spare = quiver.addOrReplaceChild("spare_arrow_" + i, CubeListBuilder.create()
                            .texOffs(32, 64).addBox(-0.105F, -3.48F, -0.105F, 0.21F, 4.28F, 0.21F),
                    PartPose.offsetAndRotation((i - 1) * 0.7F, -(i % 2) * 0.4F, (i - 1) * 0.12F,
                            0, (i - 1) * 0.18F, (i - 1) * 0.035F));
            spare.addOrReplaceChild("fletching", CubeListBuilder.create()
                    .texOffs(64, 0).addBox(-0.43F, -3.5F, -0.065F, 0.86F, 1.12F, 0.13F)
                    .texOffs(64, 0).addBox(-0.61F, -3.19F, -0.055F, 1.22F, 0.76F, 0.11F)
                    .texOffs(64, 0).addBox(-0.29F, -2.46F, -0.07F, 0.58F, 0.42F, 0.14F)
                    .texOffs(64, 0).addBox(-0.065F, -3.36F, -0.46F, 0.13F, 1.08F, 0.92F)
                    .texOffs(64, 0).addBox(-0.055F, -3.04F, -0.6F, 0.11F, 0.72F, 1.2F),
                    PartPose.ZERO);
        }
        quiver.addOrReplaceChild("fastener", CubeListBuilder.create()
                        .texOffs(22, 215).addBox(-0.36F, -0.34F, 1.19F, 0.72F, 0.68F, 0.16F)
                        .texOffs(26, 215).addBox(-0.17F, -0.16F, 1.32F, 0.34F, 0.32F, 0.1F),
                PartPose.offset(0, 1.35F, 0));
        PartDefinition head = upper.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-3.6F, -6.5F, -2.9F, 7.2F, 6.6F, 5.7F)
                        .texOffs(0, 0).addBox(-3, -7, -2.4F, 6, 0.8F, 4.8F)
                        .texOffs(64, 0).addBox(-3.87F, -2.5F, -3.1F, 7.74F, 2.25F, 4.98F)
                        .texOffs(64, 0).addBox(-2.55F, -2.25F, -4.15F, 5.1F, 1.95F, 1.45F)
                        .texOffs(64, 0).addBox(-1.45F, -2, -5.05F, 2.9F, 1.4F, 1.5F)
                        .texOffs(96, 0).addBox(-0.67F, -2.13F, -5.45F, 1.34F, 0.72F, 0.53F)
                        .texOffs(96, 0).addBox(-0.07F, -1.44F, -5.08F, 0.14F, 0.47F, 0.13F),
                PartPose.offset(0, -1, -0.4F));
        for (int side : new int[]{-1, 1}) {
            head.addOrReplaceChild("brow_" + side, CubeListBuilder.create()
                            .texOffs(64, 0).addBox(-0.68F, -0.16F, -0.1F, 1.36F, 0.32F, 0.2F),
                    PartPose.offsetAndRotation(side * 2.2F, -5.2F, -3.03F, 0, 0, side * 0.075F));
            head.addOrReplaceChild("cheek_" + side, CubeListBuilder.create()
                            .texOffs(0, 0).addBox(-0.95F, -0.8F, -1.18F, 1.9F, 1.05F, 2.36F)
                            .texOffs(64, 0).addBox(-1.2F, 0.05F, -1.25F, 2.4F, 0.86F, 2.5F),
                    PartPose.offsetAndRotation(side * 3.66F, -2.08F, -0.05F, 0, 0, -side * 0.15F));
            // Side 1 is named left_ear and sits at +x, matching left_arm at x = +4.15.
            head.addOrReplaceChild(side == 1 ? "left_ear" : "right_ear", CubeListBuilder.create()
                            .texOffs(0, 0).addBox(-2.2F, -2.2F, -0.75F, 4.4F, 2.75F, 1.5F)
                            .texOffs(0, 0).addBox(-1.7F, -4.3F, -0.65F, 3.4F, 2.45F, 1.3F)
                            .texOffs(0, 0).addBox(-1.2F, -6.1F, -0.55F, 2.4F, 2.16F, 1.1F)
                            .texOffs(0, 64).addBox(-0.55F, -7.25F, -0.4F, 1.1F, 1.5F, 0.8F)
                            .texOffs(64, 0).addBox(-1.66F, -2.02F, -0.9F, 3.32F, 2.15F, 0.2F)
                            .texOffs(64, 0).addBox(-1.21F, -4.08F, -0.8F, 2.42F, 2.35F, 0.2F)
                            .texOffs(64, 0).addBox(-0.65F, -5.78F, -0.7F, 1.3F, 1.94F, 0.2F)
                            .texOffs(64, 64).addBox(-0.63F, -1.94F, -0.93F, 1.26F, 2.03F, 0.12F)
                            .texOffs(64, 64).addBox(-0.45F, -3.9F, -0.83F, 0.9F, 2.18F, 0.12F)
                            .texOffs(64, 64).addBox(-0.25F, -5.33F, -0.73F, 0.5F, 1.62F, 0.12F),
                    PartPose.offsetAndRotation(side * 3, -6.2F, 0.3F, -0.06F, side * 0.08F, side * 0.27F));
        }
        CompanionEyes.add(head, 2.2F, -3.95F, -3.03F, 1.76F, 2.08F);
        arm(upper, "left_arm", 4.15F);
        // The right arm is split into an upper arm and a forearm, which the two-bone solve in
        // poseDrawingArm needs.
        drawingArm(upper);
        leg(rig, "left_leg", 2);
        leg(rig, "right_leg", -2);
        hips(rig);
        rig.addOrReplaceChild("tail", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-1.8F, -1.5F, 0, 3.6F, 3, 4)
                        .texOffs(0, 0).addBox(-2.35F, -2, 3.2F, 4.7F, 4, 4.5F)
                        .texOffs(64, 0).addBox(-1.95F, -1.7F, 7.2F, 3.9F, 3.4F, 2.9F)
                        .texOffs(64, 0).addBox(-1.1F, -1.05F, 9.7F, 2.2F, 2.1F, 1.7F),
                PartPose.offsetAndRotation(0, 20, 2.2F, -0.25F, 0.35F, 0));
        // This reads back left_arm, so it must come after the arm call above; the fetched arrow
        // mount below likewise depends on drawingArm having run.
        PartDefinition mount = upper.getChild("left_arm").addOrReplaceChild("bow_mount",
                CubeListBuilder.create(), PartPose.offset(1.05F, 5.55F, -0.25F));
        PartDefinition bow = mount.addOrReplaceChild("bow", CubeListBuilder.create()
                        .texOffs(32, 64).addBox(-0.38F, -1.38F, -0.34F, 0.76F, 2.76F, 0.68F)
                        .texOffs(29, 215).addBox(-0.46F, -1.17F, -0.42F, 0.92F, 2.34F, 0.84F)
                        .texOffs(35, 215).addBox(-0.43F, -1.4F, -0.39F, 0.86F, 0.27F, 0.78F)
                        .texOffs(41, 215).addBox(-0.43F, 1.13F, -0.39F, 0.86F, 0.27F, 0.78F),
                PartPose.ZERO);
        // The segments chain end to end: each far point (y, z) is the next one's near point, from
        // (1.15, 0) to the tip at (7.15, 2.32), which is where the string halves are anchored.
        // Side -1 builds the upper limb and side 1 the lower.
        for (int side : new int[]{-1, 1}) {
            bowSegment(bow, "limb_" + side, side, 1.15F, 0, 3.35F, 0.24F, 0.76F, 0.66F, 32, 64);
            bowSegment(bow, "outer_limb_" + side, side, 3.35F, 0.24F, 5.35F, 1.0F, 0.63F, 0.57F, 32, 64);
            bowSegment(bow, "recurve_" + side, side, 5.35F, 1.0F, 6.43F, 1.92F, 0.46F, 0.45F, 32, 64);
            bowSegment(bow, "tip_" + side, side, 6.43F, 1.92F, 7.15F, 2.32F, 0.32F, 0.33F, 32, 64);
            bowSegment(bow, "reinforcement_" + side, side, 3.16F, 0.219F, 3.91F, 0.453F, 0.84F, 0.74F, 0, 64);
            bowSegment(bow, "tip_binding_" + side, side, 6.92F, 2.192F, 7.15F, 2.32F, 0.42F, 0.43F, 64, 32);
        }
        // The top half runs from the upper tip at y -7.15 down 7.2 units, and the bottom half
        // mirrors it upward from y 7.15. setupAnim tilts both halves toward the nock and stretches
        // them.
        bow.addOrReplaceChild("top_string", CubeListBuilder.create()
                        .texOffs(47, 215).addBox(-0.08F, 0, -0.08F, 0.16F, 7.2F, 0.16F),
                PartPose.offset(0, -7.15F, 2.32F));
        bow.addOrReplaceChild("bottom_string", CubeListBuilder.create()
                        .texOffs(50, 215).addBox(-0.08F, -7.2F, -0.08F, 0.16F, 7.2F, 0.16F),
                PartPose.offset(0, 7.15F, 2.32F));
        // With offset 0 the shaft ends at z = 2.3, next to the string at z = 2.32. The fetched
        // copy uses -2.3 so that its end sits at its mount's origin.
        bow.addOrReplaceChild("arrow", arrowShape(0), PartPose.ZERO);
        // The fetched arrow is mounted on the forearm.
        PartDefinition fetched = upper.getChild("right_arm").getChild("forearm").addOrReplaceChild("fetched_arrow_mount",
                CubeListBuilder.create(), PartPose.offset(0, 2.6F, -0.65F));
        fetched.addOrReplaceChild("fetched_arrow", arrowShape(-2.3F), PartPose.ZERO);
        return LayerDefinition.create(mesh, 128, 256);
    }

    /**
     * Builds a shaft along Z: the head boxes sit at the negative (front) end, and the two crossed
     * fletching boxes sit near the rear end. Every box is shifted along Z by offset.
     */
    private static CubeListBuilder arrowShape(float offset) {
        return CubeListBuilder.create().texOffs(32, 64).addBox(-0.14F, -0.14F, -12 + offset, 0.28F, 0.28F, 14.3F)
                .texOffs(96, 96).addBox(-0.44F, -0.25F, -12.68F + offset, 0.88F, 0.5F, 0.82F)
                .texOffs(96, 96).addBox(-0.24F, -0.18F, -13.05F + offset, 0.48F, 0.36F, 0.4F)
                .texOffs(96, 96).addBox(-0.1F, -0.1F, -13.27F + offset, 0.2F, 0.2F, 0.27F)
                .texOffs(64, 0).addBox(-0.5F, -0.065F, 0.95F + offset, 1, 0.13F, 1.18F)
                .texOffs(64, 0).addBox(-0.065F, -0.43F, 0.99F + offset, 0.13F, 0.86F, 1.1F);
    }

    /**
     * Adds one straight box spanning two (y, z) profile points. For example, near (1.15, 0) and
     * far (3.35, 0.24) give rise 2.2, sweep 0.24, length ≈ 2.213 and xRot = atan2(0.24, 2.2) ≈
     * 0.109.
     */
    private static void bowSegment(PartDefinition bow, String name, int side, float nearY, float nearZ, float farY,
                                   float farZ, float width, float depth, int u, int v) {
        float rise = farY - nearY;
        float sweep = farZ - nearZ;
        float length = (float) Math.sqrt(rise * rise + sweep * sweep);
        // The box extends 0.035 past each end to overlap its neighbours. For side -1 it grows
        // along -y from a pivot at -nearY with the rotation negated, mirroring the lower limb
        // upward.
        bow.addOrReplaceChild(name, CubeListBuilder.create().texOffs(u, v).addBox(
                        -width * 0.5F, side < 0 ? -length - 0.035F : -0.035F, -depth * 0.5F,
                        width, length + 0.07F, depth),
                PartPose.offsetAndRotation(0, side * nearY, nearZ,
                        side * (float) Math.atan2(sweep, rise), 0, 0));
    }

    /**
     * Single-piece arm pivoting at the shoulder top, y = 0.8 in upper's space.
     */
    private static void arm(PartDefinition upper, String name, float x) {
        upper.addOrReplaceChild(name, CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-1.25F, -0.65F, -1.3F, 2.5F, 5.8F, 2.6F)
                        .texOffs(53, 215).addBox(-1.45F, -0.8F, -1.5F, 2.9F, 3.05F, 3)
                        .texOffs(67, 215).addBox(-1.55F, 1.9F, -1.6F, 3.1F, 0.67F, 3.2F)
                        .texOffs(82, 215).addBox(-1.4F, 3.32F, -1.45F, 2.8F, 1.5F, 2.9F)
                        .texOffs(0, 0).addBox(-1.4F, 4.75F, -1.5F, 2.8F, 1.5F, 3),
                PartPose.offset(x, 0.8F, 0));
    }

    // Two-part right arm so the forearm can bend while drawing the string.
    private static void drawingArm(PartDefinition upper) {
        // The upper arm and the forearm offset are both 3 units long, which matches the bone
        // length of 3 (9 = 3²) used by poseDrawingArm.
        PartDefinition arm = upper.addOrReplaceChild("right_arm", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-1.25F, -0.65F, -1.3F, 2.5F, 3.9F, 2.6F)
                        .texOffs(96, 215).addBox(-1.45F, -0.8F, -1.5F, 2.9F, 3.05F, 3)
                        .texOffs(110, 215).addBox(-1.55F, 1.9F, -1.6F, 3.1F, 0.67F, 3.2F),
                PartPose.offset(-4.15F, 0.8F, 0));
        arm.addOrReplaceChild("forearm", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-1.23F, -0.3F, -1.28F, 2.46F, 2.45F, 2.56F)
                        .texOffs(0, 64).addBox(-1.4F, 0.32F, -1.45F, 2.8F, 1.5F, 2.9F)
                        .texOffs(0, 0).addBox(-1.4F, 1.75F, -1.5F, 2.8F, 1.5F, 3),
                PartPose.offset(0, 3, 0));
    }

    /**
     * The pivot is at y = 20 and the paw's bottom is at 2.8 + 1.2 = 4 below it, putting the sole
     * at y = 24, the floor level groundTail tests against.
     */
    private static void leg(PartDefinition rig, String name, float x) {
        rig.addOrReplaceChild(name, CubeListBuilder.create()
                        .texOffs(1, 225).addBox(-1.8F, -0.6F, -1.8F, 3.6F, 2.8F, 3.6F)
                        .texOffs(18, 225).addBox(-1.83F, 1.82F, -1.84F, 3.66F, 0.38F, 3.68F)
                        .texOffs(0, 0).addBox(-1.45F, 1.6F, -1.55F, 2.9F, 1.8F, 3.1F)
                        // Paw with two toe lines.
                        .texOffs(0, 0).addBox(-1.8F, 2.8F, -3.25F, 3.6F, 1.2F, 4.8F)
                        .texOffs(35, 225).addBox(-0.65F, 3, -3.32F, 0.12F, 0.8F, 0.15F)
                        .texOffs(38, 225).addBox(0.6F, 3, -3.32F, 0.12F, 0.8F, 0.15F),
                PartPose.offset(x, 20, 0));
    }

    // A hips block at the leg sockets.
    private static void hips(PartDefinition rig) {
        rig.addOrReplaceChild("hips", CubeListBuilder.create()
                        .texOffs(41, 225).addBox(-3.4F, -2.6F, -1.9F, 6.8F, 2.95F, 3.8F),
                PartPose.offset(0, 20, 0));
    }

    @Override
    public void setupAnim(DeviationRenderState state) {
        // The += and -= adjustments below start from the layer's default pose, which this call
        // restores each frame.
        super.setupAnim(state);

        float headRest = CompanionRestMotion.attention(state);
        float time = state.ageInTicks + state.animationOffset;
        float rest = CompanionRestMotion.body(state);
        // Aim eases in and out; resting cancels it.
        float aim = CompanionMotion.settle(state.bowAim) * (1.0F - rest);
        // Work actions 16 and 18 override the aim pose.
        if ((state.workVisualAction == 16 || state.workVisualAction == 18) && state.workVisualPhase >= 0.0F) aim = 0.0F;
        // Caps the gait strength and damps it while aiming. For example, with walkAnimationSpeed
        // 1, rest 0 and aim 1, speed is 0.8 × 0.25 = 0.2 before the carry-load reduction.
        float speed = Math.min(state.walkAnimationSpeed, 0.8F) * (1.0F - rest) * (1.0F - aim * 0.75F);
        float gait = state.walkAnimationPos;
        speed *= 1.0F - state.carryLoad * 0.14F;
        float step = CompanionMotion.stride(gait, 0.4F);
        float breathe = CompanionMotion.breath(time, 92);
        float strafe = state.rangerStrafe * (1.0F - rest);
        float sideStep = Math.abs(strafe);
        // Head yaw from the look direction fades as aim rises, because at full aim the rig and
        // upper body carry the turn instead.
        head.yRot = state.yRot * Mth.DEG_TO_RAD * 0.7F * (1.0F - aim);
        head.xRot = state.xRot * Mth.DEG_TO_RAD * 0.6F;
        // Breathing bob shows only when standing still, stride bob scales with speed, and resting
        // lowers the rig by 1.1.
        rig.y = breathe * 0.080F * (1.0F - speed) - CompanionMotion.strideBob(gait) * speed * 0.20F + rest * 1.1F;
        rig.zRot = Mth.sin(gait) * speed * 0.025F * (1.0F - aim);
        rig.yRot = aim * 0.95F;
        upper.yRot = -step * speed * 0.055F * (1.0F - aim) + aim * 0.62F;
        // At full aim the total body yaw is 0.95 + 0.62 = 1.57, the value later passed to
        // poseBowShoulder as a constant.
        float bodyYaw = rig.yRot + upper.yRot;

        // Pitch the torso toward the aim; the head is counter-rotated further down.
        float pitch = Mth.clamp(state.xRot * Mth.DEG_TO_RAD, -0.65F, 0.45F);
        // A small forward lean that peaks mid-transition: aim 0.5 gives 0.5 × 0.5 × 0.12 = 0.03,
        // and it is 0 at aim 0 and 1.
        float ready = aim * (1.0F - aim) * 0.12F;
        // A bump over the first 0.7 of release, peaking at 0.022 × aim when release is 0.35.
        float recover = state.bowRelease >= 0 ? Mth.sin(Mth.clamp(state.bowRelease / 0.7F, 0, 1) * Mth.PI)
                * aim * 0.022F : 0;
        float torsoPitch = pitch * aim - ready - recover;
        // Composes pitch then yaw. Pre-multiplying by the inverse rig yaw expresses the result in
        // the rig's frame, since upper is the rig's child. The ZYX Euler decomposition matches the
        // order ModelPart applies its rotations.
        torsoRotation.rotationX(torsoPitch).rotateY(bodyYaw);
        localTorsoRotation.rotationY(-rig.yRot).mul(torsoRotation).getEulerAnglesZYX(torsoAngles);
        upper.xRot = torsoAngles.x;
        upper.yRot = torsoAngles.y;
        upper.zRot = torsoAngles.z;
        // Keep the waist point fixed while the torso rotates.
        localTorsoRotation.transform(waistOffset.set(0, 7, 0));
        upper.x = -waistOffset.x;
        upper.y = 20 - waistOffset.y;
        upper.z = -waistOffset.z;
        // Head is a child of upper, so removing the body yaw keeps the head facing the look
        // direction instead of turning with the torso.
        head.yRot -= bodyYaw;
        head.zRot -= aim * 0.035F;

        // The legs swing half a cycle apart, and sideways strafing cuts the forward swing by up to
        // 80%.
        leftLeg.xRot = step * speed * 0.72F * (1.0F - sideStep * 0.8F);
        rightLeg.xRot = CompanionMotion.stride(gait + Mth.PI, 0.4F) * speed * 0.72F
                * (1.0F - sideStep * 0.8F);
        leftLeg.zRot = step * speed * 0.12F * strafe;
        rightLeg.zRot = -leftLeg.zRot;
        // Lifts each leg by its splay so a tilted foot does not sink into the floor.
        leftLeg.y -= Math.abs(Mth.sin(leftLeg.zRot)) * 1.8F;
        rightLeg.y -= Math.abs(Mth.sin(rightLeg.zRot)) * 1.8F;
        leftLeg.y -= CompanionMotion.walkLift(gait, 0.4F) * speed * 0.70F;
        rightLeg.y -= CompanionMotion.walkLift(gait + Mth.PI, 0.4F) * speed * 0.70F;
        // These sole lifts are kept because the resting block adds them back and applies the lift
        // for the resting leg angle instead.
        float leftWalkLift = CompanionMotion.soleLift(leftLeg.xRot, 4, 3.47F, 1.8F);
        float rightWalkLift = CompanionMotion.soleLift(rightLeg.xRot, 4, 3.47F, 1.8F);
        leftLeg.y -= leftWalkLift;
        rightLeg.y -= rightWalkLift;

        rightArm.xRot = -Mth.cos(gait - 0.3F) * speed * 0.60F - breathe * 0.018F;
        // 1 when neither the campfire nor aim is active. bowAim / 0.15 makes aim saturate this by
        // bowAim 0.15. At lowCarry 1, leftArm.xRot sits near -0.95 + 0.87 = -0.08.
        float lowCarry = 1.0F - CompanionMotion.settle(Math.max(state.campfireAmount, state.bowAim / 0.15F));
        leftArm.xRot = -0.95F + 0.87F * lowCarry + Mth.cos(gait - 0.4F) * speed * 0.12F;
        leftArm.zRot = -0.14F;
        rightArm.zRot = 0.10F + breathe * 0.015F;

        tail.yRot += Mth.sin(time * 0.055F) * 0.12F * (1.0F - rest) * (1.0F - aim)
                + Mth.sin(gait - 0.6F) * speed * 0.18F + rest * 0.24F;
        tail.xRot += speed * 0.10F - aim * 0.08F + rest * 0.10F;
        leftEar.zRot += (Mth.sin(time * 0.065F) * 0.020F
                + CompanionMotion.earFlick(time, 173) * 0.080F) * (1.0F - rest) * (1.0F - aim) - aim * 0.035F;
        rightEar.zRot -= Mth.sin(time * 0.065F + 0.7F) * 0.020F + aim * 0.035F;
        eyes.yScale = Mth.lerp(headRest, CompanionMotion.blink(time, 181), 0.12F);
        // The quiver is looked up by name every frame because it has no field.
        ModelPart quiver = upper.getChild("quiver");
        quiver.xRot += Mth.sin(gait - 0.45F) * speed * 0.025F;
        for (int i = 0; i < 3; i++) {
            quiver.getChild("spare_arrow_" + i).zRot += Mth.sin(gait - 0.4F - i * 0.3F) * speed * 0.025F;
        }
        for (int side : new int[]{-1, 1}) {
            upper.getChild("tunic_" + side).xRot += Mth.sin(gait - side * 0.3F) * speed * 0.045F;
        }

        // Bow draw and release.
        float draw = FernBowMotion.pull(state.bowDraw);
        float release = state.bowRelease;
        float follow = release >= 0 ? FernBowMotion.follow(release) * aim : 0;
        // After release or before any draw, the nock target uses full draw (1); otherwise it uses
        // draw progress.
        float drawPose = (release >= 0 || state.bowDraw <= 0 ? 1 : draw) * (1.0F - rest);
        float stringPose = FernBowMotion.string(release, state.bowDraw) * (1.0F - rest);
        // A recoil bump over the first 0.45 of release, peaking at 0.65 × aim.
        float recoil = release >= 0 ? Mth.sin(Mth.clamp(release / 0.45F, 0, 1) * Mth.PI) * aim * 0.65F : 0;
        // Bring both shoulders forward while aiming.
        float shoulderReady = aim <= 0 ? 0 : CompanionMotion.settle(Math.min(1, state.bowAim * 8));
        shoulderReady *= 1.0F - rest;
        leftArm.z -= AIM_SHOULDER_FRONT * shoulderReady;
        rightArm.z -= AIM_SHOULDER_FRONT * shoulderReady;
        // Move the bow grip into place as the aim rises.
        float gripReady = smooth(Math.min(1, aim * 2));
        // The carried grip x blends from 0 to the layer's 1.05 as the carry rises or rest sets in,
        // then moves toward -1.35 as gripReady reaches 1 at aim 0.5.
        bowMount.x = Mth.lerp(gripReady, Mth.lerp(Math.max(rest, 1.0F - lowCarry), 0.0F, 1.05F), -1.35F);
        bowMount.z = Mth.lerp(gripReady, bowMount.z, 0.0F);
        bowMount.y = Mth.lerp(gripReady, bowMount.y, 6.15F);
        // Uses fixed full-aim values, a yaw of 1.57 and a pitch of 0, so the bow shoulder pose
        // does not follow live pitch.
        poseBowShoulder(aim, 1.57F, 0.0F);
        float armLift = smooth(Math.min(1, aim * 3));
        // Near full aim the drawing hand moves from its ready point onto the string.
        float cross = CompanionMotion.settle((aim - 0.9F) / 0.1F);
        rightArm.xRot = Mth.lerp(armLift, rightArm.xRot, -1.45F);
        rightArm.yRot = 0.45F * armLift * (1.0F - cross);
        rightArm.zRot = Mth.lerp(smooth(Math.min(1, state.bowAim * 8)) * (1.0F - rest), rightArm.zRot, 0.36F)
                * (1.0F - cross);
        // Stagger the feet into a shooting stance; while walking, keep them turned toward the travel direction.
        leftLeg.z -= aim * 0.30F;
        rightLeg.z += aim * 0.38F;
        leftLeg.yRot += aim * 0.08F;
        rightLeg.yRot -= aim * 0.08F;
        float travel = CompanionMotion.settle(Math.min(1, state.walkAnimationSpeed * 4));
        leftLeg.yRot -= rig.yRot * travel;
        rightLeg.yRot -= rig.yRot * travel;
        leftLeg.yRot += strafe * travel * 0.18F;
        rightLeg.yRot += strafe * travel * 0.18F;
        // Head pitch blends toward the clamped look pitch, then subtracts torsoPitch, which the
        // head inherits from upper.
        head.xRot = Mth.lerp(aim, head.xRot, pitch) - torsoPitch;

        // Resting pose: slow breathing, lowered head and ears, paws forward.
        float sleepBreath = CompanionMotion.sleepBreath(time);
        head.xRot = Mth.lerp(headRest, head.xRot, 0.30F + sleepBreath * 0.022F
                + Mth.sin(time * 0.03927F) * 0.012F);
        head.zRot = headRest * (0.075F + sleepBreath * 0.006F);
        leftLeg.xRot = Mth.lerp(rest, leftLeg.xRot, -0.72F);
        rightLeg.xRot = Mth.lerp(rest, rightLeg.xRot, -0.72F);
        // Everything in this block scales with rest and is skipped when rest is 0.
        if (rest > 0) {
            rig.y += rest * (sleepBreath * 0.09F - breathe * 0.08F * (1.0F - speed));
            upper.xRot += rest * (0.035F + sleepBreath * 0.005F);
            upper.yScale = 1.0F + rest * sleepBreath * 0.007F;
            head.yRot = Mth.lerp(headRest, head.yRot, 0.0F);
            head.y += rest * sleepBreath * 0.04F;
            eyes.yScale = Mth.lerp(headRest, CompanionMotion.blink(time, 181), 0.07F);
            leftEar.xRot = Mth.lerp(headRest, leftEar.xRot, 0.14F + sleepBreath * 0.008F);
            rightEar.xRot = Mth.lerp(headRest, rightEar.xRot, 0.14F + sleepBreath * 0.008F);
            leftEar.zRot = Mth.lerp(headRest, leftEar.zRot, 0.46F + sleepBreath * 0.012F);
            rightEar.zRot = Mth.lerp(headRest, rightEar.zRot, -0.46F - sleepBreath * 0.012F);
            // Reaches 3.3 units by rest 0.5, because rest × 2 saturates there.
            float pawsForward = 3.3F * CompanionMotion.ease(Math.min(1, rest * 2));
            leftLeg.z -= pawsForward;
            rightLeg.z -= pawsForward;
            leftLeg.yRot = rest * 0.045F;
            rightLeg.yRot = -rest * 0.045F;
            float restDrop = rest * 1.1F;
            // Any rig rise beyond the rest drop is also subtracted from the legs and tail so they
            // stay planted.
            float downwardBob = Math.max(0, rig.y - restDrop);
            leftLeg.y -= restDrop + downwardBob
                    + CompanionMotion.soleLift(leftLeg.xRot, 4, 3.47F, 1.8F) - leftWalkLift;
            rightLeg.y -= restDrop + downwardBob
                    + CompanionMotion.soleLift(rightLeg.xRot, 4, 3.47F, 1.8F) - rightWalkLift;
            leftArm.xRot = Mth.lerp(rest, leftArm.xRot, -1.0F + sleepBreath * 0.008F);
            rightArm.xRot = Mth.lerp(rest, rightArm.xRot, -0.62F + sleepBreath * 0.008F);
            leftArm.yRot = Mth.lerp(rest, leftArm.yRot, 0.06F);
            rightArm.yRot = Mth.lerp(rest, rightArm.yRot, -0.08F);
            leftArm.zRot = Mth.lerp(rest, leftArm.zRot, -0.08F);
            rightArm.zRot = Mth.lerp(rest, rightArm.zRot, 0.07F);
            leftArm.z -= rest * 1.85F;
            rightArm.z -= rest * 1.75F;
            tail.y += rest * 0.80F - downwardBob;
            tail.yRot = Mth.lerp(rest, tail.yRot, 0.95F + sleepBreath * 0.012F);
            tail.xRot = Mth.lerp(rest, tail.xRot, 0.08F + sleepBreath * 0.006F);
        }
        // Runs after the resting pose so its own fade by rangerRest blends from the posed values.
        scanForDanger(state);
        // The bow follows the raised arm once aim passes 0.35.
        float bowRaise = CompanionMotion.settle((aim - 0.35F) / 0.65F);
        // Cancels the left arm's pitch so the bow does not tip with it.
        bowMount.xRot = -leftArm.xRot * bowRaise;
        // Bow cant with a slight idle sway and recoil; blend from the carried pose to the aimed pose.
        float cant = 0.35F + (1.0F - aim) * (1.0F - rest)
                * Mth.sin(time * 0.065F) * 0.012F - recoil * 0.025F;
        // The inverse of rig times upper rotation maps from root space into upper's frame. This
        // overwrites localTorsoRotation, so the rig-relative torso rotation is no longer available
        // after this line.
        intoTorsoRotation.rotationZYX(rig.zRot, rig.yRot, rig.xRot)
                .mul(localTorsoRotation.rotationZYX(upper.zRot, upper.yRot, upper.xRot)).invert();
        // Undoes the arm's yaw and roll and the torso rotation, then applies the look pitch and
        // cant, so the bow aims along the look direction whatever the body is doing.
        targetBowRotation.rotationY(-leftArm.yRot).rotateZ(-leftArm.zRot).mul(intoTorsoRotation)
                .rotateX(pitch).rotateZ(cant);
        // Slerps from the carried orientation to the aimed one by bowRaise, then decomposes to
        // ModelPart's ZYX Euler angles.
        bowRotation.rotationZ(0.35F + 0.85F * lowCarry * (1.0F - rest)).rotateX(1.4F)
                .slerp(targetBowRotation, bowRaise).getEulerAnglesZYX(bowAngles);
        bow.xRot = bowAngles.x;
        bow.yRot = bowAngles.y;
        bow.zRot = bowAngles.z;

        float pull = release >= 0 ? stringPose * FernBowMotion.stringPull(pitch)
                : state.bowDraw > 0 ? FernBowMotion.nockPull(draw, pitch) * (1.0F - rest) : 0;
        pull *= bowRaise;
        // Each string half runs from a tip 7.15 units from centre to the nock pulled back by pull,
        // so it tilts by atan2(pull, 7.15). It stretches to the hypotenuse over its 7.2-unit box,
        // and 51.1225 is 7.15². For example, pull 2 gives length ≈ 7.42 and scale ≈ 1.03.
        float angle = (float) Math.atan2(pull, 7.15);
        topString.xRot = angle;
        bottomString.xRot = -angle;
        topString.yScale = bottomString.yScale = (float) Math.sqrt(51.1225 + pull * pull) / 7.2F;
        // The nocked arrow shows only while drawing, before release and above aim 0.25, and it
        // moves back with the string.
        arrow.visible = state.bowDraw > 0 && release < 0 && aim > 0.25F;
        arrow.z = pull;

        // Solve the drawing arm so the hand reaches the nock point on the string.
        if (armLift > 0) {
            // Chains left arm, bow mount and bow transforms to bring the nock point into upper's
            // frame, the frame rightArm's pivot is in.
            drawTransform.identity().translate(leftArm.x, leftArm.y, leftArm.z)
                    .rotateZYX(leftArm.zRot, leftArm.yRot, leftArm.xRot)
                    .translate(bowMount.x, bowMount.y, bowMount.z)
                    .rotateZYX(bowMount.zRot, bowMount.yRot, bowMount.xRot)
                    .translate(bow.x, bow.y, bow.z).rotateZYX(bow.zRot, bow.yRot, bow.xRot)
                    .transformPosition(drawTarget.set(0, 0, 2.32F
                            + FernBowMotion.nockPull(drawPose, pitch)));
            poseDrawingArm(cross, armLift);
        }
        // After release the hand follows FernBowMotion.follow. Before any draw it opens by bowAim
        // × 6, which is full at 1/6, and during a draw it is 0.
        float opening = release >= 0 ? follow : state.bowDraw <= 0 ? smooth(state.bowAim * 6)
                * (1.0F - rest) : 0;
        if (opening > 0) {
            float lower = FernBowMotion.lower(release);
            rightArm.xRot = Mth.lerp(opening, rightArm.xRot, Mth.lerp(lower, -1.25F + pitch * 0.25F, -0.10F));
            rightArm.yRot = Mth.lerp(opening, rightArm.yRot, 1.48F);
            rightArm.zRot = Mth.lerp(opening, rightArm.zRot, Mth.lerp(lower, 0.08F, 0.40F));
            // Straightens the forearm bend left by the drawing solve in proportion to opening.
            rightForearm.xRot *= 1.0F - opening;
            rightForearm.yRot *= 1.0F - opening;
            rightForearm.zRot *= 1.0F - opening;
        }
        // Arrow visibility is reset every frame before the actions below can hide arrows.
        fetchedArrow.visible = false;
        upper.getChild("quiver").getChild("spare_arrow_0").visible = true;
        // Work action 16: lift the right arm, swing it down and lower it again.
        if (state.workVisualAction == 16 && state.workVisualPhase >= 0
                && rest < 0.05F && state.campfireAmount <= 0.02F) {
            float p = state.workVisualPhase;
            float lift = CompanionMotion.settle(p / 0.42F);
            float releaseNet = CompanionMotion.settle((p - 0.42F) / 0.16F);
            float lower = CompanionMotion.settle((p - 0.62F) / 0.38F);
            rightArm.xRot = Mth.lerp(lift, -0.25F, -2.25F);
            rightArm.xRot = Mth.lerp(releaseNet, rightArm.xRot, -0.85F);
            rightArm.xRot *= 1.0F - lower;
            rightArm.yRot = -0.15F * (1.0F - lower);
            rightArm.zRot = 0.25F * (1.0F - lower);
            // Restores the layer's shoulder position, dropping the aim and rest offsets applied
            // earlier.
            rightArm.x = -4.15F;
            rightArm.y = 0.8F;
            rightArm.z = 0;
            fetchedArrow.visible = false;
            arrow.visible = false;
        }
        // When the jar throw takes over and returns true, the waist pivot is recomputed from
        // upper's own rotation so the waist stays at y 20.
        if (FernJarThrowMotion.apply(state, upper, head, rightArm, rightForearm, leftArm, tail)) {
            localTorsoRotation.rotationZYX(upper.zRot, upper.yRot, upper.xRot).transform(waistOffset.set(0, 7, 0));
            upper.x = -waistOffset.x;
            upper.y = 20 - waistOffset.y;
            upper.z = -waistOffset.z;
            fetchedArrow.visible = false;
            arrow.visible = false;
        }
        CompanionLifeMotion.apply(state, gait, 0.4F, 0.9F, rig, upper, head, false,
                null, null, leftLeg, rightLeg, tail);
        CampfirePresentation.pose(state, head, eyes, rightArm);
        CompanionExpressionPresentation.apply(state, CompanionKind.RANGER,
                head, eyes, leftEar, rightEar, tail);
        // Runs after every other tail and rig change so it tests the final pose.
        groundTail();
        CompanionEyes.finish(eyes);
        // The bow is hidden at the campfire, while resting, or when rangerRest is above 0.02.
        bowMount.visible = state.campfireAmount <= 0.02F && !state.resting && state.rangerRest <= 0.02F;
    }

    // Raises the bow arm so its grip lands on a point in front of the drawing shoulder,
    // at the bow mount's distance from the bow shoulder.
    private void poseBowShoulder(float aim, float bodyYaw, float pitch) {
        if (aim <= 0) return;
        // radius is the bow mount's fixed distance from the bow shoulder. With the mount at
        // (-1.35, 6.15, 0), it is ≈ 6.30.
        float radius = (float) Math.sqrt(bowMount.x * bowMount.x + bowMount.y * bowMount.y + bowMount.z * bowMount.z);
        // With yaw 1.57 and pitch 0, this is ≈ (1, 0, 0.0008).
        shotDirection.set(Mth.sin(bodyYaw) * Mth.cos(pitch), Mth.sin(pitch),
                -Mth.cos(bodyYaw) * Mth.cos(pitch));
        float nockDistance = 2.32F + FernBowMotion.nockPull(1, pitch);
        // gripCenter is the fully drawn nock position, projected from the drawing shoulder along
        // the shot, then expressed relative to the bow shoulder and normalised, keeping its length
        // in distance.
        gripCenter.set(shotDirection).mul(nockDistance)
                .add(rightArm.x - leftArm.x, rightArm.y - leftArm.y, rightArm.z - leftArm.z);
        float distance = gripCenter.length();
        gripCenter.div(Math.max(distance, 0.0001F));
        // The shot direction nudged down and back, made perpendicular to gripCenter by removing
        // its component along it. This picks which side the grip bends toward.
        gripOutward.set(shotDirection).add(0, -0.06F, -0.5F);
        gripOutward.fma(-gripOutward.dot(gripCenter), gripCenter).normalize();
        float reach = 4.5F;
        // Intersects a sphere of radius `radius` around the bow shoulder with one of radius 4.5
        // around the nock point. along is the distance along the centre line, and height is the
        // circle's radius. When the spheres do not meet, height is clamped to 0.
        float along = (radius * radius - reach * reach + distance * distance) / (2 * Math.max(distance, 0.0001F));
        float height = (float) Math.sqrt(Math.max(0, radius * radius - along * along));
        drawTarget.set(gripCenter).mul(along).fma(height, gripOutward);

        // The horizontal reach left after removing the mount's sideways x offset, so that the
        // arm's pitch and yaw account for the mount not lying on the arm's axis.
        float horizontal = (float) Math.sqrt(Math.max(0,
                drawTarget.x * drawTarget.x + drawTarget.z * drawTarget.z - bowMount.x * bowMount.x));
        float raise = smooth(Math.min(1, aim * 2));
        // Points the arm so the mount lands on drawTarget, subtracting the mount's own angle in
        // the arm's y-z plane.
        leftArm.xRot = Mth.lerp(raise, leftArm.xRot,
                (float) Math.atan2(-horizontal, drawTarget.y) - (float) Math.atan2(bowMount.z, bowMount.y));
        float yaw = (float) Math.atan2(drawTarget.x, drawTarget.z)
                - (float) Math.atan2(bowMount.x, -horizontal);
        // atan2(sin, cos) wraps yaw into (-π, π] before it is scaled by raise.
        leftArm.yRot = raise * (float) Math.atan2(Mth.sin(yaw), Mth.cos(yaw));
        leftArm.zRot *= 1.0F - raise;
    }

    private void poseDrawingArm(float blend, float lift) {
        // readyTarget is a point 6.0 to 5.2 units down the current arm, in upper's frame. The hand
        // moves from it to the nock as blend goes from 0 to 1.
        drawTransform.identity().translate(rightArm.x, rightArm.y, rightArm.z)
                .rotateZYX(rightArm.zRot, rightArm.yRot, rightArm.xRot)
                .transformPosition(readyTarget.set(0, Mth.lerp(lift, 6.0F, 5.2F), 0));
        drawTarget.lerp(readyTarget, 1.0F - blend);
        // Bows the hand's path sideways and forward, peaking at blend 0.5 with a 1.2 and 0.8
        // offset, so the hand travels in an arc between the two points.
        float arc = Mth.sin(blend * Mth.PI);
        drawTarget.x -= arc * 1.2F;
        drawTarget.z -= arc * 0.8F;
        handDirection.set(drawTarget).sub(rightArm.x, rightArm.y, rightArm.z);
        float distance = handDirection.length();
        handDirection.div(Math.max(distance, 0.0001F));
        // Bends the elbow toward -x, made perpendicular to the hand direction.
        elbowDirection.set(-1, 0, 0);
        elbowDirection.fma(-elbowDirection.dot(handDirection), handDirection).normalize();
        // A two-bone solve with both bones 3 long. Clamping half below 3 keeps the square root
        // real, and a target beyond 6 leaves the arm straight toward it. The elbow vector has
        // length sqrt(height² + half²) = 3, which is where the forearm pivot sits.
        float half = Mth.clamp(distance * 0.5F, 0, 2.9999F);
        float height = (float) Math.sqrt(Math.max(0, 9 - half * half));
        elbowDirection.mul(height).fma(half, handDirection);
        float horizontal = (float) Math.sqrt(elbowDirection.x * elbowDirection.x
                + elbowDirection.z * elbowDirection.z);
        // A part's local +y runs along the limb, so these angles turn +y toward the elbow.
        float x = (float) Math.atan2(-horizontal, elbowDirection.y);
        float y = (float) Math.atan2(-elbowDirection.x, -elbowDirection.z);
        rightArm.xRot = x;
        rightArm.yRot = y;
        rightArm.zRot = 0;

        forearmDirection.set(drawTarget).sub(rightArm.x, rightArm.y, rightArm.z).sub(elbowDirection);
        // Moves the forearm's direction into the upper arm's frame by inverting its ZYX rotation,
        // then aims the forearm the same way.
        drawTransform.identity().rotateZYX(0, y, x).invert().transformDirection(forearmDirection);
        horizontal = (float) Math.sqrt(forearmDirection.x * forearmDirection.x
                + forearmDirection.z * forearmDirection.z);
        rightForearm.xRot = (float) Math.atan2(-horizontal, forearmDirection.y);
        rightForearm.yRot = (float) Math.atan2(-forearmDirection.x, -forearmDirection.z);
    }

    // A brief look-around during personality time, faded out while resting, working or aiming.
    private void scanForDanger(DeviationRenderState state) {
        // Active only for personality times strictly between 0 and 72, and only with a positive
        // amount.
        if (state.personalityTime <= 0 || state.personalityTime >= 72 || state.personalityAmount <= 0) return;
        float time = state.personalityTime;
        // Fades in over the first 14 ticks and out from 52 to 72, and is suppressed by rangerRest,
        // work and bow aim.
        float amount = CompanionMotion.settle(time / 14.0F)
                * (1.0F - CompanionMotion.settle((time - 52.0F) / 20.0F))
                * CompanionMotion.settle(state.personalityAmount)
                * (1.0F - CompanionMotion.settle(state.rangerRest))
                * (1.0F - CompanionMotion.settle(state.workAmount))
                * (1.0F - CompanionMotion.settle(state.bowAim));
        // One full sine between times 14 and 52. For example, time 23.5 gives 9.5 / 38 = 0.25, so
        // scan is 1 and the head turns 0.55.
        float scan = Mth.sin(Mth.clamp((time - 14.0F) / 38.0F, 0, 1) * Mth.TWO_PI);
        head.yRot = Mth.lerp(amount, head.yRot, scan * 0.55F);
        head.xRot = Mth.lerp(amount, head.xRot, -0.045F);
        head.zRot = Mth.lerp(amount, head.zRot, scan * 0.025F);
        leftEar.zRot = Mth.lerp(amount, leftEar.zRot, 0.15F);
        rightEar.zRot = Mth.lerp(amount, rightEar.zRot, -0.15F);
        leftEar.xRot = Mth.lerp(amount, leftEar.xRot, -0.17F);
        rightEar.xRot = Mth.lerp(amount, rightEar.xRot, -0.17F);
        leftEar.yRot += amount * scan * 0.055F;
        rightEar.yRot += amount * scan * 0.055F;
        upper.yRot += amount * scan * 0.055F;
        tail.yRot += amount * scan * 0.10F;
        rightArm.xRot = Mth.lerp(amount, rightArm.xRot, -0.32F);
        rightArm.zRot = Mth.lerp(amount, rightArm.zRot, 0.24F);
    }

    // Lifts the tail so none of its boxes dips below the floor.
    private void groundTail() {
        float rollSin = Mth.sin(rig.zRot);
        float rollCos = Mth.cos(rig.zRot);
        float pitchSin = Mth.sin(tail.xRot);
        float pitchCos = Mth.cos(tail.xRot);
        float yawSin = Mth.sin(tail.yRot);
        float yawCos = Mth.cos(tail.yRot);
        // Downward components of the tail's local axes after roll, yaw and pitch.
        float xWeight = rollSin * yawCos;
        float yWeight = rollSin * yawSin * pitchSin + rollCos * pitchCos;
        float zWeight = rollSin * yawSin * pitchCos - rollCos * pitchSin;
        // Each call mirrors one tail box from the layer: half widths in x and y, and its z span
        // from near to far.
        float bottom = Math.max(Math.max(
                tailBoxSupport(xWeight, yWeight, zWeight, 1.8F, 1.5F, 0, 4),
                tailBoxSupport(xWeight, yWeight, zWeight, 2.35F, 2, 3.2F, 7.7F)),
                Math.max(tailBoxSupport(xWeight, yWeight, zWeight, 1.95F, 1.7F, 7.2F, 10.1F),
                        tailBoxSupport(xWeight, yWeight, zWeight, 1.1F, 1.05F, 9.7F, 11.4F)));
        // Adds the tail pivot's height after roll and the lowest box point. The floor is at y 24,
        // where the paws end. A positive result is divided by rollCos to convert back into the
        // rolled rig frame.
        float floorDepth = rig.y + rollSin * tail.x + rollCos * tail.y + bottom - 24;
        if (floorDepth > 0) tail.y -= floorDepth / rollCos;
    }

    /**
     * The lowest extent of a box along the down direction. The box is symmetric in x and y, so
     * those axes contribute their half sizes, and in z whichever of near or far reaches lower
     * counts.
     */
    private static float tailBoxSupport(float xWeight, float yWeight, float zWeight, float halfWidth,
                                        float halfHeight, float near, float far) {
        return Math.abs(xWeight) * halfWidth + Math.abs(yWeight) * halfHeight
                + Math.max(zWeight * near, zWeight * far);
    }

    /**
     * Smoothstep on t clamped to [0, 1]: for example, 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float t) {
        t = Mth.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Applies the part transforms down to the bow.
     */
    public void translateToBow(PoseStack poses) {
        // Replays the same parent chain as createBodyLayer builds, root to bow. Re-parenting a
        // part requires changing this list too.
        root.translateAndRotate(poses);
        rig.translateAndRotate(poses);
        upper.translateAndRotate(poses);
        leftArm.translateAndRotate(poses);
        bowMount.translateAndRotate(poses);
        bow.translateAndRotate(poses);
    }

    /**
     * Applies the part transforms down to the right hand.
     */
    public void translateToNetHand(PoseStack poses) {
        root.translateAndRotate(poses);
        rig.translateAndRotate(poses);
        upper.translateAndRotate(poses);
        rightArm.translateAndRotate(poses);
        rightForearm.translateAndRotate(poses);
        // In blocks this is (0, 2.6, -0.65) divided by 16, the fetched arrow mount's offset on the
        // forearm.
        poses.translate(0, 0.1625F, -0.040625F);
    }

    public void translateToJarHand(PoseStack poses) {
        translateToNetHand(poses);
        // Undo the accumulated rotations so the jar keeps the body-root orientation.
        jarWristRotation.rotationZYX(root.zRot, root.yRot, root.xRot)
                .mul(jarLimbRotation.rotationZYX(rig.zRot, rig.yRot, rig.xRot))
                .mul(jarLimbRotation.rotationZYX(upper.zRot, upper.yRot, upper.xRot))
                .mul(jarLimbRotation.rotationZYX(rightArm.zRot, rightArm.yRot, rightArm.xRot))
                .mul(jarLimbRotation.rotationZYX(rightForearm.zRot, rightForearm.yRot, rightForearm.xRot));
        poses.mulPose(jarWristRotation.invert());
    }

    @Override
    public void translateToRoastingHand(PoseStack poses) {
        root.translateAndRotate(poses);
        rig.translateAndRotate(poses);
        upper.translateAndRotate(poses);
        rightArm.translateAndRotate(poses);
        rightForearm.translateAndRotate(poses);
        // 0.15625 blocks is 2.5 model units down the forearm.
        poses.translate(0.0F, 0.15625F, 0.0F);
    }
}
