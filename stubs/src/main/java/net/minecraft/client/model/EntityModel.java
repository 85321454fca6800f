// Stand-in for Minecraft's EntityModel: a model posed from an entity render state, cutout by default.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;

public abstract class EntityModel<S extends EntityRenderState> extends Model<S> {
    protected EntityModel(ModelPart root) { super(root, RenderTypes::entityCutout); }
}
