// Stand-in for Minecraft's salmon model: only its body layer (a front body, and a body_back child carrying the tail).
package net.minecraft.client.model.animal.fish;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class SalmonModel {
    private SalmonModel() {}

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("body_front", CubeListBuilder.create().texOffs(0, 0).addBox(-1.5F, -2, -6, 3, 4, 6), PartPose.offset(0, 20, 0));
        PartDefinition back = root.addOrReplaceChild("body_back", CubeListBuilder.create().texOffs(0, 12).addBox(-1.5F, -2, 0, 3, 4, 6), PartPose.offset(0, 20, 0));
        // There is no head and no fins but this tail, which the game calls back_fin.
        back.addOrReplaceChild("tail", CubeListBuilder.create().texOffs(20, 0).addBox(0, -2, 0, 0, 4, 4), PartPose.offset(0, 0, 6));
        return LayerDefinition.create(mesh, 32, 32);
    }
}
