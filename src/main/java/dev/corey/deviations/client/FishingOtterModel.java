/*
 * Builds and animates a whiskered, long-tailed companion figure in clothing boxes, with a fishing
 * rod in its right paw and a wicker pack on its back, posed from a DeviationRenderState each
 * frame. createBodyLayer defines the part tree: an empty rig holds the torso, legs and tail; the
 * torso holds head, arms, pack and clothing pieces; the right arm holds the rod with its reel
 * handle and dangling line. The constructor looks those parts back up by the same names. setupAnim
 * stacks its poses in a fixed order (walk and breath, a fishing pose, a resting pose, float
 * inspection, catch presentation, then shared companion helpers), each later stage blending over
 * the earlier result. The translateTo methods replay the same parent chain into a PoseStack so
 * renderers can attach things at the rod tip or a paw.
 */
package dev.corey.deviations.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.FishingCastTiming;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

public final class FishingOtterModel extends EntityModel<DeviationRenderState> implements CampfireModel {
    /**
     * Z of the hanging line's pivot on the rod in model pixels; it falls inside both the thinnest
     * shaft box (z -21.45 to -14.20) and the end cap box (z -21.50 to -21.10), and
     * translateToRodTip divides it by 16 to reach the same point in block units.
     */
    public static final float ROD_TIP_Z = -21.35F;
    // Texture scale (U and V) shared by every textured body box.
    private static final float CLOTH_GROWTH = 0.5F;
    /**
     * Cubeless top of the animated tree, so writing rig.y or rig.zRot moves torso, legs and tail
     * together.
     */
    private final ModelPart rig;
    /**
     * Torso group; head, both arms, pack and every clothing child hang from it, so its pitch and
     * bob carry all of them.
     */
    private final ModelPart upper;
    private final ModelPart head;
    /**
     * Group added under head by CompanionEyes.add; setupAnim drives its yScale for blinking and
     * for the half-closed resting look.
     */
    private final ModelPart eyes;
    private final ModelPart leftEar;
    private final ModelPart rightEar;
    private final ModelPart leftArm;
    private final ModelPart rightArm;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;
    private final ModelPart tail;
    private final ModelPart tailMiddle;
    private final ModelPart tailEnd;
    private final ModelPart tailTip;
    /**
     * Pack group behind the torso; it sways slightly while walking and carries the lantern pivot.
     */
    private final ModelPart pack;
    private final ModelPart lantern;
    /**
     * Cubeless pivot at the right paw; setupAnim sets its rotation relative to the arm's so the
     * rod's net pitch can be chosen apart from the arm swing.
     */
    private final ModelPart rodMount;
    private final ModelPart rod;
    private final ModelPart reelHandle;
    /**
     * Line and bobber that hang from the rod tip; shown only in the idle, non-fishing, non-resting
     * pose.
     */
    private final ModelPart hangingLine;
    private final ModelPart hangingBobber;

    /**
     * Every name looked up here must match the tree built in createBodyLayer at the same depth;
     * eyes is the one child not added by name in that method, and comes from the CompanionEyes.add
     * call on head.
     */
    public FishingOtterModel(ModelPart root) {
        super(root);
        this.rig = root.getChild("rig");
        this.upper = rig.getChild("upper");
        this.head = upper.getChild("head");
        this.eyes = head.getChild("eyes");
        this.leftEar = head.getChild("left_ear");
        this.rightEar = head.getChild("right_ear");
        this.leftArm = upper.getChild("left_arm");
        this.rightArm = upper.getChild("right_arm");
        this.leftLeg = rig.getChild("left_leg");
        this.rightLeg = rig.getChild("right_leg");
        this.tail = rig.getChild("tail");
        this.tailMiddle = tail.getChild("middle");
        this.tailEnd = tailMiddle.getChild("end");
        this.tailTip = tailEnd.getChild("tip");
        this.pack = upper.getChild("pack");
        this.lantern = pack.getChild("lantern");
        this.rodMount = rightArm.getChild("rod_mount");
        this.rod = rodMount.getChild("rod");
        this.reelHandle = rod.getChild("reel_handle");
        this.hangingLine = rod.getChild("hanging_line");
        this.hangingBobber = hangingLine.getChild("bobber");
    }

