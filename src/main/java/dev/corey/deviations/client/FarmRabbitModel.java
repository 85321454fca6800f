/*
 * Builds and animates a blocky rabbit farmer model with a scarf, coat, ears, a seedling it can
 * hold and a rope-handled watering bucket on its right arm. createBodyLayer creates the named part
 * tree that the constructor looks up, and setupAnim poses it once per frame from a
 * DeviationRenderState. It lays down a walk, breath, work and rest pose first, then lets each
 * chore routine (inspect, sow, finish, pack, water) blend over it in a fixed order. Shared
 * companion helpers apply last. The public translate and origin methods rebuild the same part
 * chain on a PoseStack so other renderers can place items, seeds or water at the hand or bucket
 * lip.
 */
package dev.corey.deviations.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.WorkVisual;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Also serves as a CampfireModel, so it supplies a roasting-hand transform alongside the normal
 * entity model.
 */
public final class FarmRabbitModel extends EntityModel<DeviationRenderState> implements CampfireModel {
    /**
     * Sowing phase at which the seed-release ramp starts; plantSeeds also uses it as the start of
     * the arm's return to idle, so the throw and the recovery begin together.
     */
    public static final float PLANT_RELEASE_PHASE = 0.46F;
    /**
     * Sowing phase at which plantingReleaseProgress reaches its full value; with the start at
     * 0.46, the release spans 0.2 of the phase.
     */
    public static final float PLANT_RELEASE_END_PHASE = 0.66F;
    /**
     * Parent of every other part, so moving it shifts the whole figure; legs hang directly from it
     * while arms, head and scarf hang from upper.
     */
    private final ModelPart rig;
    private final ModelPart upper;
    private final ModelPart head;
    private final ModelPart leftArm;
    private final ModelPart rightArm;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;
    private final ModelPart leftEar;
    private final ModelPart rightEar;
    private final ModelPart eyes;
    private final ModelPart scarfTail;
    private final ModelPart seedlingMount;
    private final ModelPart seedling;
    /**
     * Bucket chain, ordered mount, yaw, balance, upright, then bucket and handle; each link undoes
     * one axis of the arm or body rotation so the bucket can hang level.
     */
    private final ModelPart bucketMount;
    private final ModelPart bucketYaw;
    private final ModelPart bucketBalance;
    private final ModelPart bucketUpright;
    private final ModelPart bucketHandle;
    private final ModelPart bucket;
    private final ModelPart bucketWater;
    /**
     * Each getChild name must match a name given in createBodyLayer or wateringBucket; a missing
     * name makes the lookup throw when the model is built.
     */
    public FarmRabbitModel(ModelPart root) { super(root);
        rig = root.getChild("rig"); upper = rig.getChild("upper"); head = upper.getChild("head");
        leftArm = upper.getChild("left_arm"); rightArm = upper.getChild("right_arm"); leftLeg = rig.getChild("left_leg");
        rightLeg = rig.getChild("right_leg"); leftEar = head.getChild("left_ear"); rightEar = head.getChild("right_ear");
        eyes = head.getChild("eyes"); scarfTail = upper.getChild("scarf_tail"); seedlingMount = rightArm.getChild("seedling_mount");
        seedling = seedlingMount.getChild("seedling"); bucketMount = rightArm.getChild("bucket_mount");
        bucketYaw = bucketMount.getChild("bucket_yaw"); bucketBalance = bucketYaw.getChild("bucket_balance");
        bucketUpright = bucketBalance.getChild("bucket_upright");
        bucketHandle = bucketUpright.getChild("bucket_handle");
        bucket = bucketUpright.getChild("bucket"); bucketWater = bucket.getChild("water");
    }
    /**
     * Part sizes and offsets are in model pixels, with 16 to a block and y pointing down; the
     * layer uses a 512 by 512 texture.
     */
    public static LayerDefinition createBodyLayer() { var mesh=new MeshDefinition(); var rig=mesh.getRoot().addOrReplaceChild("rig",CubeListBuilder.create(),PartPose.ZERO);
        // The trailing .5F, .5F on each box set the texture scale, halving the UV footprint of
        // these boxes, unlike the bucket boxes, which use the default scale.
        var upper=rig.addOrReplaceChild("upper",CubeListBuilder.create().texOffs(1,81).addBox(-3.5F,-1F,-2.85F,7F,8.2F,5.7F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(29,81).addBox(-3.7F,-.75F,-3.04F,7.4F,3.8F,6.08F,CubeDeformation.NONE,.5F,.5F).texOffs(58,81).addBox(-3.8F,3F,-3.2F,7.6F,4.5F,6.4F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(88,81).addBox(-2.45F,.45F,-3.27F,4.9F,5.1F,.3F,CubeDeformation.NONE,.5F,.5F).texOffs(101,81).addBox(-3.76F,-.65F,-2.9F,.78F,4.5F,5.8F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(117,81).addBox(2.98F,-.65F,-2.9F,.78F,4.5F,5.8F,CubeDeformation.NONE,.5F,.5F).texOffs(133,81).addBox(-1.5F,4.5F,-3.64F,3F,2.1F,.45F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(142,81).addBox(-1.6F,4.35F,-3.7F,3.2F,.4F,.5F,CubeDeformation.NONE,.5F,.5F).texOffs(152,81).addBox(-2.8F,.5F,-3.49F,.35F,.35F,.2F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(156,81).addBox(2.45F,.5F,-3.49F,.35F,.35F,.2F,CubeDeformation.NONE,.5F,.5F), PartPose.offset(0,13,0));
        // Hem names end in -1 and 1 so setupAnim can rebuild them as "coat_hem_"+side while
        // looping over side values -1 and 1.
        upper.addOrReplaceChild("coat_hem_-1",CubeListBuilder.create().texOffs(160,81).addBox(-1.9F,0,-.35F,3.8F,2.1F,.8F,CubeDeformation.NONE,.5F,.5F).texOffs(172,81).addBox(-1.93F,1.55F,-.4F,3.86F,.65F,.9F,CubeDeformation.NONE,.5F,.5F),PartPose.offsetAndRotation(-1.92F,5.6F,-3.32F,-.035F,0,.035F));
        upper.addOrReplaceChild("coat_hem_1",CubeListBuilder.create().texOffs(184,81).addBox(-1.9F,0,-.35F,3.8F,2.1F,.8F,CubeDeformation.NONE,.5F,.5F).texOffs(196,81).addBox(-1.93F,1.55F,-.4F,3.86F,.65F,.9F,CubeDeformation.NONE,.5F,.5F),PartPose.offsetAndRotation(1.92F,5.6F,-3.32F,-.035F,0,-.035F));
        upper.addOrReplaceChild("pinafore_back_hem",CubeListBuilder.create().texOffs(208,81).addBox(-3.85F,0,-.2F,7.7F,.65F,.75F,CubeDeformation.NONE,.5F,.5F),PartPose.offset(0,7.12F,3.1F));
        upper.addOrReplaceChild("scarf",CubeListBuilder.create().texOffs(227,81).addBox(-2.9F,-.9F,-2.95F,5.8F,.85F,5.9F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(1,97).addBox(-1.45F,-.1F,-3.8F,1.1F,1.1F,.65F,CubeDeformation.NONE,.5F,.5F).texOffs(7,97).addBox(.35F,-.1F,-3.8F,1.1F,1.1F,.65F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(13,97).addBox(-.39F,.05F,-3.99F,.78F,.78F,.85F,CubeDeformation.NONE,.5F,.5F),PartPose.ZERO);
        upper.addOrReplaceChild("scarf_tail",CubeListBuilder.create().texOffs(19,97).addBox(-1.05F,0,-.2F,.65F,1.55F,.4F,CubeDeformation.NONE,.5F,.5F).texOffs(24,97).addBox(.25F,0,-.2F,.65F,1.3F,.4F,CubeDeformation.NONE,.5F,.5F),PartPose.offsetAndRotation(0,.78F,-3.8F,.08F,0,.06F));
        upper.addOrReplaceChild("tail",CubeListBuilder.create().texOffs(29,97).addBox(-1F,-.9F,0,2,1.8F,1.9F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(29,97).addBox(-1.4F,-.6F,.2F,.4F,1.2F,1.45F,CubeDeformation.NONE,.5F,.5F).texOffs(29,97).addBox(1,-.6F,.2F,.4F,1.2F,1.45F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(29,97).addBox(-.8F,-1.25F,.25F,1.6F,.35F,1.3F,CubeDeformation.NONE,.5F,.5F).texOffs(29,97).addBox(-.8F,.9F,.25F,1.6F,.35F,1.3F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(42,97).addBox(-.8F,-.7F,1.9F,1.6F,1.4F,.45F,CubeDeformation.NONE,.5F,.5F).texOffs(42,97).addBox(-.5F,-.4F,2.35F,1,.8F,.2F,CubeDeformation.NONE,.5F,.5F),PartPose.offset(0,5.6F,3));
        var head=upper.addOrReplaceChild("head",CubeListBuilder.create().texOffs(50,97).addBox(-3.8F,-6.75F,-3.2F,7.6F,6.8F,6.3F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(80,97).addBox(-3.2F,-7.15F,-2.7F,6.4F,.65F,5.3F,CubeDeformation.NONE,.5F,.5F).texOffs(106,97).addBox(-4,-3.1F,-3.23F,1.6F,3.3F,4.5F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(121,97).addBox(2.4F,-3.1F,-3.23F,1.6F,3.3F,4.5F,CubeDeformation.NONE,.5F,.5F).texOffs(136,97).addBox(-2.6F,-2.25F,-4.33F,5.2F,2.1F,1.35F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(152,97).addBox(-1.7F,-2.5F,-4.64F,3.4F,1.3F,.85F,CubeDeformation.NONE,.5F,.5F).texOffs(163,97).addBox(-.1F,-1.65F,-4.72F,.2F,.66F,.16F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(166,97).addBox(-.49F,-.4F,-4.54F,.43F,.55F,.24F,CubeDeformation.NONE,.5F,.5F).texOffs(170,97).addBox(.06F,-.4F,-4.54F,.43F,.55F,.24F,CubeDeformation.NONE,.5F,.5F),PartPose.offset(0,-1,-.6F));
        head.addOrReplaceChild("nose",CubeListBuilder.create().texOffs(174,97).addBox(-.62F,-.36F,-.29F,1.24F,.72F,.58F,CubeDeformation.NONE,.5F,.5F),PartPose.offset(0,-2.15F,-4.78F));
        head.addOrReplaceChild("brow_-1",CubeListBuilder.create().texOffs(180,97).addBox(-.6F,-.11F,-.1F,1.2F,.22F,.2F,CubeDeformation.NONE,.5F,.5F),PartPose.offsetAndRotation(-2.2F,-5.2F,-3.39F,0,0,-.04F));
        head.addOrReplaceChild("whisker_-1_0",CubeListBuilder.create().texOffs(185,97).addBox(-2.3F,-.04F,-.04F,2.3F,.08F,.08F,CubeDeformation.NONE,.5F,.5F),PartPose.offsetAndRotation(-2.1F,-1.65F,-4.4F,0,.06F,.085F));
        head.addOrReplaceChild("whisker_-1_1",CubeListBuilder.create().texOffs(192,97).addBox(-2.3F,-.04F,-.04F,2.3F,.08F,.08F,CubeDeformation.NONE,.5F,.5F),PartPose.offsetAndRotation(-2.1F,-1.15F,-4.4F,0,.06F,-.085F));
        head.addOrReplaceChild("brow_1",CubeListBuilder.create().texOffs(199,97).addBox(-.6F,-.11F,-.1F,1.2F,.22F,.2F,CubeDeformation.NONE,.5F,.5F),PartPose.offsetAndRotation(2.2F,-5.2F,-3.39F,0,0,.04F));
        head.addOrReplaceChild("whisker_1_0",CubeListBuilder.create().texOffs(204,97).addBox(0,-.04F,-.04F,2.3F,.08F,.08F,CubeDeformation.NONE,.5F,.5F),PartPose.offsetAndRotation(2.1F,-1.65F,-4.4F,0,-.06F,-.085F));
        head.addOrReplaceChild("whisker_1_1",CubeListBuilder.create().texOffs(211,97).addBox(0,-.04F,-.04F,2.3F,.08F,.08F,CubeDeformation.NONE,.5F,.5F),PartPose.offsetAndRotation(2.1F,-1.15F,-4.4F,0,-.06F,.085F));
        // The constructor looks up an "eyes" child of the head, and this call is the only line
        // here that can supply it.
        CompanionEyes.add(head,2.2F,-3.95F,-3.37F,1.65F,2);
        head.addOrReplaceChild("left_ear",CubeListBuilder.create().texOffs(218,97).addBox(-1.1F,-7.8F,-.58F,2.2F,8.2F,1.16F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(227,97).addBox(-.78F,-8.35F,-.48F,1.56F,.8F,.96F,CubeDeformation.NONE,.5F,.5F).texOffs(235,97).addBox(-.57F,-7.3F,-.69F,1.14F,7,.18F,CubeDeformation.NONE,.5F,.5F)
                ,PartPose.offsetAndRotation(2.6F,-6.4F,.1F,-.04F,.03F,.08F));
        var ear=head.addOrReplaceChild("right_ear",CubeListBuilder.create().texOffs(240,97).addBox(-1.1F,-5.4F,-.58F,2.2F,5.8F,1.16F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(249,97).addBox(-.78F,-5.95F,-.48F,1.56F,.8F,.96F,CubeDeformation.NONE,.5F,.5F).texOffs(1,113).addBox(-.57F,-4.9F,-.69F,1.14F,4.6F,.18F,CubeDeformation.NONE,.5F,.5F)
                ,PartPose.offsetAndRotation(-2.6F,-6.4F,.1F,-.04F,-.03F,-.08F));
        // Hung from the shorter right ear's top at y -5.1 and rolled -1.92 radians about z, so the
        // tip bends sharply sideways instead of standing up.
        ear.addOrReplaceChild("folded_tip",CubeListBuilder.create().texOffs(6,113).addBox(-.93F,-2.9F,-.55F,1.86F,3.15F,1.1F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(14,113).addBox(-.62F,-3.24F,-.4F,1.24F,.65F,.8F,CubeDeformation.NONE,.5F,.5F).texOffs(21,113).addBox(-.47F,-2.55F,-.66F,.94F,2.5F,.17F,CubeDeformation.NONE,.5F,.5F)
                ,PartPose.offsetAndRotation(0,-5.1F,0,-.04F,0,-1.92F));
        upper.addOrReplaceChild("left_arm",CubeListBuilder.create().texOffs(26,113).addBox(-1.32F,2.65F,-1.42F,2.64F,2.45F,2.84F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(39,113).addBox(-1.48F,-.65F,-1.55F,2.96F,3.55F,3.1F,CubeDeformation.NONE,.5F,.5F).texOffs(54,113).addBox(-1.55F,2.56F,-1.62F,3.1F,.72F,3.24F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(69,113).addBox(-1.5F,4.7F,-1.65F,3F,1.6F,3.3F,CubeDeformation.NONE,.5F,.5F)
                ,PartPose.offsetAndRotation(4.35F,.8F,0,0,0,-.12F));
        upper.addOrReplaceChild("right_arm",CubeListBuilder.create().texOffs(84,113).addBox(-1.32F,2.65F,-1.42F,2.64F,2.45F,2.84F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(97,113).addBox(-1.48F,-.65F,-1.55F,2.96F,3.55F,3.1F,CubeDeformation.NONE,.5F,.5F).texOffs(112,113).addBox(-1.55F,2.56F,-1.62F,3.1F,.72F,3.24F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(127,113).addBox(-1.5F,4.7F,-1.65F,3F,1.6F,3.3F,CubeDeformation.NONE,.5F,.5F),PartPose.offsetAndRotation(-4.35F,.8F,0,0,0,.12F));
        // Sits 5.1 pixels down the right arm and just in front of it; inspectSeedling turns it and
        // shows or hides it.
        var sprigMount=upper.getChild("right_arm").addOrReplaceChild("seedling_mount",CubeListBuilder.create(),PartPose.offset(0,5.1F,-1.75F));
        var sprig=sprigMount.addOrReplaceChild("seedling",CubeListBuilder.create().texOffs(142,113)
                .addBox(-.14F,-3.3F,-.14F,.28F,3.3F,.28F,CubeDeformation.NONE,.5F,.5F),PartPose.ZERO);
        sprig.addOrReplaceChild("left_leaf",CubeListBuilder.create().texOffs(146,113).addBox(-1.45F,-.18F,-.36F,1.5F,.36F,.72F,CubeDeformation.NONE,.5F,.5F),PartPose.offsetAndRotation(-.1F,-2.05F,0,0,0,.35F));
        sprig.addOrReplaceChild("right_leaf",CubeListBuilder.create().texOffs(153,113).addBox(-.05F,-.18F,-.36F,1.5F,.36F,.72F,CubeDeformation.NONE,.5F,.5F),PartPose.offsetAndRotation(.1F,-2.8F,0,0,0,-.35F));
        // Must come after right_arm exists, because the bucket parts hang from that arm and the
        // constructor finds them through it.
        wateringBucket(upper.getChild("right_arm"));
        rig.addOrReplaceChild("left_leg",CubeListBuilder.create().texOffs(160,113).addBox(-2,-.8F,-2.1F,4,2.9F,4.2F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(179,113).addBox(-1.7F,1.4F,-1.8F,3.4F,1.7F,3.6F,CubeDeformation.NONE,.5F,.5F).texOffs(195,113).addBox(-1.95F,2.3F,-3.5F,3.9F,1.2F,5.5F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(216,113).addBox(-1.7F,2.4F,-3.65F,3.4F,1.05F,1.2F,CubeDeformation.NONE,.5F,.5F).texOffs(228,113).addBox(-1.95F,3.25F,-3.52F,3.9F,.25F,5.54F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(1,123).addBox(-1.81F,1.45F,-1.91F,3.62F,.32F,3.82F,CubeDeformation.NONE,.5F,.5F),PartPose.offset(2.25F,20.5F,0));
        rig.addOrReplaceChild("right_leg",CubeListBuilder.create().texOffs(18,123).addBox(-2,-.8F,-2.1F,4,2.9F,4.2F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(37,123).addBox(-1.7F,1.4F,-1.8F,3.4F,1.7F,3.6F,CubeDeformation.NONE,.5F,.5F).texOffs(53,123).addBox(-1.95F,2.3F,-3.5F,3.9F,1.2F,5.5F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(74,123).addBox(-1.7F,2.4F,-3.65F,3.4F,1.05F,1.2F,CubeDeformation.NONE,.5F,.5F).texOffs(86,123).addBox(-1.95F,3.25F,-3.52F,3.9F,.25F,5.54F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(107,123).addBox(-1.81F,1.45F,-1.91F,3.62F,.32F,3.82F,CubeDeformation.NONE,.5F,.5F),PartPose.offset(-2.25F,20.5F,0));
        // Each leg's seated drape is a short skirt of four panels plus hems; the outer side panel
        // is at +x on the left leg and -x on the right leg, matching each leg's outside.
        var leftDrape=rig.getChild("left_leg").addOrReplaceChild("seated_drape",CubeListBuilder.create()
                .texOffs(58,81).addBox(-2.05F,0,-2.1F,4.1F,.18F,4.2F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(58,81).addBox(-2.25F,0,-2.3F,4.5F,2.65F,.2F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(58,81).addBox(-2.25F,0,2.1F,4.5F,2.65F,.2F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(58,81).addBox(2.05F,0,-2.1F,.2F,2.65F,4.2F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(208,81).addBox(-2.25F,2.65F,-2.3F,4.5F,.3F,.2F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(208,81).addBox(-2.25F,2.65F,2.1F,4.5F,.3F,.2F,CubeDeformation.NONE,.5F,.5F),
                PartPose.offset(0,-.95F,0));
        // A yaw of 1.5708 (a quarter turn) swings the 4.2-wide hem to run along z on the drape's
        // outer side.
        leftDrape.addOrReplaceChild("outer_hem",CubeListBuilder.create().texOffs(208,81).addBox(-2.1F,0,-.1F,4.2F,.3F,.2F,CubeDeformation.NONE,.5F,.5F),
                PartPose.offsetAndRotation(2.15F,2.65F,0,0,1.5708F,0));
        var rightDrape=rig.getChild("right_leg").addOrReplaceChild("seated_drape",CubeListBuilder.create()
                .texOffs(58,81).addBox(-2.05F,0,-2.1F,4.1F,.18F,4.2F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(58,81).addBox(-2.25F,0,-2.3F,4.5F,2.65F,.2F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(58,81).addBox(-2.25F,0,2.1F,4.5F,2.65F,.2F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(58,81).addBox(-2.25F,0,-2.1F,.2F,2.65F,4.2F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(208,81).addBox(-2.25F,2.65F,-2.3F,4.5F,.3F,.2F,CubeDeformation.NONE,.5F,.5F)
                .texOffs(208,81).addBox(-2.25F,2.65F,2.1F,4.5F,.3F,.2F,CubeDeformation.NONE,.5F,.5F),
                PartPose.offset(0,-.95F,0));
        rightDrape.addOrReplaceChild("outer_hem",CubeListBuilder.create().texOffs(208,81).addBox(-2.1F,0,-.1F,4.2F,.3F,.2F,CubeDeformation.NONE,.5F,.5F),
                PartPose.offsetAndRotation(-2.15F,2.65F,0,0,1.5708F,0));
        return LayerDefinition.create(mesh,512,512);
    }

    /**
     * Builds the bucket as nested empty pivots so setupAnim can cancel the arm's rotation one axis
     * at a time: the arm applies z, then y, then x, and mount (x), yaw (y) and balance (z) undo
     * them in reverse order.
     */
    private static void wateringBucket(PartDefinition arm) {
        var mount=arm.addOrReplaceChild("bucket_mount",CubeListBuilder.create(),PartPose.offset(-0.50f,5.00f,-1.82f));
        var yaw=mount.addOrReplaceChild("bucket_yaw",CubeListBuilder.create(),PartPose.ZERO);
        var balance=yaw.addOrReplaceChild("bucket_balance",CubeListBuilder.create(),PartPose.ZERO);
        var upright=balance.addOrReplaceChild("bucket_upright",CubeListBuilder.create(),PartPose.ZERO);
        var handle=upright.addOrReplaceChild("bucket_handle",CubeListBuilder.create(),PartPose.ZERO);
        // Seven x,y points trace the rope handle as an arch; because y points down, the middle
        // point at -0.24 lies above the ends at 1.65, where the knots sit.
        float[][] rope={{-2.04f,1.65f},{-1.84f,.92f},{-1.10f,.02f},{.00f,-.24f},{1.10f,.02f},{1.84f,.92f},{2.04f,1.65f}};
        // Each of the six segments is a thin box along local +y, rolled so its +y points from
        // point i toward point i+1. With angle = atan2(-dx, dy), the rotated +y axis becomes (dx,
        // dy)/length; for the first segment, dx=0.2 and dy=-0.73, giving a length of about 0.757.
        for(int i=0;i<rope.length-1;i++){float dx=rope[i+1][0]-rope[i][0],dy=rope[i+1][1]-rope[i][1];
            float length=Mth.sqrt(dx*dx+dy*dy),angle=(float)Math.atan2(-dx,dy);
            // The box starts 0.06 before its pivot and is 0.12 longer than the gap, so
            // neighbouring segments overlap and leave no cracks at the bends.
            handle.addOrReplaceChild("rope_"+i,CubeListBuilder.create().texOffs(64,0).addBox(-.17f,-.06f,-.17f,.34f,length+.12f,.34f),
                    PartPose.offsetAndRotation(rope[i][0],rope[i][1],0,0,0,angle));}
        // Knots at x ±2.04 match the rope's end points and tilt outward by side, one on each side.
        for(int side:new int[]{-1,1}) handle.addOrReplaceChild("rope_knot_"+side,CubeListBuilder.create().texOffs(64,0)
                .addBox(-.25f,-.23f,-.25f,.5f,.46f,.5f).texOffs(64,0).addBox(-.16f,.15f,-.14f,.24f,.35f,.28f),
                PartPose.offsetAndRotation(side*2.04f,1.65f,0,.14f,0,-side*.14f));
        // The base plate is a 2.5 square plus four 1.36-wide tabs, giving a rough octagon at y
        // 2.86 below the staves; it hangs at y 1.65, level with the rope ends.
        var bucket=upright.addOrReplaceChild("bucket",CubeListBuilder.create().texOffs(0,0).addBox(-1.25f,2.86f,-1.25f,2.50f,.25f,2.50f)
                .texOffs(0,0).addBox(-.68f,2.86f,-1.90f,1.36f,.25f,.65f).texOffs(0,0).addBox(-.68f,2.86f,1.25f,1.36f,.25f,.65f)
                .texOffs(0,0).addBox(-1.90f,2.86f,-.68f,.65f,.25f,1.36f).texOffs(0,0).addBox(1.25f,2.86f,-.68f,.65f,.25f,1.36f),
                PartPose.offset(0,1.65f,0));
        // Eight staves spaced π/4 apart, each pushed 1.90 out along its facing and yawed to face
        // outward. For i=0 the stave sits at (0,0,-1.90), in front; for i=2 it sits at
        // (-1.90,0,0). The .065 pitch flares the rim slightly, and two thin bands wrap each stave
        // at y .67 and 2.48.
        for(int i=0;i<8;i++){float angle=i*(float)Math.PI/4f;bucket.addOrReplaceChild("stave_"+i,CubeListBuilder.create()
                .texOffs(0,0).addBox(-.875f,0,-.18f,1.75f,3.05f,.36f).texOffs(32,0).addBox(-.925f,.67f,-.29f,1.85f,.41f,.09f)
                .texOffs(32,0).addBox(-.925f,2.48f,-.29f,1.85f,.41f,.09f),
                PartPose.offsetAndRotation(-1.90f*Mth.sin(angle),0,-1.90f*Mth.cos(angle),.065f,angle,0));}
        // Lugs sit at x ±1.90 on the bucket's top edge, the same width as the stave ring.
        for(int side:new int[]{-1,1}) bucket.addOrReplaceChild("handle_lug_"+side,CubeListBuilder.create().texOffs(32,0)
                .addBox(-.18f,-.29f,-.24f,.36f,.65f,.48f),PartPose.offset(side*1.90f,0,0));
        // The water surface repeats the base's octagon cross, slightly smaller, as thin slabs at y
        // 0.5; waterCrops moves, tilts, scales and hides it.
        bucket.addOrReplaceChild("water",CubeListBuilder.create().texOffs(96,0).addBox(-1.1f,.5f,-1.1f,2.2f,.08f,2.2f)
                .texOffs(96,0).addBox(-.65f,.5f,-1.6f,1.3f,.08f,.5f).texOffs(96,0).addBox(-.65f,.5f,1.1f,1.3f,.08f,.5f)
                .texOffs(96,0).addBox(-1.6f,.5f,-.65f,.5f,.08f,1.3f).texOffs(96,0).addBox(1.1f,.5f,-.65f,.5f,.08f,1.3f),PartPose.ZERO);
    }
    @Override
    public void setupAnim(DeviationRenderState state) { super.setupAnim(state); float headRest=CompanionRestMotion.attention(state); seedlingMount.visible=false;
        bucketMount.visible=false;
        // Action 13 pours and 14 refills; sowing needs a non-negative phase, which marks an active
        // visual.
        boolean watering=state.workVisualAction==13||state.workVisualAction==14;
        boolean sowing=(state.workVisualAction==1||state.workVisualAction==6)
                &&state.workVisualPhase>=0f;
        // rest and work both fall between 0 and 1 as weights; work is scaled by 1-rest, so a
        // resting rabbit drops the work pose.
        float time=state.ageInTicks+state.animationOffset,breath=CompanionMotion.breath(time,76F),rest=CompanionRestMotion.body(state),
                work=CompanionMotion.settle(state.workAmount)*(1F-rest),plant=CompanionMotion.settle(state.plantingAmount);
        float gait=state.walkAnimationPos*1.05F;
        // Walking fades out as rest or work rises, and carrying trims it further. For example,
        // with walk speed 1.0, rest 0, work 0 and carryLoad 1, speed is 0.8 × 0.86 = 0.688.
        float speed=Math.min(state.walkAnimationSpeed,.8F)*(1F-rest)*(1F-work);
        speed*=1F-state.carryLoad*0.14F;
        float step=CompanionMotion.stride(gait,.36f);
        // 0.017453292 is π/180 and converts degrees to radians; the head follows only 65% of the
        // yaw and 60% of the pitch.
        head.yRot=state.yRot*0.017453292F*0.65F;head.xRot=state.xRot*0.017453292F*.6F;
        head.zRot=Mth.sin(time*.033F)*.015F*(1F-work);
        // Idle breathing bob fades as speed rises while the stride bob grows, so walking and
        // standing hand over smoothly.
        rig.y=breath*.065F*(1F-speed)-CompanionMotion.strideBob(gait)*speed*.24F;rig.zRot=Mth.sin(gait)*speed*.02F;
        upper.yRot=-step*speed*.045F;leftLeg.xRot=step*speed*.7F;
        // The right leg uses the same stride shifted by π, so the legs swing opposite to each
        // other.
        rightLeg.xRot=CompanionMotion.stride(gait+3.1415927F,.36f)*speed*.7F;
        leftLeg.y-=CompanionMotion.walkLift(gait,.36f)*speed*.65F;
        rightLeg.y-=CompanionMotion.walkLift(gait+3.1415927F,.36f)*speed*.65F;
        // Lifts each foot by how much its pitch would sink the sole; these values are kept so the
        // rest block can swap them for the seated pitch without lifting twice.
        float leftWalkLift=CompanionMotion.soleLift(leftLeg.xRot,3.5F,3.89F,2.1F);
        float rightWalkLift=CompanionMotion.soleLift(rightLeg.xRot,3.5F,3.89F,2.1F);
        leftLeg.y-=leftWalkLift;rightLeg.y-=rightWalkLift;
        leftArm.xRot=-Mth.cos(gait-.28F)*speed*.55F-breath*.018F;
        rightArm.xRot=Mth.cos(gait-.38F)*speed*.55F-breath*.018F;
        // Only the left ear gets the occasional flick, and the flick fades out while resting.
        leftEar.zRot+=Mth.sin(time*.055F)*.028F+Mth.sin(gait-.25F)*speed*.065F
                +CompanionMotion.earFlick(time,179F)*0.07F*(1F-rest);
        rightEar.zRot-=Mth.sin(time*.055F+.6F)*.028F+Mth.sin(gait-.5F)*speed*.055F;
        leftEar.xRot+=Mth.sin(gait-.6F)*speed*.045F+rest*.1F;
        rightEar.xRot+=Mth.sin(gait-.8F)*speed*.045F+rest*.12F;
        scarfTail.xRot+=Mth.sin(time*.065F)*.025F*(1F-rest)*(1F-work)+speed*.14F;
        scarfTail.zRot+=Mth.sin(gait-.6F)*speed*.06F;
        // Side -1 and 1 give each hem a different phase offset, so the two front hems sway out of
        // step.
        for(int side:new int[]{-1,1}){
            ModelPart hem=upper.getChild("coat_hem_"+side);
            hem.xRot+=Mth.sin(gait-side*.5F)*speed*.06F;
        }
        // While resting, headRest pulls the blink toward a half-closed 0.12; the packing flag is
        // read here for the branch below.
        eyes.yScale=Mth.lerp(headRest,CompanionMotion.blink(time,157F),.12F);boolean packing=state.workVisualAction==5||state.workVisualAction==15;
        // The generic work pose runs only when no watering, sowing or packing routine owns the
        // arms. reach and pull blend between a 32-tick and a 20-tick cycle, with planting
        // selecting the faster one.
        if(watering||sowing||packing){}else{float reach=Mth.lerp(plant,CompanionMotion.reach(state.workTime,32F),CompanionMotion.reach(state.workTime,20F)),
                pull=Mth.lerp(plant,gatherPull(state.workTime,32F),gatherPull(state.workTime,20F));
        // For work visuals 1 to 3 with a phase, reach and pull follow the phase instead of a
        // cycle. reach rises over p 0 to 0.4 and falls over 0.7 to 0.95; pull rises over 0.65 to
        // 0.9. At p=0.2, reach's rising term has an argument of 0.5.
        if(state.workVisualAction>=1&&state.workVisualAction<=3&&state.workVisualPhase>=0f){float p=state.workVisualPhase;
            reach=CompanionMotion.settle(p/.4F)*(1F-CompanionMotion.settle((p-.7F)/.25F));pull=CompanionMotion.settle((p-.65F)/.25F);}
        // prepare is a small backward lean that appears only while neither reaching nor pulling, a
        // wind-up before each reach.
        float prepare=work*(1F-reach)*(1F-pull)*.045F;upper.xRot=work*(.26F+reach*.03F-pull*.035F)-prepare;
        upper.y+=work*(2F+reach*.25F-pull*.7F);upper.z-=work*.6F;head.xRot=Mth.lerp(work,head.xRot,.17F+reach*.07F);
        // Head yaw fades out as work rises, so the rabbit looks down at its task instead of at its
        // target.
        head.yRot*=1F-work;rightArm.xRot=Mth.lerp(work,rightArm.xRot,-.8F-reach*.1F-pull*.4F*(1F-plant));
        rightArm.zRot=Mth.lerp(work,rightArm.zRot,.2F);leftArm.xRot=Mth.lerp(work,leftArm.xRot,Mth.lerp(plant,-.8F-reach*.1F-pull*.4F,-.26F-reach*.08F));
        leftArm.zRot=Mth.lerp(work,leftArm.zRot,-.2F);leftLeg.xRot=Mth.lerp(work,leftLeg.xRot,-.08F);
        rightLeg.xRot=Mth.lerp(work,rightLeg.xRot,-.08F);scarfTail.xRot+=work*reach*.04F;}
        // Blends the whole body into a seated pose by rest and the head by headRest, so the head
        // can wake up before the body. Adding rest*2 to rig.y lowers the figure, because y points
        // down.
        if(rest>0F){float breathe=CompanionMotion.sleepBreath(time);rig.y=Mth.lerp(rest,rig.y,0)+rest*2F;rig.zRot*=1F-rest;
            upper.xRot=Mth.lerp(rest,upper.xRot,-.035F+breathe*.01F);upper.yRot*=1F-rest;upper.y+=rest*breathe*.12F;
            head.xRot=Mth.lerp(headRest,head.xRot,.33F+breathe*.026F);head.yRot*=1F-headRest;head.zRot=Mth.lerp(headRest,head.zRot,.095F+breathe*.012F);
            leftEar.xRot=Mth.lerp(headRest,leftEar.xRot,-.46F+breathe*.012F);rightEar.xRot=Mth.lerp(headRest,rightEar.xRot,-.4F+breathe*.012F);
            leftEar.zRot=Mth.lerp(headRest,leftEar.zRot,.65F);rightEar.zRot=Mth.lerp(headRest,rightEar.zRot,-.57F);eyes.yScale=Mth.lerp(headRest,eyes.yScale,.075F);
            leftArm.xRot=Mth.lerp(rest,leftArm.xRot,-.48F+breathe*.012F);rightArm.xRot=Mth.lerp(rest,rightArm.xRot,-.45F+breathe*.012F);
            leftArm.zRot=Mth.lerp(rest,leftArm.zRot,-.24F);rightArm.zRot=Mth.lerp(rest,rightArm.zRot,.24F);
            // Arms spread 0.25 pixels apart when sitting; the chore routines later reset these
            // offsets to the layer values.
            leftArm.x+=rest*.25F;rightArm.x-=rest*.25F;
            leftLeg.xRot=Mth.lerp(rest,leftLeg.xRot,-.8F);rightLeg.xRot=Mth.lerp(rest,rightLeg.xRot,-.76F);
            // The legs finish sliding 4 pixels forward once rest reaches 0.5, because the ease
            // argument is capped at rest*2.
            float slide=CompanionMotion.ease(Math.min(1F,rest*2F));leftLeg.z-=slide*4F;rightLeg.z-=slide*4F;
            // The legs hang from rig, so they sink with it; subtracting the positive part of rig.y
            // keeps the feet on the ground. The walk sole lift is swapped for the lift of the new
            // seated pitch.
            float drop=Math.max(0F,rig.y);
            leftLeg.y-=drop+CompanionMotion.soleLift(leftLeg.xRot,3.5F,3.89F,2.1F)-leftWalkLift;
            rightLeg.y-=drop+CompanionMotion.soleLift(rightLeg.xRot,3.5F,3.89F,2.1F)-rightWalkLift;
            scarfTail.xRot=Mth.lerp(rest,scarfTail.xRot,.05F+breathe*.008F);
            scarfTail.zRot=Mth.lerp(rest,scarfTail.zRot,.06F+breathe*.009F);}
        // The chore routines run in this order, and each blends over the arms left by the one
        // before; the later ones reset arm offsets and hide the seedling, so their poses win.
        inspectSeedling(state);
        plantSeeds(state,rest);
        finishCrop(state,rest);
        packHarvest(state,rest);
        waterCrops(state,rest);
        // The shared motion, campfire and expression helpers run after every chore, so they can
        // override chore poses on the parts passed to them.
        CompanionLifeMotion.apply(state,gait,.36f,.9f,rig,upper,head,false,null,null,leftLeg,rightLeg,null);
        CampfirePresentation.pose(state,head,eyes,rightArm);
        CompanionExpressionPresentation.apply(state,CompanionKind.FARMER,head,eyes,leftEar,rightEar,upper.getChild("tail"));
        CompanionEyes.finish(eyes);
        // Even after inspectSeedling shows it, the seedling stays visible only when the rabbit is
        // nearly out of campfire mode and no work visual is playing.
        seedlingMount.visible&=state.campfireAmount<=.02F&&state.workVisualAction==0;
    }

    /**
     * Sowing gesture for action 1: gather the arm over p 0 to 0.18, sweep it over 0.18 to 0.46,
     * then return over 0.46 to 1, all while kneeling.
     */
    private void plantSeeds(DeviationRenderState state,float rest){
        if(state.workVisualAction!=1||state.workVisualPhase<0f)return;
        // The gesture fades out with rest, campfire and walking. Walk speed is scaled by 8, so a
        // speed of 0.125 already gives the walk term a full argument and suppresses it.
        float p=Mth.clamp(state.workVisualPhase,0f,1f),amount=CompanionMotion.settle(state.workAmount)*(1f-rest)
                *(1f-CompanionMotion.settle(state.campfireAmount))*(1f-CompanionMotion.settle(state.walkAnimationSpeed*8f));
        // Skips the rest of the method when the gesture weight is negligible, leaving the earlier
        // pose untouched.
        if(amount<=.0001f)return;
        // gesture peaks between the gather and the return. lowerClearance rises over 0.46 to 0.58
        // and fades over 0.9 to 1, rolling the arm out as it lowers. pitch moves from -0.30 to
        // -0.42 during the sweep.
        float gather=CompanionMotion.settle(p/.18f),sweep=CompanionMotion.settle((p-.18f)/.28f),
                returnToIdle=CompanionMotion.settle((p-PLANT_RELEASE_PHASE)/(1f-PLANT_RELEASE_PHASE)),
                gesture=gather*(1f-returnToIdle),
                lowerClearance=CompanionMotion.settle((p-.46f)/.12f)*(1f-CompanionMotion.settle((p-.90f)/.10f)),
                pitch=Mth.lerp(sweep,-.30f,-.42f)*gather*(1f-returnToIdle);
        // The kneel ramps in over p 0 to 0.2 and out over 0.74 to 1. Lowering the rig 1.8 pixels
        // while raising both legs by 1.8 keeps the feet planted.
        float kneel=CompanionMotion.settle(p/.2f)*(1f-CompanionMotion.settle((p-.74f)/.26f))*amount;
        rig.y+=kneel*1.8f;
        float leftPriorLift=CompanionMotion.soleLift(leftLeg.xRot,3.5F,3.89F,2.1F);
        float rightPriorLift=CompanionMotion.soleLift(rightLeg.xRot,3.5F,3.89F,2.1F);
        // Legs split, one forward and one back; the sole-lift difference is recomputed from the
        // pitch before and after, so the earlier lift is not counted twice.
        leftLeg.xRot=Mth.lerp(kneel,leftLeg.xRot,-.55f);rightLeg.xRot=Mth.lerp(kneel,rightLeg.xRot,.38f);
        leftLeg.z-=kneel*.55f;rightLeg.z+=kneel*.45f;
        leftLeg.y-=kneel*1.8f+CompanionMotion.soleLift(leftLeg.xRot,3.5F,3.89F,2.1F)-leftPriorLift;
        rightLeg.y-=kneel*1.8f+CompanionMotion.soleLift(rightLeg.xRot,3.5F,3.89F,2.1F)-rightPriorLift;
        // Resets arm offsets to the layer values, removing the seated spread added by the rest
        // pose.
        rightArm.x=-4.35f;rightArm.y=.8f;rightArm.z=0f;leftArm.x=4.35f;leftArm.y=.8f;leftArm.z=0f;
        rightArm.xRot=Mth.lerp(amount,rightArm.xRot,pitch);rightArm.yRot*=1f-amount;
        rightArm.zRot=Mth.lerp(amount,rightArm.zRot,
                .26f+.08f*gesture+.08f*lowerClearance);
        leftArm.xRot=Mth.lerp(amount,leftArm.xRot,-.10f*gesture);leftArm.yRot*=1f-amount;
        leftArm.zRot=Mth.lerp(amount,leftArm.zRot,-.12f);
        // A brief wind-up over p 0 to 0.1 that fades by 0.38: a slight backward torso lean and
        // head tilt before the gather.
        float prepare=CompanionMotion.settle(p/.10f)*(1f-CompanionMotion.settle((p-.16f)/.22f));
        upper.xRot=Mth.lerp(amount,upper.xRot,.24f*gesture-prepare*.055f);head.zRot+=amount*prepare*.025f;upper.yRot*=1f-amount;
        head.xRot=Mth.lerp(amount*gesture,head.xRot,.28f);head.yRot*=1f-amount*gesture;
        seedlingMount.visible=false;
    }

    /**
     * Rises from 0 at phase 0.46 to full at 0.66 during action 1, and is 0 otherwise. At phase
     * 0.56 the ramp's argument is 0.5.
     */
    public static float plantingReleaseProgress(DeviationRenderState state){
        if(state.workVisualAction!=1||state.workVisualPhase<0f)return 0f;
        return CompanionMotion.settle((state.workVisualPhase-PLANT_RELEASE_PHASE)/(PLANT_RELEASE_END_PHASE-PLANT_RELEASE_PHASE));
    }

    /**
     * Composes the root, rig, torso and right-arm transforms, then moves 0.35 blocks (5.6 pixels)
     * down the arm and 0.11875 blocks (1.9 pixels) forward, just past the hand's front face.
     */
    public void seedReleaseHand(PoseStack poses){
        root.translateAndRotate(poses);rig.translateAndRotate(poses);upper.translateAndRotate(poses);
        rightArm.translateAndRotate(poses);
        poses.translate(0f,.35f,-.11875f);
    }

    /**
     * Computes a release point from the render state alone, without reading the live part angles.
     * It fixes the pose at the sweep's end with full gesture, weighted only by amount, so the
     * result does not change with phase.
     */
    public void plantingReleaseOrigin(PoseStack poses,DeviationRenderState state){
        float rest=CompanionMotion.settle(state.rangerRest),
                amount=CompanionMotion.settle(state.workAmount)*(1f-rest)
                *(1f-CompanionMotion.settle(state.campfireAmount))
                *(1f-CompanionMotion.settle(state.walkAnimationSpeed*8f));
        float time=state.ageInTicks+state.animationOffset,
                idlePitch=-CompanionMotion.breath(time,76f)*.018f;
        // Uses the rangerRest field directly here, while setupAnim's rest comes from
        // CompanionRestMotion.body.
        root.translateAndRotate(poses);rig.translateAndRotate(poses);
        // Rebuilds the body lean and right-arm swing of the planting gesture to reach the hand.
        poses.translate(0f,.8125f,0f);
        // The translate before this line is the torso's 13-pixel offset in blocks (13/16 =
        // 0.8125), and this pitch is plantSeeds' full-gesture torso lean of 0.24.
        poses.mulPose(Axis.XP.rotation(.24f*amount));
        // Moves to the right shoulder pivot: -4.35/16 = -0.271875 and 0.8/16 = 0.05.
        poses.translate(-.271875f,.05f,0f);
        // Arm roll goes from the layer's 0.12 to 0.34, the plantSeeds roll with full gesture and
        // no clearance. Pitch goes from the idle breath swing to the sweep's final -0.42.
        poses.mulPose(new Quaternionf().rotationZYX(Mth.lerp(amount,.12f,.34f),0f,
                Mth.lerp(amount,idlePitch,-.42f)));
        // The same hand offset as seedReleaseHand, so both methods end at the same point on the
        // hand.
        poses.translate(0f,.35f,-.11875f);
    }

    /**
     * Action 13 lifts, turns and tips the bucket to pour; action 14 dips it to refill. Both hold
     * the bucket with the right arm and steady it with the left.
     */
    private void waterCrops(DeviationRenderState state,float rest){
        boolean refill=state.workVisualAction==14;
        if((state.workVisualAction!=13&&!refill)||state.workVisualPhase<0f)return;
        // available leaves out workAmount, so the bucket shows whenever the rabbit is not resting,
        // at the campfire or walking; amount adds the work weight and drives the arm pose.
        float p=Mth.clamp(state.workVisualPhase,0f,1f),available=(1f-rest)
                *(1f-CompanionMotion.settle(state.campfireAmount))
                *(1f-CompanionMotion.settle(state.walkAnimationSpeed*8f)),
                amount=CompanionMotion.settle(state.workAmount)*available;
        // Timing windows in phase p: lift rises over 0 to 0.24 and falls over 0.86 to 1; dip rises
        // over 0 to 0.3 and falls over 0.7 to 1; turn rises over 0.22 to 0.31 and falls over 0.78
        // to 0.86.
        float lift=CompanionMotion.settle(p/.24f)*(1f-CompanionMotion.settle((p-.86f)/.14f)),
                pour=pourAmount(state),
                dip=CompanionMotion.settle(p/.30f)*(1f-CompanionMotion.settle((p-.70f)/.30f)),
                turn=CompanionMotion.settle((p-.22f)/.09f)*(1f-CompanionMotion.settle((p-.78f)/.08f));
        float support=CompanionMotion.settle((p-.18f)/.13f)*(1f-CompanionMotion.settle((p-.78f)/.08f));
        float supportLift=CompanionMotion.settle(p/.18f)*(1f-CompanionMotion.settle((p-.86f)/.14f));
        // A bump of 0.4·lift·(1-lift) that peaks at 0.1 when lift is 0.5 and is 0 at both ends. It
        // rolls the arm outward only partway through the raise.
        float liftClearance=.4f*lift*(1f-lift);
        rightArm.x=-4.35f;rightArm.y=.8f;rightArm.z=0f;leftArm.x=4.35f;leftArm.y=.8f;leftArm.z=0f;
        upper.xRot=Mth.lerp(amount,upper.xRot,refill?.10f*dip:0f);upper.yRot*=1f-amount;
        rightArm.xRot=Mth.lerp(amount,rightArm.xRot,refill?-.55f+.50f*dip:-.18f-1.12f*lift);
        rightArm.yRot=Mth.lerp(amount,rightArm.yRot,refill?.15f*(1f-dip):-.38f*turn);
        rightArm.zRot=Mth.lerp(amount,rightArm.zRot,refill?.34f
                :.34f-.09f*turn+liftClearance);
        leftArm.xRot=Mth.lerp(amount,leftArm.xRot,refill?-.14f-.14f*dip:-.14f-.96f*supportLift);
        leftArm.yRot=Mth.lerp(amount,leftArm.yRot,refill?0f:.14f*support);
        leftArm.zRot=Mth.lerp(amount,leftArm.zRot,refill?-.30f:-.42f+1.04f*support);
        head.xRot=Mth.lerp(amount,head.xRot,refill?.32f:.12f+.06f*lift+.13f*pour);
        head.yRot*=1f-amount;
        // The inspect glance covers p 0.78 to 1 and only when pouring; it tilts the head and ears
        // toward the watered ground.
        float inspect=refill?0f:CompanionMotion.settle((p-.78f)/.08f)
                *(1f-CompanionMotion.settle((p-.93f)/.07f))*amount;
        // A short head and ear wind-up at the start of either motion, fading out by p 0.28.
        float prepare=CompanionMotion.settle(p/.08f)*(1f-CompanionMotion.settle((p-.12f)/.16f))*amount;
        head.xRot-=prepare*.055f;leftEar.xRot-=prepare*.045f;rightEar.xRot-=prepare*.025f;
        head.xRot+=inspect*.12f;head.zRot+=inspect*.025f;
        leftEar.xRot+=inspect*.035f;rightEar.xRot+=inspect*.025f;
        // Shrinks the bucket slightly to 0.96 of full size.
        bucketMount.visible=available>.01f;bucketUpright.xScale=bucketUpright.yScale=bucketUpright.zScale=.96f;
        // Refilling keeps the bucket at the layer's mount point; pouring moves it forward and
        // lower, in front of the hand.
        bucketMount.x=refill?-.50f:.85f;bucketMount.y=refill?4.90f:6.10f;
        // mount, yaw and balance undo the arm's x, y and z rotation in reverse order, which
        // exactly cancels the arm's own z-y-x rotation, so the bucket hangs upright wherever the
        // arm swings.
        bucketMount.z=refill?-1.82f:-2.02f;bucketMount.xRot=-rightArm.xRot;
        bucketYaw.yRot=-rightArm.yRot;bucketBalance.zRot=-rightArm.zRot;
        // Counters the body lean so the carried bucket stays level.
        bucketUpright.xRot=-upper.xRot;
        // Pouring tips the bucket forward by up to 1.16 radians; refilling dips it back slightly.
        // The handle takes the bucket's yaw.
        bucket.xRot=refill?-.04f*dip:1.16f*pour;bucket.yRot=0f;
        bucketHandle.yRot=bucket.yRot;
        // Counter-tilts the water by the bucket's tilt so the surface stays level while the bucket
        // tips.
        bucketWater.xRot=-bucket.xRot;
        // During a refill the water appears after p 0.38; during a pour it hides once pour passes
        // 0.45.
        bucketWater.visible=refill?p>.38f:pour<.45f;
        // Moving water down in y lowers the surface. A refill raises it from 0.70 to 0 over p 0.38
        // to 0.58, and a pour sinks it as pour grows; the result is kept between 0 and 0.95.
        bucketWater.y=Mth.clamp(refill?.70f*(1f-CompanionMotion.settle((p-.38f)/.20f))
                :.80f*pour+.12f*CompanionMotion.settle((p-.48f)/.20f),0f,.95f);
        // While pouring, the surface narrows by up to 22%, to fit the tilted bucket.
        bucketWater.xScale=bucketWater.zScale=refill?1f:1f-.22f*pour;
        seedlingMount.visible=false;
    }

    /**
     * Pour strength for action 13 only: it rises over phase 0.32 to 0.46 and falls over 0.62 to
     * 0.76. It is weighted by work and reduced by rest, campfire and walking, and the result is
     * clamped to 0 to 1.
     */
    public static float pourAmount(DeviationRenderState state){
        if(state.workVisualAction!=13||state.workVisualPhase<0f)return 0f;
        float p=Mth.clamp(state.workVisualPhase,0f,1f),available=CompanionMotion.settle(state.workAmount)
                *(1f-CompanionMotion.settle(state.rangerRest))
                *(1f-CompanionMotion.settle(state.campfireAmount))
                *(1f-CompanionMotion.settle(state.walkAnimationSpeed*8f));
        return Mth.clamp(CompanionMotion.settle((p-.32f)/.14f)*(1f-CompanionMotion.settle((p-.62f)/.14f))*available,0f,1f);
    }

    /**
     * Follows the same chain the bucket hangs from, skipping the handle, so the result includes
     * the counter-rotations and the pour tilt; the last translate is a small offset to the lip.
     */
    public void translateToBucketLip(PoseStack poses){
        root.translateAndRotate(poses);rig.translateAndRotate(poses);upper.translateAndRotate(poses);
        rightArm.translateAndRotate(poses);bucketMount.translateAndRotate(poses);
        bucketYaw.translateAndRotate(poses);bucketBalance.translateAndRotate(poses);
        bucketUpright.translateAndRotate(poses);bucket.translateAndRotate(poses);
        poses.translate(0f,.00073125f,-0.129975f);
    }

    /**
     * Starts from an identity PoseStack, so the direction is in model space. It turns the bucket's
     * local forward (-z) through the lip transform and normalizes the result.
     */
    public Vector3f bucketPourDirection(){
        var poses=new PoseStack();translateToBucketLip(poses);
        return poses.last().pose().transformDirection(new Vector3f(0f,0f,-1f)).normalize();
    }

    /**
     * Uses only the last pose written to the parts, so it must run after setupAnim has posed the
     * arm for this frame.
     */
    private void finishCrop(DeviationRenderState state,float rest){
        // A short arm-raise for result visuals; sowing (6), harvest packing (5) and unloading (15)
        // return early, because other routines pose them.
        if(!WorkVisual.result(state.workVisualAction)||state.workVisualPhase<0f)return;
        if(state.workVisualAction==6)return;
        if(state.workVisualAction==5)return;
        if(state.workVisualAction==15)return;
        // The weight ramps in over phase 0 to 0.2 and out over 0.78 to 1, and fades with rest,
        // walking and campfire.
        float p=state.workVisualPhase,amount=CompanionMotion.settle(p/.20f)
                *(1f-CompanionMotion.settle((p-.78f)/.22f))*(1f-rest)*(1f-CompanionMotion.settle(state.walkAnimationSpeed*8f))
                *(1f-state.campfireAmount);
        boolean harvest=state.workVisualAction==5;
        float tuck=CompanionMotion.settle((p-.58f)/.30f);
        rightArm.xRot=Mth.lerp(amount,rightArm.xRot,harvest?Mth.lerp(tuck,-1.12f,-.50f):-.95f);
        rightArm.yRot=Mth.lerp(amount,rightArm.yRot,harvest?-.32f:0f);rightArm.zRot=Mth.lerp(amount,rightArm.zRot,.20f);
        head.xRot=Mth.lerp(amount,head.xRot,harvest?.10f:.22f);head.yRot*=1f-amount;
        upper.xRot+=amount*(harvest?.03f:.08f);
    }

    /**
     * Action 5 swings a harvest back over the shoulder into a pack; action 15 brings the arm from
     * behind down to unload.
     */
    private void packHarvest(DeviationRenderState state,float rest){
        boolean unload=state.workVisualAction==15;
        if((!unload&&state.workVisualAction!=5)||state.workVisualPhase<0f)return;
        float p=Mth.clamp(state.workVisualPhase,0f,1f),available=(1f-rest)
                *(1f-CompanionMotion.settle(state.campfireAmount))
                *(1f-CompanionMotion.settle(state.walkAnimationSpeed*8f));
        // lift rises over phase 0 to 0.28, back over 0.28 to 0.55, and lower over 0.7 to 1. When
        // packing, the arm pitch sweeps from -0.90 to -4.30, going overhead and behind; when
        // unloading, it moves from -3.85 to -1.15.
        float lift=CompanionMotion.settle(p/.28f),back=CompanionMotion.settle((p-.28f)/.27f),
                lower=CompanionMotion.settle((p-.70f)/.30f),
                pitch=unload?Mth.lerp(back,-3.85f,-1.15f):Mth.lerp(back,-.90f,-4.30f),
                gesture=lift*(1f-lower)*available;
        rightArm.x=-4.35f;rightArm.y=.8f;rightArm.z=0f;leftArm.x=4.35f;leftArm.y=.8f;leftArm.z=0f;
        // Packing skips the generic work branch, so this reapplies that pose's 2-pixel crouch and
        // 0.6 lean and fades them out as the lift begins.
        float retained=unload?0f:CompanionMotion.settle(state.workAmount)*(1f-lift)*available;
        upper.y+=2f*retained;upper.z-=.6f*retained;
        rightArm.xRot=Mth.lerp(retained,rightArm.xRot,-1.05f);
        rightArm.xRot=Mth.lerp(gesture,rightArm.xRot,pitch);
        // Adds a small pat motion, driven by phase, on top of the packing swing.
        if(!unload)rightArm.xRot-=CloverGardenPolish.pat(p)*.10f*available;
        rightArm.yRot=Mth.lerp(gesture,rightArm.yRot,unload?Mth.lerp(back,.24f,-.18f):.24f*back);
        rightArm.zRot=Mth.lerp(gesture,rightArm.zRot,unload?Mth.lerp(back,.64f,.28f):.22f+.42f*back);
        // While packing, sets the arm roll from the arm's current pitch, so the arm swings outside
        // the body as it goes overhead.
        if(!unload){float ready=CompanionMotion.settle(p/.06f)*(1f-CompanionMotion.settle((p-.94f)/.06f)),
                vertical=Mth.cos(rightArm.xRot);
            // With pitch 0, vertical is 1 and the roll is 0.6/√1.06 ≈ 0.58. At the end pitch of
            // -4.30, vertical is ≈ -0.40 and the roll is ≈ -0.51. The 0.06 term keeps the divisor
            // above zero, so the sign change as the arm passes straight up stays smooth.
            float outside=.60f*vertical/(float)Math.sqrt(vertical*vertical+.06f);
            rightArm.zRot=Mth.lerp(ready*available,rightArm.zRot,outside);}
        leftArm.xRot=Mth.lerp(gesture,leftArm.xRot,unload?-.66f:-.18f);
        leftArm.zRot=Mth.lerp(gesture,leftArm.zRot,-.14f);
        upper.xRot=Mth.lerp(available,upper.xRot,unload?.035f*gesture:0f);
        head.xRot=Mth.lerp(gesture,head.xRot,unload?.14f:-.10f);head.yRot=Mth.lerp(gesture,head.yRot,-.18f);
    }

    /**
     * Stops at the torso, so the pack follows the body's lean and crouch but not the arm.
     */
    public void translateToHarvestPack(PoseStack poses){
        root.translateAndRotate(poses);rig.translateAndRotate(poses);upper.translateAndRotate(poses);
    }

    /**
     * The hand offset is 5.55 pixels down and 1.8 pixels forward of the right-arm pivot.
     */
    public void harvestHand(PoseStack poses){
        translateToHarvestPack(poses);rightArm.translateAndRotate(poses);poses.translate(0f,.346875f,-.1125f);
    }
    /**
     * After moving to the hand, undoes the arm's pitch only, so a held tool keeps the arm's yaw
     * and roll but not its swing.
     */
    public void translateToWorkHand(PoseStack poses){
        root.translateAndRotate(poses);rig.translateAndRotate(poses);upper.translateAndRotate(poses);
        rightArm.translateAndRotate(poses);
        poses.translate(0f,.35f,-.109375f);poses.mulPose(Axis.XP.rotation(-rightArm.xRot));
    }

    /**
     * An idle look at a seedling, played while personalityTime is between 0 and 72 ticks. It is
     * suppressed by rest, work and bow aim.
     */
    private void inspectSeedling(DeviationRenderState state){
        if(state.personalityTime<=0||state.personalityTime>=72f
                ||state.personalityAmount<=0f)return;
        // amount ramps in over ticks 0 to 14 and out over 52 to 72; lift over 0 to 18 and 54 to
        // 72; cup over 14 to 24 and 48 to 58. look is one full sine cycle between ticks 14 and 52.
        // For example, at tick 23.5, look = sin(0.25·2π) = 1.
        float time=state.personalityTime,
                available=CompanionMotion.settle(state.personalityAmount)
                        *(1f-CompanionMotion.settle(state.rangerRest))
                        *(1f-CompanionMotion.settle(state.workAmount))
                        *(1f-CompanionMotion.settle(state.bowAim)),
                amount=CompanionMotion.settle(time/14f)
                        *(1f-CompanionMotion.settle((time-52f)/20f))*available,
                look=Mth.sin(Mth.clamp((time-14f)/38f,0f,1f)*6.2831855F),
                lift=CompanionMotion.settle(time/18f)
                        *(1f-CompanionMotion.settle((time-54f)/18f))*available,
                cup=CompanionMotion.settle((time-14f)/10f)
                        *(1f-CompanionMotion.settle((time-48f)/10f))*available;
        rightArm.xRot=Mth.lerp(lift,rightArm.xRot,-1.05f);
        leftArm.xRot=Mth.lerp(lift,leftArm.xRot,-1.05f);
        // Arm yaw is set outright instead of blended, turning the two arms inward toward each
        // other by 0.56.
        rightArm.yRot=-cup*(.56f+look*.025f);leftArm.yRot=cup*.56f;
        rightArm.zRot=Mth.lerp(lift,rightArm.zRot,.18f);
        leftArm.zRot=Mth.lerp(lift,leftArm.zRot,-.18f);
        head.xRot=Mth.lerp(amount,head.xRot,.32f+look*.04f);
        head.yRot=Mth.lerp(amount,head.yRot,.12f+look*.055f);
        head.zRot=Mth.lerp(amount,head.zRot,-.07f);
        leftEar.zRot-=amount*.075f;rightEar.zRot+=amount*.13f;
        leftEar.xRot+=amount*.07f;rightEar.xRot+=amount*.10f;
        seedlingMount.visible=amount>.01f;
        // The mount undoes the arm's pitch and the seedling undoes its yaw, leaving only the arm
        // roll and the look sway, so the sprig stands near upright in the hand.
        seedlingMount.xRot=-rightArm.xRot;
        seedling.yRot=-rightArm.yRot;
        seedling.zRot=look*.045f;
        // Grows the seedling in with amount, with a floor of 0.01, so the scale never collapses to
        // zero.
        seedling.xScale=seedling.yScale=seedling.zScale=Math.max(.01f,amount);
    }

    /**
     * Wraps time into a phase in the range 0 to 1 even for negative time; for time -5 and period
     * 20, phase is 0.75. The pull rises over phase 0.58 to 0.8 and falls over 0.8 to 1.
     */
    private static float gatherPull(float time,float period){float phase=(time%period+period)%period/period;
        return CompanionMotion.settle((phase-.58F)/.22F)*(1F-CompanionMotion.settle((phase-.8F)/.2F));}
    /**
     * Moves 22/64 blocks (5.5 pixels) down the right arm from its pivot, without turning back the
     * arm's rotation.
     */
    @Override public void translateToRoastingHand(PoseStack poses){root.translateAndRotate(poses);rig.translateAndRotate(poses);
        upper.translateAndRotate(poses);rightArm.translateAndRotate(poses);poses.translate(0,22F/64F,0);}
}
