/*
 * Defines a pickaxe mesh on a 64 by 64 texture from code-built boxes. It has a shaft along z with
 * end caps, a grip wrapped by six cord bands, a socket, and a two-sided head whose halves are
 * mirrored chains of blade segments. The socket and both head halves sit 2.5 units further along z
 * than the shaft. createBodyLayer returns the layer unbaked, and callers bake it.
 */
package dev.corey.deviations.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class RivetPickaxeModel {
    private static final float SHAFT_TRIM = 2.5F;

    private RivetPickaxeModel() {}

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("shaft", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-.6F, -.6F, -7.7F, 1.2F, 1.2F, 10.1F)
                        .texOffs(0, 16).addBox(-.7F, -.65F, -9.45F, 1.4F, 1.3F, 2.2F)
                        .texOffs(16, 16).addBox(-.77F, -.72F, 1.9F, 1.54F, 1.44F, .95F),
                PartPose.ZERO);
        root.addOrReplaceChild("grip", CubeListBuilder.create()
                        .texOffs(48, 0).addBox(-.71F, -.71F, -1.55F, 1.42F, 1.42F, 3.1F),
                PartPose.ZERO);
        // Bands sit at z -1.75 to 1.75 in 0.7 steps, covering the 3.1-long grip, and neighbouring
        // bands lean opposite ways by 0.07 rad about z.
        for (int i = 0; i < 6; i++) root.addOrReplaceChild("cord_" + i,
                CubeListBuilder.create().texOffs(32, 0).addBox(-.79F, -.79F, -.19F, 1.58F, 1.58F, .38F),
                PartPose.offsetAndRotation(0, 0, -1.75F + i * 0.7F, 0, 0, i % 2 == 0 ? .07F : -.07F));
        root.addOrReplaceChild("socket", CubeListBuilder.create()
                        .texOffs(0, 32).addBox(-1, -1.1F, -13.45F, 2, 2.2F, 2.4F)
                        .texOffs(16, 48).addBox(-.82F, -.82F, -11.3F, 1.64F, 1.64F, .65F),
                PartPose.offset(0, 0, 2.5F));
        // Upper segments step out to negative y and lower ones to positive y, with pitch growing
        // at each step so each half curves. The segments shrink in length, depth and thickness
        // toward the point.
        PartDefinition upper = root.addOrReplaceChild("upper_head", CubeListBuilder.create(),
                PartPose.offset(0, 0, 2.5F));
        blade(upper, "inner", -1.14F, -12.15F, 1.75F, 1.98F, 1.85F, -.10F, 16);
        blade(upper, "shoulder", -2.20F, -11.96F, 1.65F, 1.70F, 1.60F, -.25F, 28);
        blade(upper, "blade", -3.25F, -11.48F, 1.55F, 1.15F, 1.30F, -.45F, 40);
        blade(upper, "tip", -4.08F, -10.80F, 1.22F, .65F, .95F, -.65F, 52);
        blade(upper, "point", -4.60F, -10.35F, .50F, .25F, .50F, -.72F, 52);
        PartDefinition lower = root.addOrReplaceChild("lower_head", CubeListBuilder.create(),
                PartPose.offset(0, 0, 2.5F));
        blade(lower, "inner", 1.14F, -12.15F, 1.80F, 1.98F, 1.85F, .10F, 16);
        blade(lower, "shoulder", 2.20F, -11.96F, 1.70F, 1.70F, 1.60F, .25F, 28);
        blade(lower, "blade", 3.20F, -11.50F, 1.45F, 1.10F, 1.30F, .43F, 40);
        blade(lower, "tip", 3.95F, -10.90F, 1.10F, .60F, .95F, .62F, 52);
        blade(lower, "point", 4.42F, -10.50F, .33F, .20F, .50F, .70F, 52);
        return LayerDefinition.create(mesh, 64, 64);
    }

    /**
     * Each box is centred on its part origin, so y and z give the segment's centre and pitch turns
     * it in place; u selects the texture column at row 32, which tip and point share.
     */
    private static void blade(
            PartDefinition parent, String name, float y, float z, float length, float depth, float thickness, float pitch, int u
    ) {
        parent.addOrReplaceChild(name, CubeListBuilder.create().texOffs(u, 32)
                        .addBox(-thickness / 2, -length / 2, -depth / 2, thickness, length, depth),
                PartPose.offsetAndRotation(0, y, z, pitch, 0, 0));
    }
}