    /**
     * Works in model pixels with +y pointing down and -z toward the face (the snout sits at z
     * -3.80); the leg soles end at 20.50 + 3.50 = 24, the floor height the resting code grounds
     * parts to. Body and clothing boxes pass CLOTH_GROWTH as both texture scales, while the rod,
     * reel handle, line and bobber use the plain addBox overload. The texture sheet is 512 by 512.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // Left empty at PartPose.ZERO so setupAnim can assign rig.y and rig.zRot outright each
        // frame rather than adding to a base pose.
        PartDefinition rig = mesh.getRoot().addOrReplaceChild("rig", CubeListBuilder.create(), PartPose.ZERO);
        // Torso core followed by thin panel boxes laid over its front, sides and back; the pivot
        // at y 12.40 is the point head, arms and pack offsets are measured from.
        PartDefinition upper = rig.addOrReplaceChild(
                "upper",
                CubeListBuilder.create()
                        .texOffs(1, 81)
                        .addBox(-3.55F, -0.60F, -2.85F, 7.10F, 8.30F, 5.70F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(29, 81)
                        .addBox(-2.65F, -1.60F, -2.55F, 5.30F, 2.10F, 5.10F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(52, 81)
                        .addBox(-2.48F, 0.10F, -3.12F, 4.96F, 6.80F, 0.40F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(65, 81)
                        .addBox(-3.60F, 5.60F, -3.03F, 7.20F, 2.15F, 6.06F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(94, 81)
                        .addBox(-3.90F, -0.25F, -3.23F, 1.76F, 6.90F, 6.46F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(113, 81)
                        .addBox(2.14F, -0.25F, -3.23F, 1.76F, 6.90F, 6.46F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(132, 81)
                        .addBox(-3.70F, -0.25F, 2.80F, 7.40F, 6.90F, 0.65F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(151, 81)
                        .addBox(-3.71F, 3.25F, -3.69F, 1.65F, 2.05F, 0.55F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(158, 81)
                        .addBox(2.06F, 3.25F, -3.69F, 1.65F, 2.05F, 0.55F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(165, 81)
                        .addBox(-3.78F, 3.10F, -3.75F, 1.79F, 0.40F, 0.65F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(172, 81)
                        .addBox(1.99F, 3.10F, -3.75F, 1.79F, 0.40F, 0.65F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offset(0.0F, 12.40F, 0.0F));
        // Suffixes -1 and 1 mark mirrored pairs: each pair repeats its boxes with the x offset and
        // roll sign flipped.
        upper.addOrReplaceChild(
                "lapel_-1",
                CubeListBuilder.create()
                        .texOffs(179, 81)
                        .addBox(-0.43F, -0.40F, -0.12F, 0.86F, 2.60F, 0.32F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(-2.05F, 0.10F, -3.45F, 0.0F, 0.0F, -0.20F));
        // Keep the hem_ names exactly as they are: setupAnim fetches "hem_" + side for side -1 and
        // 1 every frame, and lowestRigPartY counts only paths starting with "/hem_" besides the
        // torso's own cubes when measuring the torso's underside.
        upper.addOrReplaceChild(
                "hem_-1",
                CubeListBuilder.create()
                        .texOffs(184, 81)
                        .addBox(-1.05F, 0.00F, -0.33F, 2.10F, 1.60F, 0.65F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(192, 81)
                        .addBox(-1.05F, 1.25F, -0.38F, 2.10F, 0.35F, 0.75F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(-2.90F, 7.20F, -3.10F, -0.07F, 0.0F, 0.07F));
        upper.addOrReplaceChild(
                "lapel_1",
                CubeListBuilder.create()
                        .texOffs(200, 81)
                        .addBox(-0.43F, -0.40F, -0.12F, 0.86F, 2.60F, 0.32F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(2.05F, 0.10F, -3.45F, 0.0F, 0.0F, 0.20F));
        upper.addOrReplaceChild(
                "hem_1",
                CubeListBuilder.create()
                        .texOffs(205, 81)
                        .addBox(-1.05F, 0.00F, -0.33F, 2.10F, 1.60F, 0.65F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(213, 81)
                        .addBox(-1.05F, 1.25F, -0.38F, 2.10F, 0.35F, 0.75F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(2.90F, 7.20F, -3.10F, -0.07F, 0.0F, -0.07F));
        // Placed at PartPose.ZERO, so its box coordinates are plain torso coordinates; its four
        // bands frame the torso top at front, back and both sides.
        upper.addOrReplaceChild(
                "neckerchief",
                CubeListBuilder.create()
                        .texOffs(221, 81)
                        .addBox(-3.30F, 0.0F, -3.62F, 6.60F, 0.85F, 0.40F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(237, 81)
                        .addBox(-3.62F, -0.65F, 2.91F, 7.24F, 0.95F, 0.40F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(1, 97)
                        .addBox(-3.62F, -0.65F, -3.30F, 0.40F, 0.95F, 6.21F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(17, 97)
                        .addBox(3.22F, -0.65F, -3.30F, 0.40F, 0.95F, 6.21F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(33, 97)
                        .addBox(-0.55F, 0.55F, -4.00F, 1.10F, 0.90F, 0.72F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(39, 97)
                        .addBox(-0.88F, 1.30F, -3.79F, 0.78F, 1.50F, 0.42F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(44, 97)
                        .addBox(0.08F, 1.30F, -3.79F, 0.78F, 1.23F, 0.42F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.ZERO);
        // Front strap piece hanging from the torso top, with a small buckle stack near y 3.65 to
        // 4.45; its slight roll mirrors the one on pack_strap_1.
        upper.addOrReplaceChild(
                "pack_strap_-1",
                CubeListBuilder.create()
                        .texOffs(49, 97)
                        .addBox(-0.33F, -0.15F, -0.14F, 0.66F, 5.85F, 0.28F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(53, 97)
                        .addBox(-0.39F, 3.65F, -0.23F, 0.78F, 0.80F, 0.38F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(58, 97)
                        .addBox(-0.25F, 3.81F, -0.44F, 0.50F, 0.46F, 0.23F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(-2.88F, 0.0F, -3.37F, 0.0F, 0.0F, 0.045F));
        // Runs front to back along the torso top (z -3.45 to 3.77) and drops a short tab at the
        // back, tying the front strap to the pack behind.
        upper.addOrReplaceChild(
                "strap_shoulder_-1",
                CubeListBuilder.create()
                        .texOffs(62, 97)
                        .addBox(-0.34F, 0.12F, -3.45F, 0.68F, 0.38F, 7.22F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(80, 97)
                        .addBox(-0.34F, 0.25F, 3.35F, 0.68F, 1.22F, 0.36F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offset(-2.88F, 0.0F, 0.0F));
        upper.addOrReplaceChild(
                "pack_strap_1",
                CubeListBuilder.create()
                        .texOffs(85, 97)
                        .addBox(-0.33F, -0.15F, -0.14F, 0.66F, 5.85F, 0.28F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(89, 97)
                        .addBox(-0.39F, 3.65F, -0.23F, 0.78F, 0.80F, 0.38F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(94, 97)
                        .addBox(-0.25F, 3.81F, -0.44F, 0.50F, 0.46F, 0.23F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(2.88F, 0.0F, -3.37F, 0.0F, 0.0F, -0.045F));
        upper.addOrReplaceChild(
                "strap_shoulder_1",
                CubeListBuilder.create()
                        .texOffs(98, 97)
                        .addBox(-0.34F, 0.12F, -3.45F, 0.68F, 0.38F, 7.22F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(116, 97)
                        .addBox(-0.34F, 0.25F, 3.35F, 0.68F, 1.22F, 0.36F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offset(2.88F, 0.0F, 0.0F));
        // The pivot at (0, -0.90, -0.40) on the torso is the point the look yaw, look pitch and
        // resting tilt in setupAnim turn about.
        PartDefinition head = upper.addOrReplaceChild(
                "head",
                CubeListBuilder.create()
                        .texOffs(121, 97)
                        .addBox(-3.95F, -6.35F, -2.98F, 7.90F, 5.85F, 5.96F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(151, 97)
                        .addBox(-3.35F, -6.80F, -2.60F, 6.70F, 0.70F, 5.20F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(177, 97)
                        .addBox(-3.65F, -0.95F, -2.97F, 7.30F, 1.40F, 5.40F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(205, 97)
                        .addBox(-3.98F, -2.40F, -3.15F, 1.80F, 2.75F, 3.50F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(218, 97)
                        .addBox(2.18F, -2.40F, -3.15F, 1.80F, 2.75F, 3.50F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(231, 97)
                        .addBox(-2.60F, -0.30F, -3.33F, 5.20F, 1.15F, 3.15F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offset(0.0F, -0.90F, -0.40F));
        // left_ear sits on +x and right_ear on -x with mirrored yaw and roll; setupAnim flicks
        // them by roll and tips them by pitch when a bite lands or the figure rests.
        head.addOrReplaceChild(
                "left_ear",
                CubeListBuilder.create()
                        .texOffs(1, 111)
                        .addBox(-0.82F, -0.84F, -0.53F, 1.64F, 1.48F, 1.06F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(9, 111)
                        .addBox(-0.55F, -1.12F, -0.46F, 1.10F, 0.54F, 0.92F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(16, 111)
                        .addBox(-0.43F, -0.55F, -0.65F, 0.86F, 0.82F, 0.25F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(3.75F, -5.35F, 0.45F, -0.04F, 0.12F, 0.10F));
        head.addOrReplaceChild(
                "brow_1",
                CubeListBuilder.create()
                        .texOffs(21, 111)
                        .addBox(-0.62F, -0.12F, -0.10F, 1.24F, 0.24F, 0.20F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(2.22F, -4.90F, -3.12F, 0.0F, 0.0F, 0.035F));
        head.addOrReplaceChild(
                "right_ear",
                CubeListBuilder.create()
                        .texOffs(26, 111)
                        .addBox(-0.82F, -0.84F, -0.53F, 1.64F, 1.48F, 1.06F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(34, 111)
                        .addBox(-0.55F, -1.12F, -0.46F, 1.10F, 0.54F, 0.92F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(41, 111)
                        .addBox(-0.43F, -0.55F, -0.65F, 0.86F, 0.82F, 0.25F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(-3.75F, -5.35F, 0.45F, -0.04F, -0.12F, -0.10F));
        head.addOrReplaceChild(
                "brow_-1",
                CubeListBuilder.create()
                        .texOffs(46, 111)
                        .addBox(-0.62F, -0.12F, -0.10F, 1.24F, 0.24F, 0.20F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(-2.22F, -4.90F, -3.12F, 0.0F, 0.0F, -0.035F));
        // No other line adds an eyes child to head, so the constructor's head.getChild("eyes")
        // depends on this call.
        CompanionEyes.add(head, 2.22F, -3.64F, -3.14F, 1.60F, 1.95F);
        // Muzzle block pushed 3.80 in front of the head pivot; the smile and whisker children
        // below are placed relative to it.
        PartDefinition snout = head.addOrReplaceChild(
                "snout",
                CubeListBuilder.create()
                        .texOffs(51, 111)
                        .addBox(-2.90F, -0.90F, -0.58F, 5.80F, 2.05F, 1.72F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(69, 111)
                        .addBox(-2.40F, 0.45F, -0.64F, 4.80F, 0.75F, 1.55F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(84, 111)
                        .addBox(-0.78F, -1.05F, -1.04F, 1.56F, 0.98F, 0.85F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(91, 111)
                        .addBox(-0.42F, -1.06F, -1.12F, 0.62F, 0.16F, 0.12F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(95, 111)
                        .addBox(-0.10F, -0.04F, -0.83F, 0.20F, 0.60F, 0.16F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offset(0.0F, -1.48F, -3.80F));
        // The -1 smile box grows toward -x from its pivot and the 1 box toward +x, so each pair
        // spreads outward from the centre line; the whiskers follow the same rule.
        snout.addOrReplaceChild(
                "smile_-1",
                CubeListBuilder.create()
                        .texOffs(98, 111)
                        .addBox(-1.00F, -0.07F, -0.07F, 1.00F, 0.14F, 0.14F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(-0.06F, 0.50F, -0.76F, 0.0F, 0.0F, 0.19F));
        // Three whiskers per side at y -0.20, 0.18 and 0.56 with rolls 0.13, 0 and -0.13 (signs
        // flipped on the other side), which fans them apart.
        snout.addOrReplaceChild(
                "whisker_-1_0",
                CubeListBuilder.create()
                        .texOffs(103, 111)
                        .addBox(-2.70F, -0.045F, -0.045F, 2.70F, 0.09F, 0.09F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(-2.20F, -0.20F, -0.62F, 0.0F, 0.08F, 0.13F));
        snout.addOrReplaceChild(
                "whisker_-1_1",
                CubeListBuilder.create()
                        .texOffs(111, 111)
                        .addBox(-2.70F, -0.045F, -0.045F, 2.70F, 0.09F, 0.09F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(-2.20F, 0.18F, -0.62F, 0.0F, 0.08F, 0.0F));
        snout.addOrReplaceChild(
                "whisker_-1_2",
                CubeListBuilder.create()
                        .texOffs(119, 111)
                        .addBox(-2.70F, -0.045F, -0.045F, 2.70F, 0.09F, 0.09F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(-2.20F, 0.56F, -0.62F, 0.0F, 0.08F, -0.13F));
        snout.addOrReplaceChild(
                "smile_1",
                CubeListBuilder.create()
                        .texOffs(127, 111)
                        .addBox(0.0F, -0.07F, -0.07F, 1.00F, 0.14F, 0.14F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(0.06F, 0.50F, -0.76F, 0.0F, 0.0F, -0.19F));
        snout.addOrReplaceChild(
                "whisker_1_0",
                CubeListBuilder.create()
                        .texOffs(132, 111)
                        .addBox(0.0F, -0.045F, -0.045F, 2.70F, 0.09F, 0.09F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(2.20F, -0.20F, -0.62F, 0.0F, -0.08F, -0.13F));
        snout.addOrReplaceChild(
                "whisker_1_1",
                CubeListBuilder.create()
                        .texOffs(140, 111)
                        .addBox(0.0F, -0.045F, -0.045F, 2.70F, 0.09F, 0.09F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(2.20F, 0.18F, -0.62F, 0.0F, -0.08F, 0.0F));
        snout.addOrReplaceChild(
                "whisker_1_2",
                CubeListBuilder.create()
                        .texOffs(148, 111)
                        .addBox(0.0F, -0.045F, -0.045F, 2.70F, 0.09F, 0.09F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(2.20F, 0.56F, -0.62F, 0.0F, -0.08F, 0.13F));
        // Not stored in a local because nothing is attached under it here; its pivot at x 4.55
        // with roll -0.14 mirrors right_arm.
        upper.addOrReplaceChild(
                "left_arm",
                CubeListBuilder.create()
                        .texOffs(156, 111)
                        .addBox(-1.55F, -0.65F, -1.65F, 3.10F, 7.40F, 3.30F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(171, 111)
                        .addBox(-1.68F, -0.77F, -1.77F, 3.36F, 3.80F, 3.54F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(187, 111)
                        .addBox(-1.72F, 2.70F, -1.81F, 3.44F, 0.55F, 3.62F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(204, 111)
                        .addBox(-1.66F, 5.20F, -1.80F, 3.32F, 1.50F, 3.60F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(220, 111)
                        .addBox(-1.56F, 6.20F, -2.02F, 3.12F, 0.70F, 1.0F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(4.55F, 0.95F, -0.25F, 0.0F, 0.0F, -0.14F));
        // Kept in a local because the rod mount hangs from it; its boxes match left_arm's with a
        // different texture region.
        PartDefinition rightArm = upper.addOrReplaceChild(
                "right_arm",
                CubeListBuilder.create()
                        .texOffs(231, 111)
                        .addBox(-1.55F, -0.65F, -1.65F, 3.10F, 7.40F, 3.30F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(1, 124)
                        .addBox(-1.68F, -0.77F, -1.77F, 3.36F, 3.80F, 3.54F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(17, 124)
                        .addBox(-1.72F, 2.70F, -1.81F, 3.44F, 0.55F, 3.62F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(34, 124)
                        .addBox(-1.66F, 5.20F, -1.80F, 3.32F, 1.50F, 3.60F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(50, 124)
                        .addBox(-1.56F, 6.20F, -2.02F, 3.12F, 0.70F, 1.0F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(-4.55F, 0.95F, -0.25F, 0.0F, 0.0F, 0.14F));
        // Cubeless pivot 6.15 down the arm, inside the paw end of the arm box (which reaches -0.65
        // + 7.40 = 6.75); setupAnim rotates this, not the rod.
        PartDefinition mount = rightArm.addOrReplaceChild(
                "rod_mount",
                CubeListBuilder.create(),
                PartPose.offset(0.0F, 6.15F, -0.10F));
        // Three shaft boxes taper from 0.78 to 0.58 to 0.36 thick toward -z, each overlapping the
        // next (by 0.40 and 0.30) so no gap opens at the joins; ring boxes sit at each join and at
        // the tip, and the boxes offset toward +x near z -2 form the reel body.
        PartDefinition rod = mount.addOrReplaceChild(
                "rod",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-0.39F, -0.39F, -6.80F, 0.78F, 0.78F, 10.40F)
                        .texOffs(128, 0).addBox(-0.43F, -0.43F, -1.90F, 0.86F, 0.86F, 4.10F)
                        .texOffs(0, 0).addBox(-0.29F, -0.29F, -14.50F, 0.58F, 0.58F, 8.10F)
                        .texOffs(0, 0).addBox(-0.18F, -0.18F, -21.45F, 0.36F, 0.36F, 7.25F)
                        .texOffs(32, 0).addBox(-0.47F, -0.47F, -6.85F, 0.94F, 0.94F, 0.48F)
                        .texOffs(32, 0).addBox(-0.35F, -0.35F, -14.60F, 0.70F, 0.70F, 0.40F)
                        .texOffs(32, 0).addBox(-0.24F, -0.24F, -21.50F, 0.48F, 0.48F, 0.40F)
                        .texOffs(32, 0).addBox(0.25F, -0.50F, -2.30F, 1.00F, 1.00F, 1.80F)
                        .texOffs(128, 0).addBox(1.10F, -0.78F, -2.70F, 0.55F, 1.56F, 2.60F)
                        .texOffs(32, 0).addBox(1.40F, -0.52F, -2.30F, 0.50F, 1.04F, 1.80F)
                        .texOffs(64, 0).addBox(1.48F, -0.33F, -2.05F, 0.50F, 0.66F, 1.30F),
                PartPose.ZERO);
        // Pivot at x 1.85 beside the reel body; setupAnim spins it about x through
        // reelHandle.xRot, carrying the arm and knob boxes around that axis.
        rod.addOrReplaceChild(
                "reel_handle",
                CubeListBuilder.create()
                        .texOffs(32, 0).addBox(0.0F, -0.11F, -0.11F, 0.95F, 0.22F, 0.22F)
                        .texOffs(32, 0).addBox(0.76F, -0.11F, -0.11F, 0.23F, 1.13F, 0.23F)
                        .texOffs(0, 0).addBox(0.67F, 0.72F, -0.22F, 0.45F, 0.57F, 0.45F),
                PartPose.offset(1.85F, 0.0F, -1.35F));
        // The line box runs 3.20 straight down from the rod tip pivot; setupAnim counter-rotates
        // this group so the line keeps hanging down as the rod pitches.
        PartDefinition hanging = rod.addOrReplaceChild(
                "hanging_line",
                CubeListBuilder.create()
                        .texOffs(480, 0).addBox(-0.04F, 0.0F, -0.04F, 0.08F, 3.20F, 0.08F),
                PartPose.offset(0.0F, 0.0F, ROD_TIP_Z));
        // Offset 3.10 down the line, so its top overlaps the 3.20 line by 0.10; two stacked 0.50
        // halves use separate texture regions and the thin box reaches 0.30 above the pivot.
        hanging.addOrReplaceChild(
                "bobber",
                CubeListBuilder.create()
                        .texOffs(256, 0).addBox(-0.36F, 0.0F, -0.36F, 0.72F, 0.50F, 0.72F)
                        .texOffs(288, 0).addBox(-0.36F, 0.50F, -0.36F, 0.72F, 0.50F, 0.72F)
                        .texOffs(128, 0).addBox(-0.055F, -0.30F, -0.055F, 0.11F, 0.40F, 0.11F),
                PartPose.offset(0.0F, 3.10F, 0.0F));
        // The pivot sits at y 20.50 and the lowest box ends at 3.22 + 0.28 = 3.50 below it,
        // putting the unrotated sole exactly on y 24.
        rig.addOrReplaceChild(
                "left_leg",
                CubeListBuilder.create()
                        .texOffs(61, 124)
                        .addBox(-1.65F, -0.35F, -1.75F, 3.30F, 3.45F, 3.50F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(77, 124)
                        .addBox(-1.76F, -0.45F, -1.86F, 3.52F, 2.50F, 3.72F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(94, 124)
                        .addBox(-1.78F, 1.10F, -1.91F, 3.56F, 2.15F, 3.82F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(111, 124)
                        .addBox(-1.87F, 2.35F, -3.00F, 3.74F, 0.90F, 4.92F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(131, 124)
                        .addBox(-1.91F, 3.22F, -3.04F, 3.82F, 0.28F, 4.99F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(151, 124)
                        .addBox(-1.82F, 1.80F, -1.98F, 3.64F, 0.38F, 3.96F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offset(2.15F, 20.50F, 0.0F));
        rig.addOrReplaceChild(
                "right_leg",
                CubeListBuilder.create()
                        .texOffs(169, 124)
                        .addBox(-1.65F, -0.35F, -1.75F, 3.30F, 3.45F, 3.50F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(185, 124)
                        .addBox(-1.76F, -0.45F, -1.86F, 3.52F, 2.50F, 3.72F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(202, 124)
                        .addBox(-1.78F, 1.10F, -1.91F, 3.56F, 2.15F, 3.82F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(219, 124)
                        .addBox(-1.87F, 2.35F, -3.00F, 3.74F, 0.90F, 4.92F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(1, 134)
                        .addBox(-1.91F, 3.22F, -3.04F, 3.82F, 0.28F, 4.99F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(21, 134)
                        .addBox(-1.82F, 1.80F, -1.98F, 3.64F, 0.38F, 3.96F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offset(-2.15F, 20.50F, 0.0F));
        // Four-link chain reaching backward along +z (offsets 4.00, 4.00, 3.40); the small pitches
        // -0.07, -0.07, -0.055 and -0.04 add up to -0.235 at the tip, and setupAnim yaws each link
        // with a growing phase lag.
        PartDefinition tail = rig.addOrReplaceChild(
                "tail",
                CubeListBuilder.create().texOffs(39, 134)
                        .addBox(-1.85F, -1.40F, -0.25F, 3.70F, 2.80F, 4.45F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(0.0F, 20.15F, 2.35F, -0.07F, 0.0F, 0.0F));
        PartDefinition middle = tail.addOrReplaceChild(
                "middle",
                CubeListBuilder.create().texOffs(58, 134)
                        .addBox(-1.42F, -1.06F, -0.35F, 2.84F, 2.12F, 4.55F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(0.0F, 0.10F, 4.00F, -0.07F, 0.0F, 0.0F));
        PartDefinition end = middle.addOrReplaceChild(
                "end",
                CubeListBuilder.create().texOffs(75, 134)
                        .addBox(-0.93F, -0.74F, -0.35F, 1.86F, 1.48F, 3.90F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(0.0F, 0.05F, 4.00F, -0.055F, 0.0F, 0.0F));
        end.addOrReplaceChild(
                "tip",
                CubeListBuilder.create().texOffs(89, 134)
                        .addBox(-0.55F, -0.43F, -0.35F, 1.10F, 0.86F, 2.05F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(98, 134)
                        .addBox(-0.32F, -0.26F, 1.50F, 0.64F, 0.52F, 0.55F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offsetAndRotation(0.0F, 0.0F, 3.40F, -0.04F, 0.0F, 0.0F));
        // Placed at z 3.52, just behind the torso's back panel (which ends at 2.80 + 0.65 = 3.45);
        // its boxes build four walls, a lower band, a floor, a rim and a top lip.
        PartDefinition pack = upper.addOrReplaceChild(
                "pack",
                CubeListBuilder.create()
                        .texOffs(103, 134)
                        .addBox(-2.66F, 0.05F, -0.10F, 5.32F, 3.65F, 0.36F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(117, 134)
                        .addBox(-2.66F, 0.05F, 2.98F, 5.32F, 3.65F, 0.36F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(131, 134)
                        .addBox(-2.82F, 0.05F, 0.24F, 0.36F, 3.65F, 2.76F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(140, 134)
                        .addBox(2.46F, 0.05F, 0.24F, 0.36F, 3.65F, 2.76F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(149, 134)
                        .addBox(-2.40F, 3.45F, 0.12F, 4.80F, 1.10F, 0.36F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(162, 134)
                        .addBox(-2.40F, 3.45F, 2.76F, 4.80F, 1.10F, 0.36F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(175, 134)
                        .addBox(-2.56F, 3.45F, 0.46F, 0.36F, 1.10F, 2.32F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(183, 134)
                        .addBox(2.20F, 3.45F, 0.46F, 0.36F, 1.10F, 2.32F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(191, 134)
                        .addBox(-2.40F, 4.14F, 0.16F, 4.80F, 0.42F, 2.95F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(209, 134)
                        .addBox(-2.18F, 3.92F, 0.49F, 4.36F, 0.18F, 2.24F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(225, 134)
                        .addBox(-2.96F, -0.65F, -0.27F, 5.92F, 0.70F, 0.61F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(241, 134)
                        .addBox(-2.96F, -0.65F, 2.93F, 5.92F, 0.70F, 0.61F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(1, 144)
                        .addBox(-2.96F, -0.65F, 0.29F, 0.61F, 0.70F, 2.70F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(10, 144)
                        .addBox(2.35F, -0.65F, 0.29F, 0.61F, 0.70F, 2.70F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(19, 144)
                        .addBox(-2.80F, -0.87F, -0.18F, 5.60F, 0.25F, 0.43F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(34, 144)
                        .addBox(-2.80F, -0.87F, 3.02F, 5.60F, 0.25F, 0.43F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(49, 144)
                        .addBox(-2.80F, -0.87F, 0.20F, 0.43F, 0.25F, 2.87F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(58, 144)
                        .addBox(2.37F, -0.87F, 0.20F, 0.43F, 0.25F, 2.87F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.offset(0.0F, 0.55F, 3.52F));
        // The three bands differ only in height (y 0.63, 1.88 and 3.12) and each wraps all four
        // walls of the pack.
        pack.addOrReplaceChild(
                "woven_band_0",
                CubeListBuilder.create()
                        .texOffs(67, 144)
                        .addBox(-2.84F, 0.63F, -0.16F, 5.68F, 0.18F, 0.19F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(81, 144)
                        .addBox(-2.84F, 0.63F, 3.27F, 5.68F, 0.18F, 0.19F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(95, 144)
                        .addBox(-2.90F, 0.63F, 0.01F, 0.18F, 0.18F, 3.30F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(104, 144)
                        .addBox(2.72F, 0.63F, 0.01F, 0.18F, 0.18F, 3.30F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.ZERO);
        pack.addOrReplaceChild(
                "woven_band_1",
                CubeListBuilder.create()
                        .texOffs(113, 144)
                        .addBox(-2.84F, 1.88F, -0.16F, 5.68F, 0.18F, 0.19F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(127, 144)
                        .addBox(-2.84F, 1.88F, 3.27F, 5.68F, 0.18F, 0.19F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(141, 144)
                        .addBox(-2.90F, 1.88F, 0.01F, 0.18F, 0.18F, 3.30F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(150, 144)
                        .addBox(2.72F, 1.88F, 0.01F, 0.18F, 0.18F, 3.30F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.ZERO);
        pack.addOrReplaceChild(
                "woven_band_2",
                CubeListBuilder.create()
                        .texOffs(159, 144)
                        .addBox(-2.84F, 3.12F, -0.16F, 5.68F, 0.18F, 0.19F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(173, 144)
                        .addBox(-2.84F, 3.12F, 3.27F, 5.68F, 0.18F, 0.19F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(187, 144)
                        .addBox(-2.90F, 3.12F, 0.01F, 0.18F, 0.18F, 3.30F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH)
                        .texOffs(196, 144)
                        .addBox(2.72F, 3.12F, 0.01F, 0.18F, 0.18F, 3.30F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.ZERO);
        // The three stays sit on the back wall at centres x -1.75, 0 and 1.75, all 3.75 tall.
        pack.addOrReplaceChild(
                "wicker_stay_0",
                CubeListBuilder.create()
                        .texOffs(205, 144)
                        .addBox(-1.855F, -0.02F, 3.32F, 0.21F, 3.75F, 0.12F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.ZERO);
        pack.addOrReplaceChild(
                "wicker_stay_1",
                CubeListBuilder.create()
                        .texOffs(208, 144)
                        .addBox(-0.105F, -0.02F, 3.32F, 0.21F, 3.75F, 0.12F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.ZERO);
        pack.addOrReplaceChild(
                "wicker_stay_2",
                CubeListBuilder.create()
                        .texOffs(211, 144)
                        .addBox(1.645F, -0.02F, 3.32F, 0.21F, 3.75F, 0.12F,
                                CubeDeformation.NONE, CLOTH_GROWTH, CLOTH_GROWTH),
                PartPose.ZERO);
        // Empty pivot at the pack origin with no cubes; setupAnim still sways it by roll and
        // pitch.
        pack.addOrReplaceChild("lantern", CubeListBuilder.create(), PartPose.ZERO);
        return LayerDefinition.create(mesh, 512, 512);
    }

    /**
     * Runs in stages whose order matters: locomotion and breathing first, then the fishing pose
     * lerped in by fishing, then the resting pose lerped in by rest, then inspectFloat and
     * presentCatch, then the shared companion helpers and eye finish. Later stages read and blend
     * the values earlier stages wrote, so moving a stage changes what it blends from.
     */
    @Override
    public void setupAnim(DeviationRenderState state) {
        // The base EntityModel.setupAnim resets every part to its layer pose, which is why the +=
        // and -= adjustments below start from the createBodyLayer values each frame instead of
        // accumulating.
        super.setupAnim(state);
        // Separate weight for head, eyes and ears in the resting pose, letting the head settle on
        // a different curve than the body.
        float headRest = CompanionRestMotion.attention(state);
        // Adding the per-entity animationOffset keeps several of these figures from breathing,
        // blinking and swaying in step.
        float time = state.ageInTicks + state.animationOffset;
        float rest = CompanionRestMotion.body(state);
        // Resting suppresses fishing: with rest 0.25 the fishing weight is at most 0.75 times
        // settle(workAmount), and it is 0 once rest reaches 1.
        float fishing = CompanionMotion.settle(state.workAmount) * (1.0F - rest);
        // Walk weight is capped at 0.8 and faded out by both rest and fishing; for example
        // walkAnimationSpeed 1.2, rest 0 and fishing 0.5 give 0.8 × 1 × 0.5 = 0.4.
        float speed = Math.min(0.8F, state.walkAnimationSpeed) * (1.0F - rest) * (1.0F - fishing);
        float gait = state.walkAnimationPos * 0.97F;
        float step = CompanionMotion.stride(gait, 0.44F);
        float breath = CompanionMotion.breath(time, 104.0F);
        float strideSine = Mth.sin(gait);
        float bounce = CompanionMotion.strideBob(gait);
        float awake = 1.0F - rest;
        // Converts the render state's look angles from degrees to radians and damps them; a 40
        // degree yaw becomes 0.698 × 0.65 ≈ 0.454 rad.
        this.head.yRot = state.yRot * (float) (Math.PI / 180.0) * 0.65F;
        this.head.xRot = state.xRot * (float) (Math.PI / 180.0) * 0.55F;
        this.head.zRot = Mth.sin(time * 0.035F) * 0.018F;
        // Assigned outright because rig has a zero base pose: the breathing bob shrinks as speed
        // grows while the stride bounce grows with it.
        this.rig.y = breath * 0.065F * (1.0F - speed) - bounce * speed * 0.22F;
        this.rig.zRot = strideSine * speed * 0.022F;
        this.upper.yRot = -step * speed * 0.035F;
        this.upper.y += breath * 0.035F;
        this.leftLeg.xRot = step * speed * 0.72F;
        // Offsetting the gait by π puts the right leg half a cycle behind the left, so the legs
        // alternate.
        this.rightLeg.xRot = CompanionMotion.stride(gait + (float) Math.PI, 0.44F) * speed * 0.72F;
        this.leftLeg.y -= CompanionMotion.walkLift(gait, 0.44F) * speed * 0.5F;
        this.rightLeg.y -= CompanionMotion.walkLift(gait + (float) Math.PI, 0.44F) * speed * 0.5F;
        // Sole lift is derived from each leg's pitch; the 3.5 passed matches the sole underside at
        // 3.22 + 0.28 below the leg pivot.
        float leftLift = CompanionMotion.soleLift(this.leftLeg.xRot, 3.5F, 3.04F, 1.95F);
        float rightLift = CompanionMotion.soleLift(this.rightLeg.xRot, 3.5F, 3.04F, 1.95F);
        this.leftLeg.y -= leftLift;
        this.rightLeg.y -= rightLift;
        // The free left arm gets a wide swing (0.54), while the rod arm swings only 0.19 and holds
        // a constant -0.13 lift.
        this.leftArm.xRot = -Mth.cos(gait - 0.16F) * speed * 0.54F - breath * 0.017F;
        this.rightArm.xRot = Mth.cos(gait - 0.10F) * speed * 0.19F - 0.13F - breath * 0.012F;
        // Each tail link uses the same idle and stride waves with a larger phase lag (0, 0.65,
        // 1.20, 1.80 on the idle wave), so the sway travels toward the tip.
        this.tail.yRot = Mth.sin(time * 0.045F) * 0.07F + Mth.sin(gait - 0.30F) * speed * 0.13F;
        this.tailMiddle.yRot = Mth.sin(time * 0.045F - 0.65F) * 0.05F + Mth.sin(gait - 0.80F) * speed * 0.10F;
        this.tailEnd.yRot = Mth.sin(time * 0.045F - 1.20F) * 0.06F + Mth.sin(gait - 1.20F) * speed * 0.09F;
        this.tailTip.yRot = Mth.sin(time * 0.045F - 1.80F) * 0.055F;
        // Subtracted from the layer pitch of -0.07, lowering the tail further as the walk weight
        // rises.
        this.tail.xRot -= speed * 0.075F;
        this.pack.xRot = Mth.sin(gait - 0.45F) * speed * 0.026F + breath * 0.003F * awake;
        this.pack.zRot = Mth.sin(gait - 0.65F) * speed * 0.014F;
        // The idle part of the lantern sway fades with both rest and fishing, leaving only the
        // stride-driven part while fishing.
        this.lantern.zRot += Mth.sin(gait - 0.90F) * speed * 0.08F
                + Mth.sin(time * 0.065F) * 0.012F * awake * (1.0F - fishing);
        this.lantern.xRot += bounce * speed * 0.04F;
        // Ear flicks use different periods (181 and 223) and a 49-tick offset so the two ears do
        // not twitch together; rest and fishing both mute them.
        this.leftEar.zRot += CompanionMotion.earFlick(time, 181.0F) * 0.10F * (1.0F - rest) * (1.0F - fishing);
        this.rightEar.zRot -= CompanionMotion.earFlick(time + 49.0F, 223.0F) * 0.08F * (1.0F - rest) * (1.0F - fishing);
        this.eyes.yScale = CompanionMotion.blink(time, 173.0F);
        // Looks up the hem children by name each frame; the phase offset of side × 0.5 leaves the
        // two hems 1.0 rad apart so they swing out of step.
        for (int side : new int[]{-1, 1}) {
            this.upper.getChild("hem_" + side).xRot += Mth.sin(gait - side * 0.5F) * speed * 0.045F;
        }
        // Fishing phase is clamped to 0..1 before any timing helper sees it.
        float phase = Mth.clamp(state.fishingPhase, 0.0F, 1.0F);
        float cast = FishingCastTiming.castProgress(phase, state.fishingDuration);
        // Draw the rod back over the first part of the cast, then swing it forward.
        float drawBack = cast < 0.3666667F
                ? CompanionMotion.ease(cast / 0.3666667F)
                : 1.0F - CompanionMotion.ease((cast - 0.3666667F) / 0.6333333F);
        float reel = FishingReelMotion.reelAmount(phase, state.fishingDuration);
        float crank = FishingReelMotion.crankAngle(phase, state.fishingDuration);
        // The ease argument reaches 1 after 4 elapsed reel ticks, so the crank circle grows in
        // over the first reel ticks instead of starting at full size.
        float crankAmount = CompanionMotion.ease(
                FishingCastTiming.elapsedReelTicks(phase, state.fishingDuration) / 4.0F);
        // cos - 1 is 0 at crank angle 0, so the paw's circular offset starts at its unshifted
        // position instead of jumping sideways when cranking begins.
        float crankSin = Mth.sin(crank) * crankAmount;
        float crankCos = (Mth.cos(crank) - 1.0F) * crankAmount;
        // Negative z is toward the face, so both arms reach forward while fishing, the left one
        // further (2.0 against 1.35).
        this.rightArm.z -= fishing * 1.35F;
        this.leftArm.z -= fishing * 2.0F;
        // Lerped from the walk value toward the fishing target: -1.10 raised by up to 0.46 while
        // drawing back and lowered by up to 0.14 while reeling.
        this.rightArm.xRot = Mth.lerp(fishing, this.rightArm.xRot, -1.10F + drawBack * 0.46F - reel * 0.14F);
        this.leftArm.xRot = Mth.lerp(fishing, this.leftArm.xRot, -1.15F + crankSin * 0.055F);
        // Assigned rather than lerped; with fishing at 0 both arms end up with zero yaw.
        this.rightArm.yRot = -fishing * 0.31F;
        this.leftArm.yRot = fishing * (0.77F + crankCos * 0.027F);
        this.rightArm.zRot = Mth.lerp(fishing, this.rightArm.zRot, -0.05F);
        this.leftArm.zRot = Mth.lerp(fishing, this.leftArm.zRot, 0.035F);
        // Shifts the left paw toward the centre line and then adds the crank circle (radius 0.15
        // times fishing) in y and z so it turns the reel.
        this.leftArm.x -= fishing * 0.9F;
        this.leftArm.y += fishing * crankSin * 0.15F;
        this.leftArm.z += fishing * crankCos * 0.15F;
        // Fishing tilts the head down to 0.12 and further while reeling; the look yaw and roll
        // from the head tracking fade out by the same weight.
        this.head.xRot = Mth.lerp(fishing, this.head.xRot, 0.12F + reel * 0.11F);
        this.head.yRot *= 1.0F - fishing;
        this.head.zRot *= 1.0F - fishing;
        // Pulse that rises as cast goes from 0.36 to 0.64 and falls over 0.75 to 1.0; it leans the
        // torso forward and lifts the head during the forward swing.
        float castDrive = CompanionMotion.settle((cast - 0.36F) / 0.28F)
                * (1.0F - CompanionMotion.settle((cast - 0.75F) / 0.25F));
        // Assigned, not added, so torso pitch is 0 whenever fishing is 0.
        this.upper.xRot = fishing * (0.035F + reel * 0.045F - drawBack * 0.045F + castDrive * 0.075F);
        this.upper.y += fishing * (0.18F - reel * 0.10F);
        this.head.xRot -= fishing * (castDrive * 0.045F - drawBack * 0.025F);
        this.tailMiddle.yRot += fishing * (drawBack * 0.065F - castDrive * 0.05F);
        // Walk leg pitches blend toward a nearly planted stance while fishing.
        this.leftLeg.xRot = Mth.lerp(fishing, this.leftLeg.xRot, -0.045F);
        this.rightLeg.xRot = Mth.lerp(fishing, this.rightLeg.xRot, 0.035F);
        // Damped rather than replaced, keeping 30 percent of the tail's yaw at full fishing.
        this.tail.yRot *= 1.0F - fishing * 0.7F;
        // Target pitch of the rod itself: -1.07 when not fishing; at full fishing -0.30, lowered
        // by up to 0.50 during the draw-back and 0.28 while reeling.
        float rodPitch = Mth.lerp(fishing, -1.07F, -0.30F - drawBack * 0.50F - reel * 0.28F);
        // Cancels the arm's pitch so the rod's net pitch equals rodPitch; with arm pitch -1.10 and
        // rodPitch -0.30 the mount gets 0.80.
        this.rodMount.xRot = rodPitch - this.rightArm.xRot;
        // Yaw is cancelled only in part, so 24 percent of the arm's yaw still turns the rod; roll
        // is cancelled fully.
        this.rodMount.yRot = -this.rightArm.yRot * 0.76F;
        this.rodMount.zRot = -this.rightArm.zRot;
        // When not actively fishing, the angle is wrapped to within ±π before being scaled by the
        // fading fishing weight; an unwrapped 50 rad angle faded to 0 would spin the handle
        // through about eight turns, while the wrapped one sweeps at most half a turn.
        float heldCrank = !state.fishing ? Mth.wrapDegrees(crank * 57.295776F) * (float) (Math.PI / 180.0) : crank;
        this.reelHandle.xRot = heldCrank * fishing;
        // The dangling line only shows in the idle pose, not while fishing, blending into fishing,
        // or resting.
        this.hangingLine.visible = !state.fishing && fishing < 0.1F && rest < 0.1F;
        // A bite jerks head, ears and rod down; the arm and mount changes add up, so at bite 1 the
        // rod's net pitch drops by 0.07 + 0.10 = 0.17.
        if (state.fishing && FishingCatchMotion.available(state)) {
            float bite = FishingCatchMotion.bite(phase, state.fishingDuration) * fishing;
            this.head.xRot -= bite * 0.18F;
            this.leftEar.xRot -= bite * 0.24F;
            this.rightEar.xRot -= bite * 0.24F;
            this.rightArm.xRot -= bite * 0.07F;
            this.rodMount.xRot -= bite * 0.10F;
        }
        // Uses rodPitch without the bite, which only applies when the line is hidden.
        this.hangingLine.xRot = -rodPitch;
        this.hangingLine.yRot = -this.rodMount.yRot;
        this.hangingLine.zRot = (Mth.sin(time * 0.08F) * 0.035F + Mth.cos(gait - 0.35F) * speed * 0.11F) * awake;
        // Counter-rolls the bobber against the line's sway so it stays upright at the line's end.
        this.hangingBobber.zRot = -this.hangingLine.zRot;
        // Only a visibility decision; the mount still gets rotated while hidden.
        this.rodMount.visible = rest < 0.1F;
        // Resting pose: body parts lerp by rest, head, eyes and ears by headRest, then the whole
        // figure is dropped to the floor.
        if (rest > 0.0F) {
            float sleep = CompanionMotion.sleepBreath(time);
            // Pulls rig.y back toward 0 first; settleRestingPose then lowers it again by measuring
            // the posed geometry.
            this.rig.y = Mth.lerp(rest, this.rig.y, 0.0F);
            this.rig.zRot *= 1.0F - rest;
            this.upper.xRot = Mth.lerp(rest, this.upper.xRot, -0.035F + sleep * 0.009F);
            this.upper.yRot *= 1.0F - rest;
            this.upper.y += rest * sleep * 0.10F;
            this.head.xRot = Mth.lerp(headRest, this.head.xRot, 0.30F + sleep * 0.025F);
            this.head.yRot *= 1.0F - headRest;
            this.head.zRot = Mth.lerp(headRest, this.head.zRot, -0.095F + sleep * 0.011F);
            // Lerps eye height toward 0.075 of full, nearly closed, on the head weight.
            this.eyes.yScale = Mth.lerp(headRest, this.eyes.yScale, 0.075F);
            this.leftArm.xRot = Mth.lerp(rest, this.leftArm.xRot, -0.69F + sleep * 0.010F);
            this.rightArm.xRot = Mth.lerp(rest, this.rightArm.xRot, -0.67F + sleep * 0.010F);
            this.leftArm.yRot *= 1.0F - rest;
            this.rightArm.yRot *= 1.0F - rest;
            this.leftArm.zRot = Mth.lerp(rest, this.leftArm.zRot, -0.08F);
            this.rightArm.zRot = Mth.lerp(rest, this.rightArm.zRot, 0.08F);
            // Both arms move 1.9 toward the face in proportion to rest.
            this.leftArm.z -= rest * 1.9F;
            this.rightArm.z -= rest * 1.9F;
            this.leftLeg.xRot = Mth.lerp(rest, this.leftLeg.xRot, 0.0F);
            this.rightLeg.xRot = Mth.lerp(rest, this.rightLeg.xRot, 0.0F);
            // Leg slide reaches its full 5.5 forward once rest hits 0.5, since rest × 2 is capped
            // at 1 before settle.
            float slide = CompanionMotion.settle(Math.min(1.0F, rest * 2.0F));
            this.leftLeg.z -= slide * 5.5F;
            this.rightLeg.z -= slide * 5.5F;
            this.tail.xRot = Mth.lerp(rest, this.tail.xRot, 0.04F);
            this.tail.yRot = Mth.lerp(rest, this.tail.yRot, 0.36F);
            this.tailMiddle.yRot = Mth.lerp(rest, this.tailMiddle.yRot, 0.28F);
            this.tailEnd.yRot = Mth.lerp(rest, this.tailEnd.yRot, 0.30F);
            this.tailTip.yRot = Mth.lerp(rest, this.tailTip.yRot, 0.25F);
            this.leftEar.xRot = Mth.lerp(headRest, this.leftEar.xRot, 0.16F);
            this.rightEar.xRot = Mth.lerp(headRest, this.rightEar.xRot, 0.13F);
            // Must run after every rest rotation above, because it measures the cubes in their
            // final rested pose.
            settleRestingPose(rest);
        }
        // These run after the rest block and scale themselves by 1 - rest, so they fade out as the
        // figure settles.
        inspectFloat(state, time, rest, fishing);
        presentCatch(state, rest);
        // Shared companion helpers run after everything above, so they receive parts already in
        // the full fishing, rest and catch pose.
        CompanionLifeMotion.apply(state, gait, 0.44F, 1.05F, rig,
                upper, head, false, null, null, leftLeg, rightLeg, tail);
        CampfirePresentation.pose(state, head, eyes, rightArm);
        CompanionExpressionPresentation.apply(state, CompanionKind.FISHER, head, eyes,
                leftEar, rightEar, tail);
        CompanionEyes.finish(eyes);
        // Applied last so that after any earlier change to the mount's visibility, the rod is
        // still hidden whenever campfireAmount exceeds 0.02.
        this.rodMount.visible &= state.campfireAmount <= 0.02F;
    }

