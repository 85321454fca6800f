// Stand-in for Minecraft's adult bee model: a plain body, stinger, wings, legs and antennae; the wings beat while flying.
package net.minecraft.client.model.animal.bee;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.BeeRenderState;
import net.minecraft.util.Mth;

public class AdultBeeModel extends EntityModel<BeeRenderState> {
    private final ModelPart bone, stinger, leftWing, rightWing, legs;

    public AdultBeeModel(ModelPart root) {
        super(root);
        bone = root.getChild("bone");
        ModelPart body = bone.getChild("body");
        stinger = body.getChild("stinger");
        leftWing = bone.getChild("left_wing");
        rightWing = bone.getChild("right_wing");
        legs = bone.getChild("legs");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition bone = mesh.getRoot().addOrReplaceChild("bone", CubeListBuilder.create(), PartPose.offset(0, 20, 0));
        PartDefinition body = bone.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0).addBox(-3, -3, -4, 6, 6, 8), PartPose.ZERO);
        body.addOrReplaceChild("stinger", CubeListBuilder.create().texOffs(28, 0).addBox(0, 0, 4, 0, 1, 2), PartPose.ZERO);
        body.addOrReplaceChild("antennae", CubeListBuilder.create().texOffs(28, 4).addBox(-2, -2, -6, 4, 2, 2), PartPose.ZERO);
        bone.addOrReplaceChild("right_wing", CubeListBuilder.create().texOffs(0, 16).addBox(-8, 0, 0, 8, 0, 5), PartPose.offset(-1, -3, -2));
        bone.addOrReplaceChild("left_wing", CubeListBuilder.create().texOffs(0, 16).addBox(0, 0, 0, 8, 0, 5), PartPose.offset(1, -3, -2));
        // One legs box stands in for the game's separate front, middle and back legs.
        bone.addOrReplaceChild("legs", CubeListBuilder.create().texOffs(0, 24).addBox(-3, 0, -2, 6, 2, 4), PartPose.offset(0, 3, 0));
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(BeeRenderState state) {
        super.setupAnim(state);
        stinger.visible = state.hasStinger;
        if (state.isOnGround) return;
        // In flight the wings beat with age, the legs tuck back and the body bobs.
        rightWing.zRot = Mth.sin(state.ageInTicks * 2.0F) * 0.5F;
        leftWing.zRot = -rightWing.zRot;
        legs.xRot = 0.5F;
        bone.y += Mth.sin(state.ageInTicks * 0.2F) * 0.5F;
    }
}
