/*
 * Builds a rat-shaped mesh of named parts and poses it each frame from a DeviationRenderState.
 * setupAnim stacks its layers in a fixed order: idle and walk, the pick strike, gathering, a
 * personality flourish, ore handling, rest, and then the shared companion helpers. Three weights
 * (rest, work and handling) damp one another, so each later layer can take over the parts an
 * earlier one set. The constructor finds parts by the names createBodyLayer gives them. The
 * translateTo methods replay the part chain so renderers can attach items to a paw or to the lamp.
 */
package dev.corey.deviations.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.MiningMotion;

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
import org.joml.Vector3f;

/** Procedural mining rat model: digs, shifts carried ore, blinks, and makes small calculated movements. */
public final class MiningRatModel extends EntityModel<DeviationRenderState>
        implements CampfireModel {
    /**
     * Top of the posed hierarchy: head, body, legs and tail are its children, so moving rig.y
     * moves all of them together.
     */
    private final ModelPart rig;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart snout;
    private final ModelPart eyes;
    private final ModelPart leftEar;
    private final ModelPart rightEar;
    private final ModelPart leftArm;
    private final ModelPart rightArm;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;
    private final ModelPart tail;
    private final ModelPart tailMiddle;
    private final ModelPart tailTip;
    private final ModelPart pack;
    private final ModelPart cap;
    private final ModelPart lamp;
    private final ModelPart lampLens;
    /**
     * Flap of the pocket created with side 1, the one at x +3.75; it is the only pocket flap the
     * animation opens.
     */
    private final ModelPart orePocketFlap;
    /**
     * Scratch matrix and vector used by handleResource, reused on each call instead of being
     * allocated every frame.
     */
    private final Matrix4f resourceJoint = new Matrix4f();
    private final Vector3f resourcePoint = new Vector3f();

    /**
     * Each lookup walks the same parent chain as createBodyLayer, so renaming or reparenting a
     * part there means changing its lookup here too.
     */
    public MiningRatModel(ModelPart root) {
        super(root);
        this.rig = root.getChild("rig");
        this.body = this.rig.getChild("body");
        this.head = this.rig.getChild("head");
        this.snout = this.head.getChild("snout");
        this.eyes = this.head.getChild("eyes");
        this.leftEar = this.head.getChild("left_ear");
        this.rightEar = this.head.getChild("right_ear");
        this.leftArm = this.body.getChild("left_arm");
        this.rightArm = this.body.getChild("right_arm");
        this.leftLeg = this.rig.getChild("left_leg");
        this.rightLeg = this.rig.getChild("right_leg");
        this.tail = this.rig.getChild("tail");
        this.tailMiddle = this.tail.getChild("middle");
        this.tailTip = this.tailMiddle.getChild("tip");
        this.pack = this.body.getChild("pack");
        this.cap = this.head.getChild("cap");
        this.lamp = this.cap.getChild("lamp");
        this.lampLens = this.lamp.getChild("lens");
        // The pocket name comes from the loop value, so "side_pocket_1" is the +x pocket and
        // "side_pocket_-1" is the other one.
        this.orePocketFlap = this.pack.getChild("side_pocket_1").getChild("flap");
    }

    /**
     * Coordinates are in model units, with y pointing down and -z toward the snout; every texOffs
     * is read against the 128 by 256 texture declared at the end.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // An empty pivot at the origin, so the whole rat can be raised, lowered or tilted through
        // one part.
        PartDefinition rig = mesh.getRoot().addOrReplaceChild("rig", CubeListBuilder.create(), PartPose.ZERO);
        // The head hangs from rig and not from body, which is why handleResource has to carry it
        // through the body's lean by hand.
        PartDefinition head = rig.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(0, 0)
                        .addBox(-3.1F, -5.7F, -2.7F, 6.2F, 3.4F, 5.3F)
                        .texOffs(0, 0)
                        .addBox(-2.75F, -6.55F, -2.35F, 5.5F, 1.4F, 4.7F)
                        .texOffs(40, 0)
                        .addBox(-2.55F, -2.85F, -2.8F, 5.1F, 2.95F, 4.7F),
                PartPose.offset(0.0F, 10.1F, -0.5F));
        head.addOrReplaceChild("throat", CubeListBuilder.create()
                        .texOffs(80, 0)
                        .addBox(-1.8F, -0.35F, -1.65F, 3.6F, 1.25F, 3.3F)
                        .texOffs(80, 0)
                        .addBox(-1.55F, 0.65F, -1.35F, 3.1F, 0.9F, 2.7F),
                PartPose.ZERO);

        // Side -1 and 1 mirror each pair across x, and the side value ends up in part names such
        // as "brow_-1".
        for (int side : new int[]{-1, 1}) {
            head.addOrReplaceChild("brow_" + side, CubeListBuilder.create()
                            .texOffs(40, 0)
                            .addBox(-0.65F, -0.11F, -0.12F, 1.3F, 0.22F, 0.24F),
                    PartPose.offsetAndRotation(side * 1.92F, -4.65F, -3.12F, 0.0F, 0.0F, side * 0.04F));
            head.addOrReplaceChild("cheek_fur_" + side, CubeListBuilder.create()
                            .texOffs(0, 0)
                            .addBox(-0.65F, -0.65F, -0.7F, 1.3F, 1.2F, 2.3F)
                            .texOffs(40, 0)
                            .addBox(-0.45F, 0.25F, 0.5F, 0.9F, 0.45F, 1.3F),
                    PartPose.offsetAndRotation(side * 2.8F, -2.75F, -0.6F, 0.08F, side * 0.15F, side * 0.18F));
            // The +x ear is named left_ear; setupAnim and the expression helpers look it up by
            // this name.
            head.addOrReplaceChild(side > 0 ? "left_ear" : "right_ear", CubeListBuilder.create()
                            .texOffs(0, 0)
                            .addBox(-1.65F, -1.8F, -0.65F, 3.3F, 2.9F, 1.3F)
                            .texOffs(0, 0)
                            .addBox(-1.18F, -3.0F, -0.65F, 2.36F, 1.2F, 1.3F)
                            .texOffs(40, 0)
                            .addBox(-0.58F, -3.9F, -0.65F, 1.16F, 0.9F, 1.3F)
                            .texOffs(40, 24)
                            .addBox(-1.12F, -1.55F, -0.83F, 2.24F, 2.35F, 0.25F)
                            .texOffs(40, 24)
                            .addBox(-0.68F, -2.65F, -0.83F, 1.36F, 1.1F, 0.25F)
                            .texOffs(40, 24)
                            .addBox(-0.3F, -3.4F, -0.83F, 0.6F, 0.75F, 0.25F),
                    PartPose.offsetAndRotation(side * 3.45F, -5.15F, 0.55F, -0.12F, side * 0.35F, side * 0.34F));
        }

        CompanionEyes.add(head, 1.92F, -3.8F, -3.08F, 1.65F, 1.8F);

        // The snout sits in front of and below the head pivot; setupAnim pushes its z forward for
        // the sniff.
        PartDefinition snout = head.addOrReplaceChild("snout", CubeListBuilder.create()
                        .texOffs(80, 0)
                        .addBox(-1.85F, -0.85F, -0.7F, 3.7F, 1.8F, 2.05F)
                        .texOffs(80, 0)
                        .addBox(-1.25F, -0.65F, -2.1F, 2.5F, 1.4F, 1.8F)
                        .texOffs(80, 0)
                        .addBox(-0.82F, -0.5F, -2.9F, 1.64F, 1.05F, 1.4F)
                        .texOffs(0, 24)
                        .addBox(-0.5F, -0.39F, -3.28F, 1.0F, 0.72F, 0.55F)
                        .texOffs(80, 72)
                        .addBox(-0.72F, 0.65F, -2.5F, 1.44F, 0.2F, 0.23F)
                        .texOffs(80, 0)
                        .addBox(-0.5F, 0.83F, -2.47F, 0.44F, 0.65F, 0.45F)
                        .texOffs(80, 0)
                        .addBox(0.06F, 0.83F, -2.47F, 0.44F, 0.65F, 0.45F),
                PartPose.offset(0.0F, -1.9F, -3.25F));
        for (int side : new int[]{-1, 1}) {
            for (int n = 0; n < 3; n++) {
                // For side 1 the box runs from the pivot toward +x and for side -1 it ends at the
                // pivot, so each whisker grows outward. The roll side*(n-1)*0.17 fans the three:
                // with n = 0, 1 and 2 the roll is -0.17, 0 and 0.17 times side.
                snout.addOrReplaceChild("whisker_" + side + "_" + n, CubeListBuilder.create()
                                .texOffs(80, 0)
                                .addBox(side > 0 ? 0.0F : -3.2F, -0.075F, -0.075F, 3.2F, 0.15F, 0.15F),
                        PartPose.offsetAndRotation(side * 1.2F, -0.15F + n * 0.4F, -1.8F,
                                0.0F, side * 0.13F, side * (n - 1) * 0.17F));
            }
        }

        // The cap parents the lamp, so any head motion also carries the lamp and translateToLamp.
        PartDefinition cap = head.addOrReplaceChild("cap", CubeListBuilder.create()
                .texOffs(1, 193)
                .addBox(-3.25F, -1.15F, -2.65F, 6.5F, 1.5F, 5.3F)
                .texOffs(27, 193)
                .addBox(-3.4F, 0.05F, -2.8F, 6.8F, 0.55F, 5.6F)
                .texOffs(54, 193)
                .addBox(-0.35F, -1.25F, -2.7F, 0.7F, 0.12F, 5.4F), PartPose.offset(0.0F, -6.8F, -0.1F));
        // The lamp sits at z -3.1 on the front of the cap, and the flourish tilts it during the
        // inspect taps.
        PartDefinition lamp = cap.addOrReplaceChild("lamp", CubeListBuilder.create()
                .texOffs(80, 48)
                .addBox(-1.4F, -1.35F, -0.7F, 2.8F, 2.7F, 1.1F)
                .texOffs(0, 72)
                .addBox(-1.16F, -1.1F, -0.9F, 2.32F, 2.2F, 0.3F), PartPose.offset(0.0F, -0.4F, -3.1F));
        lamp.addOrReplaceChild("lens", CubeListBuilder.create()
                        .texOffs(0, 168)
                        .addBox(-0.92F, -0.86F, -1.01F, 1.84F, 1.72F, 0.12F),
                PartPose.ZERO);
        for (int side : new int[]{-1, 1}) {
            lamp.addOrReplaceChild("rivet_" + side, CubeListBuilder.create()
                            .texOffs(0, 72)
                            .addBox(-0.14F, -0.14F, -0.15F, 0.28F, 0.28F, 0.2F),
                    PartPose.offset(side * 1.24F, 0.0F, -0.72F));
        }

        // The body pivot is at its top, 11.2 below the rig origin; the lean arc in handleResource
        // pivots 8.6 units below this point, near the bottom of the 9.2-tall main box.
        PartDefinition body = rig.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(80, 0)
                        .addBox(-1.15F, -1.6F, -1.4F, 2.3F, 2.0F, 2.0F)
                        .texOffs(69, 193)
                        .addBox(-3.65F, 0.0F, -2.8F, 7.3F, 9.2F, 5.6F)
                        .texOffs(97, 193)
                        .addBox(-2.25F, -0.45F, -2.35F, 4.5F, 1.0F, 4.5F)
                        .texOffs(1, 210)
                        .addBox(-3.9F, 0.3F, -3.2F, 2.25F, 6.25F, 6.2F)
                        .texOffs(20, 210)
                        .addBox(1.65F, 0.3F, -3.2F, 2.25F, 6.25F, 6.2F)
                        .texOffs(39, 210)
                        .addBox(-1.65F, 0.3F, 2.8F, 3.3F, 6.25F, 0.2F)
                        .texOffs(48, 210)
                        .addBox(-3.95F, 6.5F, -3.1F, 7.9F, 1.2F, 6.2F)
                        .texOffs(0, 72)
                        .addBox(-0.85F, 6.35F, -3.47F, 1.7F, 1.5F, 0.38F)
                        .texOffs(80, 48)
                        .addBox(-0.52F, 6.65F, -3.7F, 1.04F, 0.9F, 0.25F),
                PartPose.offset(0.0F, 11.2F, 0.6F));
        for (int side : new int[]{-1, 1}) {
            body.addOrReplaceChild("vest_edge_" + side, CubeListBuilder.create()
                            .texOffs(79, 210)
                            .addBox(-0.13F, 0.0F, -0.08F, 0.26F, 5.7F, 0.16F),
                    PartPose.offset(side * 1.72F, 0.65F, -3.28F));
            body.addOrReplaceChild("collar_" + side, CubeListBuilder.create()
                            .texOffs(82, 210)
                            .addBox(-0.65F, 0.0F, -0.18F, 1.3F, 1.1F, 0.3F),
                    PartPose.offsetAndRotation(side * 1.05F, 0.1F, -3.0F, 0.0F, 0.0F, side * 0.28F));
            // The arms are children of the body, so body lean and crouch carry the paws, and the
            // hand attachment methods must pass through body before the arm.
            body.addOrReplaceChild(side > 0 ? "left_arm" : "right_arm", CubeListBuilder.create()
                            .texOffs(0, 0)
                            .addBox(-1.55F, -1.0F, -1.7F, 3.1F, 6.8F, 3.4F)
                            .texOffs(88, 210)
                            .addBox(-1.65F, -1.05F, -1.8F, 3.3F, 3.3F, 3.6F)
                            .texOffs(104, 210)
                            .addBox(-1.72F, 1.8F, -1.87F, 3.44F, 0.75F, 3.74F)
                            .texOffs(1, 225)
                            .addBox(-1.57F, 4.85F, -1.88F, 3.14F, 1.3F, 3.76F)
                            .texOffs(40, 24)
                            .addBox(-1.4F, 5.65F, -1.8F, 2.8F, 1.05F, 3.6F),
                    PartPose.offsetAndRotation(side * 4.8F, 1.4F, 0.0F, 0.0F, 0.0F, -side * 0.12F));
            // The legs hang from rig, not body, so the body can crouch while they stay put. The
            // first box leaves out its top face and the last box draws only its top face.
            rig.addOrReplaceChild(side > 0 ? "left_leg" : "right_leg", CubeListBuilder.create()
                            .texOffs(0, 0)
                            .addBox(-1.35F, 0.0F, -1.4F, 2.7F, 4.2F, 3.2F, Set.of(Direction.DOWN,
                                    Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST))
                            .texOffs(17, 225)
                            .addBox(-1.5F, -0.05F, -1.7F, 3.0F, 2.75F, 3.6F)
                            .texOffs(33, 225)
                            .addBox(-1.57F, 2.2F, -1.77F, 3.14F, 0.55F, 3.74F)
                            .texOffs(40, 24)
                            .addBox(-1.5F, 3.2F, -2.7F, 3.0F, 1.0F, 3.2F)
                            .texOffs(0, 0)
                            .addBox(-1.35F, 0.0F, 0.5F, 2.7F, 4.2F, 1.3F, Set.of(Direction.UP)),
                    PartPose.offset(side * 2.15F, 19.8F, 0.3F));
        }
        for (int n = 0; n < 3; n++) {
            body.addOrReplaceChild("vest_button_" + n, CubeListBuilder.create()
                            .texOffs(80, 48)
                            .addBox(-0.18F, -0.18F, -0.1F, 0.36F, 0.36F, 0.2F),
                    PartPose.offset(1.95F, 1.4F + n * 1.55F, -3.32F));
        }

        // An empty pivot on the back of the body; rocking it moves both side pockets together.
        PartDefinition pack = body.addOrReplaceChild("pack", CubeListBuilder.create(),
                PartPose.offset(0.0F, 1.2F, 2.75F));
        for (int side : new int[]{-1, 1}) {
            // Each pocket owns a flap hinged at its front top edge, so xRot on the flap swings it
            // open.
            PartDefinition pocket = pack.addOrReplaceChild("side_pocket_" + side, CubeListBuilder.create()
                            .texOffs(49, 225)
                            .addBox(-0.95F, 0.0F, -0.8F, 1.9F, 2.4F, 1.6F)
                            .texOffs(0, 72)
                            .addBox(-0.2F, 0.65F, 0.8F, 0.4F, 0.55F, 0.2F),
                    PartPose.offset(side * 3.75F, 2.5F, 0.8F));
            pocket.addOrReplaceChild("flap", CubeListBuilder.create()
                            .texOffs(58, 225)
                            .addBox(-1.02F, 0.0F, 0.0F, 2.04F, 0.45F, 1.8F),
                    PartPose.offset(0.0F, -0.2F, -0.85F));
        }
        for (int side : new int[]{-1, 1}) {
            body.addOrReplaceChild("pouch_" + side, CubeListBuilder.create()
                            .texOffs(68, 225)
                            .addBox(-0.85F, 0.0F, -0.7F, 1.7F, 1.9F, 1.4F)
                            .texOffs(77, 225)
                            .addBox(-0.9F, -0.1F, -0.78F, 1.8F, 0.5F, 1.56F)
                            .texOffs(0, 72)
                            .addBox(-0.18F, 0.55F, -0.88F, 0.36F, 0.45F, 0.18F),
                    PartPose.offset(side * 2.65F, 6.4F, -3.2F));
    }

        // Three chained segments, each offset by about the length of its parent's box, so yaw on
        // one also swings every segment after it.
        PartDefinition tail = rig.addOrReplaceChild("tail", CubeListBuilder.create()
                .texOffs(0, 96)
                .addBox(-0.7F, -0.6F, 0.0F, 1.4F, 1.2F, 5.5F),
                PartPose.offsetAndRotation(0.0F, 21.1F, 2.7F, -0.09F, 0.2F, 0.0F));
        PartDefinition middle = tail.addOrReplaceChild("middle", CubeListBuilder.create()
                .texOffs(0, 96)
                .addBox(-0.5F, -0.45F, -0.15F, 1.0F, 0.9F, 5.0F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 5.3F, 0.04F, 0.4F, 0.0F));
        middle.addOrReplaceChild("tip", CubeListBuilder.create()
                .texOffs(0, 96)
                .addBox(-0.3F, -0.3F, -0.15F, 0.6F, 0.6F, 4.2F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 4.7F, 0.06F, 0.5F, 0.0F));

        // The texture size must match the atlas the renderer binds, or every texOffs above will
        // sample the wrong place.
        return LayerDefinition.create(mesh, 128, 256);
    }

    @Override
    public void setupAnim(DeviationRenderState state) {
        super.setupAnim(state);
        // The head has its own rest weight, headRest, so it can settle on a different curve from
        // the body's rest.
        float headRest = CompanionRestMotion.attention(state);
        float t = state.ageInTicks + state.animationOffset;
        float gait = state.walkAnimationPos * 1.2F;
        float rest = CompanionRestMotion.body(state);
        // Work is scaled by (1 - rest), so at full rest the dig pose is gone.
        float work = CompanionMotion.settle(state.workAmount) * (1.0F - rest);
        float handling = resourcePoseAmount(state) * (1.0F - rest);
        // Handling then takes its share from work: with handling 0.25 the dig pose keeps 0.75 of
        // its strength, and at handling 1 the ore pose replaces it.
        work *= 1.0F - handling;
        // Walk speed is capped at 0.8 and fades out while resting or digging. At walk speed 1 with
        // no rest or work it is 0.8, and with carryLoad 1 it becomes 0.8 * 0.86 = 0.688.
        float speed = Math.min(state.walkAnimationSpeed, 0.8F) * (1.0F - rest) * (1.0F - work);
        float breath = CompanionMotion.breath(t, 82.0F);
        speed *= 1.0F - state.carryLoad * 0.14F;
        float stride = CompanionMotion.stride(gait, 0.38F);
        // A 0 or 1 value so floor mining can be used directly as a lerp weight and a multiplier.
        float floorWork = state.floorMining ? 1.0F : 0.0F;

        // The look angles are scaled down to 0.55 and 0.7, and the dig and rest layers below blend
        // them away.
        head.xRot = state.xRot * Mth.DEG_TO_RAD * 0.55F;
        head.yRot = state.yRot * Mth.DEG_TO_RAD * 0.7F;
        head.zRot = Mth.sin(t * 0.035F) * 0.022F * (1.0F - work);
        float sniff = Math.max(0.0F, Mth.sin(t * 0.1F)) * Mth.sin(t * 0.5F);
        // The max(0, ...) gate allows sniffing only in the positive half of the slow wave, and
        // within that half the fast wave twitches the snout forward by up to 0.085.
        snout.z -= sniff * 0.085F * (1.0F - rest) * (1.0F - work);
        // As headRest rises, the blink value is traded for a nearly closed 0.12.
        eyes.yScale = Mth.lerp(headRest, CompanionMotion.blink(t, 149.0F), 0.12F);
        leftEar.zRot += (Mth.sin(t * 0.055F) * 0.018F
                + CompanionMotion.earFlick(t, 137.0F) * 0.075F) * (1.0F - rest) * (1.0F - work)
                * (1.0F - handling);
        rightEar.zRot -= (Mth.sin(t * 0.055F + 0.8F) * 0.018F
                + CompanionMotion.earFlick(t + 45.0F, 173.0F) * 0.06F)
                * (1.0F - rest) * (1.0F - work) * (1.0F - handling);
        // Breathing bob only shows when standing still, and the stride bob scales with speed. The
        // rest * 1.2 term is removed again in the rest branch below.
        rig.y = breath * 0.065F * (1.0F - speed) - CompanionMotion.strideBob(gait) * speed * 0.18F
                + rest * 1.2F;
        // Every gait term is multiplied by speed, so all walk motion is zero while standing,
        // digging or resting.
        rig.zRot = Mth.sin(gait) * speed * 0.028F;
        body.yRot = -stride * speed * 0.035F;
        leftLeg.xRot = stride * speed * 0.72F;
        // Adding PI puts the right leg half a cycle behind the left.
        rightLeg.xRot = CompanionMotion.stride(gait + Mth.PI, 0.38F) * speed * 0.72F;
        leftLeg.y -= CompanionMotion.walkLift(gait, 0.38F) * speed * 0.45F;
        rightLeg.y -= CompanionMotion.walkLift(gait + Mth.PI, 0.38F) * speed * 0.45F;
        // Kept so the rest branch can take this lift back out and put in the lift for its own leg
        // angle.
        float leftWalkLift = CompanionMotion.soleLift(leftLeg.xRot, 4.2F, 2.7F, 1.8F);
        float rightWalkLift = CompanionMotion.soleLift(rightLeg.xRot, 4.2F, 2.7F, 1.8F);
        leftLeg.y -= leftWalkLift;
        rightLeg.y -= rightWalkLift;
        // The arms use opposite signs of cos, so they swing against each other, and the right arm
        // keeps a base pitch of -0.18.
        leftArm.xRot = -Mth.cos(gait - 0.35F) * speed * 0.5F - breath * 0.012F;
        rightArm.xRot = -0.18F + Mth.cos(gait - 0.3F) * speed * 0.3F;
        leftArm.zRot -= breath * 0.015F;
        rightArm.zRot += breath * 0.015F;

        // Each tail segment lags the previous one by 0.8 rad, so the wave travels toward the tip.
        // Rest fades the wave and adds a fixed curl of 0.35, 0.2 and 0.2.
        tail.yRot += Mth.sin(t * 0.065F) * 0.13F * (1.0F - rest)
                + Mth.sin(gait - 0.4F) * speed * 0.12F + rest * 0.35F;
        tailMiddle.yRot += Mth.sin(t * 0.065F - 0.8F) * 0.15F * (1.0F - rest) + rest * 0.2F;
        tailTip.yRot += Mth.sin(t * 0.065F - 1.6F) * 0.17F * (1.0F - rest) + rest * 0.2F;
        pack.zRot = Mth.sin(gait - 0.35F) * speed * 0.025F;
        pack.xRot = Mth.sin(gait * 2.0F - 0.4F) * speed * 0.016F;

        // A negative miningTime counts as unset, and workTime drives the strike instead.
        float miningTime = state.miningTime >= 0.0F ? state.miningTime : state.workTime;
        float lift = MiningMotion.lift(miningTime);
        float contact = MiningMotion.contact(miningTime);
        // With work 1, floor mining and no contact, the body pitches 0.13, drops 2.1 and moves
        // forward 3.8.
        body.xRot = work * (0.05F + contact * 0.018F + floorWork * 0.08F);
        body.y += work * floorWork * 2.1F;
        body.z -= work * (2.1F + floorWork * 1.7F + contact * 0.1F);
        // At work 1 the look angles are gone: pitch goes to a fixed target while yaw and roll are
        // scaled to zero.
        head.xRot = Mth.lerp(work, head.xRot, 0.12F + floorWork * 0.4F + contact * 0.025F);
        head.yRot *= 1.0F - work;
        head.zRot *= 1.0F - work;
        head.y += work * floorWork * 2.6F;
        head.z -= work * (2.1F + floorWork * 1.4F + contact * 0.1F);
        // The pick arm and the offhand animate independently; the strike swings in a forward arc,
        // aimed lower when mining the floor.
        rightArm.xRot = Mth.lerp(work,
                rightArm.xRot, Mth.lerp(floorWork,
                        -0.12F - lift * 1.45F, 0.25F - lift * 1.35F));
        // With lift 1 the pitch target above is -1.57 against a wall and -1.10 on the floor. The
        // yaw here grows with lift, is pulled back by contact, and is zero when not working.
        rightArm.yRot = work * (lift * 0.08F - contact * 0.025F);
        rightArm.zRot = Mth.lerp(work, rightArm.zRot, 0.12F);
        leftArm.xRot = Mth.lerp(work, leftArm.xRot, -0.12F - contact * 0.08F);
        leftArm.zRot = Mth.lerp(work, leftArm.zRot, -0.12F);
        // Lean back slightly while the pick rises, before it makes contact.
        float windup = work * lift * (1.0F - contact);
        body.xRot -= windup * 0.055F;
        body.z += windup * 0.25F;
        head.z += windup * 0.25F;
        head.xRot += windup * 0.035F;
        leftArm.xRot -= windup * 0.14F;
        // A measured recovery after the strike: enough giving to read as contact, not bouncing.
        float recover = work * CompanionMotion.settle((miningTime % 18.0F - 11.0F) / 1.5F)
                * (1.0F - CompanionMotion.settle((miningTime % 18.0F - 12.5F) / 5.5F));
        // The recovery repeats every 18 units of miningTime; the first settle argument crosses
        // zero at 11 and the second at 12.5, so the give follows each strike.
        body.xRot += recover * 0.025F;
        head.xRot -= recover * 0.025F;
        pack.xRot += work * contact * 0.025F;
        tailTip.yRot += work * contact * 0.035F;

        // Gathering remains a subtle search rather than competing with taking an ore.
        if (state.gathering >= 0.0F && !state.resting && !resourceAction(state)) {
            // It runs only when not resting and when no ore action is playing, so it never fights
            // handleResource for the left arm.
            float progress = Mth.clamp(state.gathering, 0.0F, 1.0F);
            // Search is sin² of progress*PI: 0 at progress 0 and 1, and 1 at progress 0.5, where
            // the head reaches pitch 0.2.
            float search = Mth.square(Mth.sin(progress * Mth.PI));
            head.xRot = Mth.lerp(search, head.xRot, 0.2F);
            leftArm.xRot = Mth.lerp(search, leftArm.xRot,
                    -0.8F + CompanionMotion.settle(progress) * 0.65F);
        }
        // Personality flourish: the left arm is raised and held with two small taps.
        if (state.personalityTime >= 0.0F && state.personalityTime < 72.0F
                && state.personalityAmount > 0.0F) {
            // The flourish plays only while personalityTime is in the 72-tick window [0, 72).
            float idle = state.personalityTime;
            // It fades with rest, work and handling, and drops by at most 0.8 * 0.45 = 0.36 while
            // walking, so at full walk speed it keeps 0.64.
            float appreciation = CompanionMotion.settle(state.personalityAmount)
                    * (1.0F - rest) * (1.0F - work)
                    * (1.0F - Mth.clamp(state.walkAnimationSpeed, 0.0F, 0.8F) * 0.45F)
                    * (1.0F - handling);
            // A gathering in progress suppresses the flourish by the same sin² curve the search
            // uses, fully at the midpoint of the gathering.
            if (state.gathering >= 0.0F) {
                appreciation *= 1.0F - Mth.square(Mth.sin(
                        Mth.clamp(state.gathering, 0.0F, 1.0F) * Mth.PI));
            }
            // The first settle argument reaches 1 at tick 14. The second is 0 at tick 52 and 1 at
            // tick 72, which is the end of the window.
            float raise = CompanionMotion.settle(idle / 14.0F)
                    * (1.0F - CompanionMotion.settle((idle - 52.0F) / 20.0F)) * appreciation;
            // Two 9-tick pulses peak at ticks 24.5 and 40.5 and are zero elsewhere; these are the
            // two taps.
            float inspect = idle >= 20.0F && idle < 29.0F
                    ? Mth.square(Mth.sin((idle - 20.0F) * Mth.PI / 9.0F))
                    : idle >= 36.0F && idle < 45.0F
                    ? Mth.square(Mth.sin((idle - 36.0F) * Mth.PI / 9.0F)) : 0.0F;
            leftArm.xRot = Mth.lerp(raise, leftArm.xRot, -2.76F - inspect * 0.025F);
            leftArm.yRot = Mth.lerp(raise, leftArm.yRot, 0.04F);
            leftArm.zRot = Mth.lerp(raise, leftArm.zRot, 0.1F);
            leftArm.y -= raise * 1.35F;
            leftArm.z -= raise * 2.15F;
            // raise*(1-raise)*4 is 0 at raise 0 and 1 and peaks at +1.0 when raise is 0.5, so the
            // arm swings outward only while going up or down.
            leftArm.x += raise * (1.0F - raise) * 4.0F;
            head.xRot = Mth.lerp(raise, head.xRot, 0.025F);
            head.yRot = Mth.lerp(raise, head.yRot, -0.05F);
            head.zRot = Mth.lerp(raise, head.zRot, 0.29F);
            eyes.y -= raise * 0.09F;
            lamp.xRot += raise * inspect * 0.035F;
            lamp.zRot += raise * inspect * 0.018F;
            leftEar.zRot += raise * inspect * 0.055F;
            tailTip.yRot += raise * Mth.sin(idle * 0.12F) * 0.045F;
        }

        // It runs after the flourish so the ore pose can override the left arm, and before rest so
        // rest has the last word; it returns at once when handling is 0.
        handleResource(state, handling);

        // Rest comes after every other layer, so at rest 1 each lerp here lands fully on its sleep
        // target.
        if (rest > 0.0F) {
            float sleepBreath = CompanionMotion.sleepBreath(t);
            // Subtracts the rest * 1.2 added above, then eases toward 0 and adds rest * 2.1. At
            // rest 1, rig.y ends at 2.1.
            rig.y = Mth.lerp(rest, rig.y - rest * 1.2F, 0.0F) + rest * 2.1F;
            rig.zRot *= 1.0F - rest;
            body.xRot = Mth.lerp(rest, body.xRot, -0.065F + sleepBreath * 0.012F);
            body.yRot *= 1.0F - rest;
            body.y += rest * sleepBreath * 0.13F;
            // Head, ears and eyes use headRest rather than rest, so the face can settle on its own
            // curve.
            head.xRot = Mth.lerp(headRest, head.xRot, 0.36F + sleepBreath * 0.028F);
            head.yRot *= 1.0F - headRest;
            head.zRot = Mth.lerp(headRest, head.zRot, -0.115F + sleepBreath * 0.012F);
            head.y += rest * (0.3F + sleepBreath * 0.1F);
            leftEar.xRot = Mth.lerp(headRest, leftEar.xRot, -0.2F + sleepBreath * 0.009F);
            rightEar.xRot = Mth.lerp(headRest, rightEar.xRot, -0.24F + sleepBreath * 0.009F);
            leftEar.zRot = Mth.lerp(headRest, leftEar.zRot, 0.36F);
            rightEar.zRot = Mth.lerp(headRest, rightEar.zRot, -0.38F);
            eyes.yScale = Mth.lerp(headRest, eyes.yScale, 0.08F);
            leftArm.xRot = Mth.lerp(rest, leftArm.xRot, -0.40F + sleepBreath * 0.01F);
            rightArm.xRot = Mth.lerp(rest, rightArm.xRot, -0.44F + sleepBreath * 0.01F);
            leftArm.zRot = Mth.lerp(rest, leftArm.zRot, -0.18F);
            rightArm.zRot = Mth.lerp(rest, rightArm.zRot, 0.18F);
            leftArm.yRot *= 1.0F - rest;
            rightArm.yRot *= 1.0F - rest;
            leftLeg.xRot = Mth.lerp(rest, leftLeg.xRot, -0.62F);
            rightLeg.xRot = Mth.lerp(rest, rightLeg.xRot, -0.72F);
            // The argument reaches 1 at rest 0.5, so the legs slide forward before the rest of the
            // sleep pose has finished.
            float dropped = CompanionMotion.settle(Math.min(1.0F, rest * 2.0F));
            leftLeg.z -= dropped * 2.4F;
            rightLeg.z -= dropped * 2.4F;
            // The legs are rig children, so the rig drop also lowers them. Subtracting the drop
            // keeps them planted, clamped at 0 so a raised rig never pushes them down. The walk
            // lift taken off earlier is added back and replaced by the lift for the resting leg
            // pitch.
            float restGround = Math.max(0.0F, rig.y);
            leftLeg.y -= restGround + CompanionMotion.soleLift(leftLeg.xRot, 4.2F, 2.7F, 1.8F) - leftWalkLift;
            rightLeg.y -= restGround + CompanionMotion.soleLift(rightLeg.xRot, 4.2F, 2.7F, 1.8F) - rightWalkLift;
            tail.xRot = Mth.lerp(rest, tail.xRot, 0.04F);
            tailMiddle.xRot += rest * sleepBreath * 0.005F;
            tailTip.xRot += rest * sleepBreath * 0.008F;
            pack.xRot = Mth.lerp(rest, pack.xRot, sleepBreath * 0.008F);
            pack.zRot *= 1.0F - rest;
        }
        // The shared helpers run after all rat-specific posing, so they get the finished pose of
        // the parts handed to them, and CompanionEyes.finish runs last.
        CompanionLifeMotion.apply(state, gait, 0.38F, 0.85F, rig, body, head,
                true, null, null, leftLeg, rightLeg, tail);
        CampfirePresentation.pose(state, head, eyes, rightArm);
        CompanionExpressionPresentation.apply(state, CompanionKind.MINER, head, eyes, leftEar, rightEar, tail);
        CompanionEyes.finish(eyes);
    }

    /**
     * Action 11 takes the pickup branch in handleResource, and 12 takes the other branch.
     */
    private static boolean resourceAction(DeviationRenderState state) {
        return state.workVisualAction == 11 || state.workVisualAction == 12;
    }

    /**
     * Public so other code can get the same blend this model uses. It returns 0 outside an ore
     * action, for a negative phase, while resting, or once deathTime is positive.
     */
    public static float resourcePoseAmount(DeviationRenderState state) {
        if (!resourceAction(state) || state.workVisualPhase < 0.0F || state.resting
                || state.deathTime > 0.0F) {
            return 0.0F;
        }
        // The fade-in argument runs from 0 to 1 over phase 0 to 0.12, and the fade-out argument
        // from 0 to 1 over 0.88 to 1.0. At phase 0.5 the arguments are about 4.17 and -3.17.
        float phase = state.workVisualPhase;
        return CompanionMotion.settle(phase / 0.12F)
                * (1.0F - CompanionMotion.settle((phase - 0.88F) / 0.12F));
    }

    /**
     * Each target is blended by amount, so a partial handling weight gives a partial ore pose.
     */
    private void handleResource(DeviationRenderState state, float amount) {
        if (amount <= 0.0F) return;
        float phase = state.workVisualPhase;
        boolean pickup = state.workVisualAction == 11;
        // The pickup crouches early, with windows starting at phase 0 and 0.30. The other action
        // crouches mid-way, starting at 0.42 and 0.68.
        float crouch = pickup
                ? CompanionMotion.settle(phase / 0.22F)
                        * (1.0F - CompanionMotion.settle((phase - 0.30F) / 0.22F))
                : CompanionMotion.settle((phase - 0.42F) / 0.20F)
                        * (1.0F - CompanionMotion.settle((phase - 0.68F) / 0.20F));
        float grip = pickup
                ? CompanionMotion.settle((phase - 0.48F) / 0.25F)
                : CompanionMotion.settle((phase - 0.25F) / 0.31F);
        // The arm pitch swings with grip: from -0.85 to 1.20 for pickup, and from 1.20 to -0.95
        // for the other action.
        float reach = pickup
                ? Mth.lerp(grip, -0.85F, 1.20F)
                : Mth.lerp(grip, 1.20F, -0.95F);
        float ready = pickup
                ? CompanionMotion.settle(phase / 0.20F)
                : CompanionMotion.settle(phase / 0.25F);
        float recover = CompanionMotion.settle((phase - (pickup ? 0.76F : 0.72F))
                / (pickup ? 0.24F : 0.28F));
        // Ready blends in from the neutral -0.12 and recover blends back to it. With ready 1 and
        // recover 0 the full reach is used; with recover 1 it is -0.12 again.
        reach = Mth.lerp(recover, Mth.lerp(ready, -0.12F, reach), -0.12F);
        // sin² of grip*PI peaks at grip 0.5, tucking the arm in by up to 0.28 extra roll midway
        // through the grip.
        float house = Mth.square(Mth.sin(grip * Mth.PI));
        leftArm.xRot = Mth.lerp(amount, leftArm.xRot, reach);
        leftArm.zRot = Mth.lerp(amount, leftArm.zRot, -0.12F - house * 0.28F);
        leftArm.yRot *= 1.0F - amount;

        // The head is a child of the rig, not of the body; carry its pivot through the body's
        // lean so it stays attached to the body while bending.
        float headX = head.x - body.x;
        float headY = head.y - body.y;
        float headZ = head.z - body.z;
        // Only the pickup lowers the rig; the other action only bends the body.
        float lower = pickup ? crouch * 0.8F * amount : 0.0F;
        // Measured before the legs are re-pitched, so the difference below adds only the extra
        // sole lift from the crouch angle.
        float resourceLeftLift = CompanionMotion.soleLift(leftLeg.xRot, 4.2F, 2.7F, 1.8F);
        float resourceRightLift = CompanionMotion.soleLift(rightLeg.xRot, 4.2F, 2.7F, 1.8F);
        rig.y += lower;
        leftLeg.xRot -= lower * 0.22F;
        rightLeg.xRot += lower * 0.14F;
        // Subtracting lower cancels the rig drop above for the legs, so only the torso crouches.
        leftLeg.y -= lower + CompanionMotion.soleLift(leftLeg.xRot, 4.2F, 2.7F, 1.8F)
                - resourceLeftLift;
        rightLeg.y -= lower + CompanionMotion.soleLift(rightLeg.xRot, 4.2F, 2.7F, 1.8F)
                - resourceRightLift;
        // At crouch 1 and amount 1 the pitch is 0.54 for pickup and 0.65 otherwise.
        float turn = crouch * (pickup ? 0.54F : 0.65F) * amount;
        // The body pitches about a point 8.6 below its pivot, so the pivot travels on that arc.
        // With turn 0.54 it drops 8.6 * (1 - cos) ≈ 1.22 and moves forward 8.6 * sin ≈ 4.42.
        body.y += crouch * 0.6F * amount + 8.6F * (1.0F - Mth.cos(turn));
        body.z -= 8.6F * Mth.sin(turn);
        body.xRot += turn;
        // Translate, then Z, Y, X rotation: the same order a part's own transform uses, kept in
        // model units because the head offset is in model units too.
        resourceJoint.identity().translate(body.x, body.y, body.z)
                .rotateZYX(body.zRot, body.yRot, body.xRot);
        // The head offset was taken from the body before the lean, so this places the head pivot
        // where the leaning body now carries it; the head's rotation is not inherited and is set
        // on its own below.
        resourceJoint.transformPosition(resourcePoint.set(headX, headY, headZ));
        head.x = resourcePoint.x;
        head.y = resourcePoint.y;
        head.z = resourcePoint.z;
        // A short downward glance for pickup, from about phase 0.28 to 0.58.
        float lookDown = pickup
                ? CompanionMotion.settle((phase - 0.28F) / 0.10F)
                        * (1.0F - CompanionMotion.settle((phase - 0.48F) / 0.10F)) : 0.0F;
        head.xRot = Mth.lerp(amount, head.xRot, 0.12F + crouch * 0.38F + lookDown * 0.10F);
        head.yRot = Mth.lerp(amount, head.yRot, -lookDown * 0.12F);
        // The right arm is a body child; subtracting turn cancels the lean, so its pitch stays
        // near -0.25 while the body tips.
        rightArm.xRot = Mth.lerp(amount, rightArm.xRot, -0.25F - turn);
        rightArm.yRot *= 1.0F - amount;
        rightArm.zRot = Mth.lerp(amount, rightArm.zRot, 0.16F);
        // Pickup opens the flap after the grip, from about phase 0.52 to 0.92; the other action
        // opens it at the start and closes it from about 0.32.
        float flap = pickup
                ? CompanionMotion.settle((phase - 0.52F) / 0.14F)
                        * (1.0F - CompanionMotion.settle((phase - 0.78F) / 0.14F))
                : CompanionMotion.settle(phase / 0.20F)
                        * (1.0F - CompanionMotion.settle((phase - 0.32F) / 0.17F));
        orePocketFlap.xRot = flap * 0.7F * amount;
        pack.zRot *= 1.0F - amount;
        pack.xRot *= 1.0F - amount;
    }

    /**
     * Call this after setupAnim: it replays root, rig, body and left arm, the same chain the part
     * hierarchy uses, so the pose stack ends at the posed left arm. The final offset is in block
     * units: 0.3625 and -0.13125 are 5.8 and -2.1 model units.
     */
    public void translateToWorkHand(PoseStack poses) {
        root.translateAndRotate(poses);
        rig.translateAndRotate(poses);
        body.translateAndRotate(poses);
        leftArm.translateAndRotate(poses);
        // Move from the left arm pivot down to its paw.
        poses.translate(0.0F, 0.36250F, -0.13125F);
    }

    public void translateToRightHand(PoseStack poses) {
        root.translateAndRotate(poses);
        rig.translateAndRotate(poses);
        body.translateAndRotate(poses);
        rightArm.translateAndRotate(poses);
        // 0.371875 blocks is 5.95 model units down the arm, near the bottom of its boxes.
        poses.translate(0.0F, 0.371875F, 0.0F);
    }

    /**
     * Gives callers the lens part itself; it is never changed in setupAnim.
     */
    public ModelPart lampLens() {
        return lampLens;
    }

    /**
     * The chain root, rig, head, cap and lamp follows the parents the lamp was built under; after
     * it, the pose stack sits at the lamp pivot.
     */
    public void translateToLamp(PoseStack poses) {
        root.translateAndRotate(poses);
        rig.translateAndRotate(poses);
        head.translateAndRotate(poses);
        cap.translateAndRotate(poses);
        lamp.translateAndRotate(poses);
    }

    /**
     * Roasting uses the same right-paw point as translateToRightHand, matching the arm that
     * CampfirePresentation.pose is given.
     */
    @Override
    public void translateToRoastingHand(PoseStack poses) {
        translateToRightHand(poses);
    }
}