    // Lifts the caught fish with the left paw and tucks it into the pack.
    private void presentCatch(DeviationRenderState state, float rest) {
        // Only acts for work visual action 4 with a non-negative phase; otherwise the arm keeps
        // its earlier pose.
        if (state.workVisualAction != 4 || state.workVisualPhase < 0.0F) {
            return;
        }
        final float p = state.workVisualPhase;
        // Fades in as p goes 0 to 0.12 and out over 0.80 to 1.0, and is muted by rest, campfire
        // time and walking, where walkAnimationSpeed 0.125 already drives the settle argument to
        // 1.
        float amount = CompanionMotion.settle(p / 0.12F)
                * (1.0F - CompanionMotion.settle((p - 0.80F) / 0.2F))
                * (1.0F - rest)
                * (1.0F - CompanionMotion.settle(state.walkAnimationSpeed * 8.0F))
                * (1.0F - state.campfireAmount);
        // Raises the paw from -1.10 to -1.75 pitch over the first 0.22 of the phase, before stow
        // carries it toward the pack.
        float lift = CompanionMotion.settle(p / 0.22F);
        float tuck = FishingCatchMotion.stow(p);
        float baseLeftPitch = this.leftArm.xRot;
        // As tuck runs 0 to 1 the paw moves from 2.75 in front of its pivot to 0.75 behind it.
        this.leftArm.z = Mth.lerp(
                amount,
                this.leftArm.z,
                Mth.lerp(tuck, -2.75F, 0.75F));
        // Stow swings the arm back to -4.86 rad, well past straight up, so the paw reaches over
        // the shoulder into the pack behind.
        this.leftArm.xRot = Mth.lerp(
                amount,
                this.leftArm.xRot,
                Mth.lerp(tuck, Mth.lerp(lift, -1.10F, -1.75F), -4.86F));
        // The yaw flips from 0.35 to -0.64 only in the last 30 percent of the tuck, turning the
        // paw toward the pack opening.
        float intoPack = CompanionMotion.settle((tuck - 0.70F) / 0.30F);
        this.leftArm.yRot = Mth.lerp(amount, this.leftArm.yRot,
                Mth.lerp(intoPack, 0.35F, -0.64F));
        // sin(tuck × π) peaks at tuck 0.5, swinging the arm out sideways by 0.82 midway and back
        // in at both ends.
        this.leftArm.zRot = Mth.lerp(amount, this.leftArm.zRot,
                -0.06F + (float) Math.sin(tuck * Math.PI) * 0.82F);
        // During the fade-out the arm keeps turning the same way instead of swinging back: it
        // lerps from -4.86 to baseLeftPitch - 2π, which faces the same way as baseLeftPitch; with
        // base -1.15 that is -4.86 at amount 1 and -7.43 at amount 0.
        if (p >= 0.80F && amount > 0.0F) {
            this.leftArm.xRot = Mth.lerp(amount,
                    baseLeftPitch - Mth.TWO_PI, -4.86F);
            // Adds a dip in roll that peaks at 0.45 when amount is 0.5 and vanishes at both ends.
            this.leftArm.zRot -= 0.45F * (float) Math.sin((1.0F - amount) * Math.PI);
            this.leftArm.yRot = -0.64F * CompanionMotion.settle((amount - 0.60F) / 0.40F);
        }
        // The head turns down and to the side toward the raised paw.
        this.head.xRot = Mth.lerp(amount, this.head.xRot, 0.16F);
        this.head.yRot = Mth.lerp(amount, this.head.yRot, -0.15F);
        this.head.zRot = Mth.lerp(amount, this.head.zRot, -0.045F);
        this.upper.xRot += amount * 0.035F;
        this.tailTip.yRot += amount * 0.055F;
        // Swings the rod aside while the paw is busy; the line yaw is reassigned so it keeps
        // cancelling the mount yaw.
        this.rodMount.yRot += amount * 0.20F;
        this.hangingLine.yRot = -this.rodMount.yRot;
    }

