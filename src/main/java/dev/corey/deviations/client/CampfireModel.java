/*
 * Declares one method that a model uses to transform a PoseStack.
 */
package dev.corey.deviations.client;

import com.mojang.blaze3d.vertex.PoseStack;

public interface CampfireModel {
    void translateToRoastingHand(PoseStack pose);
}
