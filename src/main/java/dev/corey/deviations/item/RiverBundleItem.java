/*
 * Empties the bundle in a single use. Its stored stacks go into the player's main inventory,
 * anything that does not fit is dropped at the player, and one bundle is consumed. A bundle with
 * no contents fails and is kept.
 */
package dev.corey.deviations.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/// Single-use bundle: using it moves its contents into the player's
/// inventory and drops whatever does not fit.
public final class RiverBundleItem extends Item {
    public RiverBundleItem(Properties properties) {
        super(properties);
    }

    /**
     * Returning false stops this item from being stored inside other container items.
     */
    @Override
    public boolean canFitInsideContainerItems() {
        return false;
    }

    @Override
    public void appendHoverText(
        ItemStack stack,
        TooltipContext context,
        TooltipDisplay display,
        Consumer<Component> lines,
        TooltipFlag flag
    ) {
        lines.accept(
            Component.translatable("tooltip.deviations.river_bundle").withStyle(ChatFormatting.GRAY)
        );
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        List<ItemStack> contents = stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
            .nonEmptyItemCopyStream()
            .toList();
        // Checked before the client branch, so an empty bundle fails on both sides and nothing is
        // consumed.
        if (contents.isEmpty()) {
            return InteractionResult.FAIL;
        }
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // The contents were already copied, so they survive this shrink. Shrinking before the
        // inventory snapshot also means that if the last bundle sat in a main-inventory slot, that
        // emptied slot can take part of the contents.
        stack.shrink(1);

        // Fill a copy of the main inventory first so leftovers can be dropped afterwards
        SimpleContainer received = new SimpleContainer(Inventory.INVENTORY_SIZE);
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            received.setItem(i, player.getInventory().getItem(i).copy());
        }
        List<ItemStack> overflow = new ArrayList<>();
        for (ItemStack catchItem : contents) {
            // addItem places what it can and returns the remainder. Each non-empty remainder is
            // kept for dropping rather than lost.
            ItemStack rest = received.addItem(catchItem);
            if (!rest.isEmpty()) {
                overflow.add(rest);
            }
        }
        // Every main slot is written back, including unchanged ones, and setChanged then marks the
        // inventory as modified.
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            player.getInventory().setItem(i, received.getItem(i));
        }
        player.getInventory().setChanged();
        for (ItemStack spill : overflow) {
            player.drop(spill, false);
        }

        // Passing a null player sends the sound to everyone nearby, including the user.
        level.playSound(null, player.blockPosition(), SoundEvents.BUNDLE_DROP_CONTENTS, SoundSource.PLAYERS, 0.8F, 1.1F);
        return InteractionResult.SUCCESS;
    }
}