    /**
     * Replays the parent chain to the left arm, moves 6.2 pixels down and 1.9 forward to the paw
     * (0.3875 and -0.11875 blocks), then undoes the arm's pitch so a held item keeps its
     * body-relative tilt; arm yaw and roll are left in.
     */
    public void translateToWorkHand(PoseStack poses) {
        this.root.translateAndRotate(poses);
        this.rig.translateAndRotate(poses);
        this.upper.translateAndRotate(poses);
        this.leftArm.translateAndRotate(poses);
        poses.translate(0.0F, 0.3875F, -0.11875F);
        poses.mulPose(Axis.XP.rotation(-leftArm.xRot));
    }

    /**
     * Same chain and paw height as translateToWorkHand but without undoing the arm pitch; the
     * forward offset shrinks from 1.9 pixels to 0 as the stow curve runs from 0 to 1, and stays at
     * 1.9 when the action is not 4.
     */
    public void translateToCatchHand(PoseStack poses, DeviationRenderState state) {
        this.root.translateAndRotate(poses);
        this.rig.translateAndRotate(poses);
        this.upper.translateAndRotate(poses);
        this.leftArm.translateAndRotate(poses);
        float stow = state.workVisualAction == 4
                ? FishingCatchMotion.stow(state.workVisualPhase) : 0.0F;
        poses.translate(0.0F, 0.3875F, Mth.lerp(stow, -1.90F, 0.0F) / 16.0F);
    }

