// Stand-in for Minecraft's cod model: only its body layer (body, fin, and a tail_fin child).
package net.minecraft.client.model.animal.fish;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class CodModel {
    private CodModel() {}

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0).addBox(-1, -2, -4, 2, 4, 8), PartPose.offset(0, 22, 0));
        // One fin part stands in for the game's top and side fins, and there is no head or nose.
        root.addOrReplaceChild("fin", CubeListBuilder.create().texOffs(20, 0).addBox(0, -3, -2, 0, 1, 4), PartPose.offset(0, 22, 0));
        root.addOrReplaceChild("tail_fin", CubeListBuilder.create().texOffs(20, 8).addBox(0, -2, 0, 0, 4, 3), PartPose.offset(0, 22, 4));
        return LayerDefinition.create(mesh, 32, 32);
    }
}
