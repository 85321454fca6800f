// Stand-in for Minecraft's CubeListBuilder: collects the boxes of one part.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

public final class CubeListBuilder {
    private final List<ModelPart.Cube> cubes = new ArrayList<>();
    private int texU, texV;

    public static CubeListBuilder create() { return new CubeListBuilder(); }

    public CubeListBuilder texOffs(int u, int v) { texU = u; texV = v; return this; }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) {
        return addBox(x, y, z, width, height, depth, EnumSet.allOf(Direction.class));
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, Set<Direction> faces) {
        // Each box is built here as a finished ModelPart cube, while Minecraft keeps box
        // definitions and builds cubes only when baking with the texture size.
        cubes.add(new ModelPart.Cube(texU, texV, x, y, z, width, height, depth, 0, 0, 0, Set.copyOf(faces)));
        return this;
    }

    // The texture scale only changes how the box's faces map onto the texture; the stand-in draws no texture.
    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, CubeDeformation grow,
                                  float texScaleU, float texScaleV) {
        cubes.add(new ModelPart.Cube(texU, texV, x, y, z, width, height, depth, grow.growX(), grow.growY(), grow.growZ(),
                EnumSet.allOf(Direction.class)));
        return this;
    }

    List<ModelPart.Cube> cubes() { return cubes; }
}