    // Drops the body and grounds the legs and tail so the resting otter sits on the floor (y = 24).
    private void settleRestingPose(float rest) {
        // The rig moves first because the leg and tail measurements include the rig transform;
        // with the torso's lowest point at 22.6 and rest 1 the rig drops by 1.4.
        this.rig.y += rest * (24.0F - lowestRigPartY(this.upper, true));
        // Legs are grounded at full strength whatever the rest weight, while the tail correction
        // is scaled by rest.
        groundRigPart(this.leftLeg, 1.0F);
        groundRigPart(this.rightLeg, 1.0F);
        groundRigPart(this.tail, rest);
    }

    /**
     * Moves a direct child of rig so its lowest corner lands on y 24; a part below the floor is
     * always lifted fully, one above it is lowered only by the settle fraction. Dividing by
     * cos(rig.zRot) offsets the rig's roll, which shortens a shift along the part's y axis: at
     * zRot 0.1 a correction of 1.0 becomes about 1.005.
     */
    private void groundRigPart(ModelPart part, float settle) {
        float correction = 24.0F - lowestRigPartY(part, false);
        part.y += (correction < 0.0F ? correction : correction * settle)
                / Mth.cos(this.rig.zRot);
    }

    // Largest model-space Y over all cube corners of the part; with bodySilhouette only the part's own cubes and the hems count.
    private float lowestRigPartY(ModelPart part, boolean bodySilhouette) {
        // Uses a fresh PoseStack with only root and rig applied before visit adds the part's own
        // transform, so the part must be a direct child of rig; y grows downward, so the maximum
        // found is the lowest point. If no cube is visited the result stays at negative infinity.
        com.mojang.blaze3d.vertex.PoseStack poses =
                new com.mojang.blaze3d.vertex.PoseStack();
        this.root.translateAndRotate(poses);
        this.rig.translateAndRotate(poses);
        // Single-element array because the visitor lambda cannot assign a local; the point vector
        // is reused for every corner.
        float[] lowest = {Float.NEGATIVE_INFINITY};
        Vector3f point = new Vector3f();
        part.visit(poses, (pose, path, index, cube) -> {
            if (bodySilhouette && !path.isEmpty() && !path.startsWith("/hem_")) {
                return;
            }
            // Bits 1, 2 and 4 of the corner index choose min or max on x, y and z, covering all
            // eight corners.
            for (int corner = 0; corner < 8; corner++) {
                point.set((corner & 1) == 0 ? cube.minX : cube.maxX,
                        (corner & 2) == 0 ? cube.minY : cube.maxY,
                        (corner & 4) == 0 ? cube.minZ : cube.maxZ)
                        .div(16.0F);
                // The pose works in blocks, so the pixel corner is divided by 16 before the
                // transform and the result multiplied by 16 afterwards.
                pose.pose().transformPosition(point);
                lowest[0] = Math.max(lowest[0], point.y * 16.0F);
            }
        });
        return lowest[0];
    }

