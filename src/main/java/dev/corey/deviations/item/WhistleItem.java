/*
 * Applies one order to every companion the player owns within reach. Sneaking recalls and pauses
 * them, and a plain use makes each one resume its chosen work. A chime plays, lower in pitch for
 * recall, and an overlay reports how many companions were affected.
 */
package dev.corey.deviations.item;

import dev.corey.deviations.entity.DeviationEntity;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/// One call for every owned companion in range: use resumes their chosen
/// orders, while sneak-use recalls and pauses them.
public final class WhistleItem extends Item {
    public WhistleItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(
        ItemStack stack,
        TooltipContext context,
        TooltipDisplay display,
        Consumer<Component> lines,
        TooltipFlag flag
    ) {
        lines.accept(Component.literal("Use: resume each companion's chosen order.")
            .withStyle(ChatFormatting.AQUA));
        lines.accept(Component.literal("Sneak + use: recall and pause.").withStyle(ChatFormatting.GRAY));
        lines.accept(Component.literal("Range: 96 blocks. Owner only.")
            .withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only the server searches and gives orders. The client just reports success.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // The search area is the player's bounding box grown by 96 blocks on every side. That
        // makes it a cube, not a sphere, so it reaches farther along diagonals. Only companions
        // owned by this player are kept.
        List<DeviationEntity> within = level.getEntitiesOfClass(
            DeviationEntity.class,
            player.getBoundingBox().inflate(96.0),
            companion -> companion.isOwnedBy(player)
        );
        // Sneaking is read once, so every companion found gets the same order.
        boolean recall = player.isShiftKeyDown();
        for (DeviationEntity companion : within) {
            if (recall) {
                companion.recall();
            } else {
                companion.resumeWork();
            }
        }
        level.playSound(
            null,
            player.blockPosition(),
            SoundEvents.NOTE_BLOCK_CHIME.value(),
            SoundSource.PLAYERS,
            0.7F,
            recall ? 0.7F : 1.2F
        );
        // The count can be zero, in which case the chime still plays and the message reports 0
        // companions.
        player.sendOverlayMessage(
            Component.literal(recall
                ? "Recalled " + within.size() + " nearby companions."
                : "Resumed chosen orders for " + within.size() + " nearby companions.")
        );
        return InteractionResult.SUCCESS;
    }
}
