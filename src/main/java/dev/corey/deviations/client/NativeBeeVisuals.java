/*
 * Draws the game's own adult bee model at about a third of normal size, choosing the calm or angry
 * texture from a flag. submit builds a new BeeRenderState from the tick count and the flag, then
 * scales, shifts and turns the model half a turn about Y before submitting it untinted. The static
 * state method is public, so callers can build the same flying-pose state without drawing.
 */
package dev.corey.deviations.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.animal.bee.AdultBeeModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.BeeRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;

/// Renders the vanilla bee model with the vanilla calm or angry texture.
public final class NativeBeeVisuals {
    public static final Identifier CALM = Identifier.withDefaultNamespace("textures/entity/bee/bee.png");
    public static final Identifier ANGRY = Identifier.withDefaultNamespace("textures/entity/bee/bee_angry.png");
    /**
     * Baked once per instance and reused for every submit call.
     */
    private final AdultBeeModel bee = new AdultBeeModel(AdultBeeModel.createBodyLayer().bakeRoot());

    public void submit(PoseStack matrices, SubmitNodeCollector nodes, int light, float ticks, boolean angry) {
        BeeRenderState state = state(ticks, angry);
        matrices.pushPose();
        matrices.scale(0.35F, 0.35F, 0.35F);
        // Applied after the scale, so it moves the model 1.1875 scaled units, about 0.42 blocks,
        // along -y.
        matrices.translate(0.0F, -1.1875F, 0.0F);
        // Turns the model half a turn (pi radians) about Y.
        matrices.mulPose(Axis.YP.rotation(Mth.PI));
        nodes.submitModel(bee, state, matrices, bee.renderType(angry ? ANGRY : CALM), light,
                OverlayTexture.NO_OVERLAY, -1, null, 0, null); // Texture swap only, no tint
        matrices.popPose();
    }

    public static BeeRenderState state(float ticks, boolean angry) {
        // A new state on every call. The stinger, lack of nectar, unit scales and standing pose
        // are fixed; only the ticks and the anger flag come from the caller.
        BeeRenderState state = new BeeRenderState();
        state.ageInTicks = ticks; // Wings animate off this
        state.isAngry = angry;
        state.hasStinger = true;
        state.isOnGround = false; // Keeps the flying pose
        state.hasNectar = false;
        state.ageScale = 1.0F;
        state.scale = 1.0F;
        state.pose = Pose.STANDING;
        return state;
    }
}