    /**
     * Returns early when no personality moment is running or its amount is 0; otherwise turns the
     * head toward the line and jiggles it.
     */
    private void inspectFloat(DeviationRenderState state, float time, float rest, float fishing) {
        if (state.personalityTime < 0.0F || state.personalityAmount <= 0.0F) {
            return;
        }
        // The fade-in argument rises from 0 to 1 over personalityTime 0 to 14 and the fade-out
        // argument over 52 to 72; rest and fishing both mute it.
        float amount = CompanionMotion.settle(state.personalityTime / 14.0F)
                * (1.0F - CompanionMotion.settle((state.personalityTime - 52.0F) / 20.0F))
                * CompanionMotion.settle(state.personalityAmount)
                * (1.0F - rest) * (1.0F - fishing);
        this.head.yRot = Mth.lerp(amount, this.head.yRot, -0.28F);
        this.head.xRot = Mth.lerp(amount, this.head.xRot, -0.075F);
        // Arm and mount change by opposite amounts, so the paw lifts while the rod's net pitch
        // stays where setupAnim put it.
        this.rightArm.xRot -= amount * 0.18F;
        this.rodMount.xRot += amount * 0.18F;
        this.leftEar.zRot += amount * 0.08F;
        this.hangingLine.zRot += amount * Mth.sin(time * 0.13F) * 0.045F;
    }

    /**
     * Follows the same chain the line pivot hangs from, so an item drawn here lines up with the
     * hanging line's pivot.
     */
    public void translateToRodTip(PoseStack poses) {
        root.translateAndRotate(poses);
        rig.translateAndRotate(poses);
        upper.translateAndRotate(poses);
        rightArm.translateAndRotate(poses);
        rodMount.translateAndRotate(poses);
        rod.translateAndRotate(poses);
        // ROD_TIP_Z / 16 is -1.334 blocks along the rod's own z axis.
        poses.translate(0.0F, 0.0F, ROD_TIP_Z / 16.0F);
    }

    @Override
    public void translateToRoastingHand(PoseStack poses) {
        root.translateAndRotate(poses);
        rig.translateAndRotate(poses);
        upper.translateAndRotate(poses);
        rightArm.translateAndRotate(poses);
        // 0.34375 blocks is 5.5 pixels down the right arm from its shoulder pivot.
        poses.translate(0.0F, 0.34375F, 0.0F);
    }
}
