/*
 * Cancels vanilla FarmlandBlock.turnToDirt before it runs whenever the entity causing it is a
 * companion for which isFarmer() is true, so such companions leave farmland untilled. When the
 * source is null, a player, or any other entity, the vanilla conversion proceeds unchanged.
 */
package dev.corey.deviations.mixin;

import dev.corey.deviations.entity.DeviationEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FarmlandBlock.class)
public abstract class CloverFarmlandMixin {
    @Inject(method = "turnToDirt", at = @At("HEAD"), cancellable = true)
    private static void hearthFolkProtectCloverCrops(Entity source, BlockState state, Level level, BlockPos pos, CallbackInfo callback) {
        if (source instanceof DeviationEntity companion && companion.isFarmer()) callback.cancel();
    }
}
