/*
 * Opens the field guide in game and checks what it shows, using the press, screen and shown
 * helpers from MenuScreensTest. The checks cover a 23-page guide that names every companion kind's
 * offerings with their counts, a recipe page that draws the bondstone crafting grid and reads it
 * out row by row for narration, and a round trip from the bondstone screen's "?" button into the
 * guide and back again with Done.
 */
package dev.corey.deviations.client;

import static dev.corey.deviations.client.MenuScreensTest.press;
import static dev.corey.deviations.client.MenuScreensTest.screen;
import static dev.corey.deviations.client.MenuScreensTest.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.Fixtures;
import dev.corey.deviations.InGame;
import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.recruitment.CompanionRecruitment;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class FieldGuideTest {
    @Test void guideNamesTheOfferings() throws Throwable { InGame.run(FieldGuideTest.class, "book"); }
    @Test void bondstonePageDrawsItsRecipe() throws Throwable { InGame.run(FieldGuideTest.class, "recipePage"); }
    @Test void guideFromBondstoneReturnsToIt() throws Throwable { InGame.run(FieldGuideTest.class, "fromBondstone"); }

    static void book() {
        read(Fixtures.player(Fixtures.world(4), 0.5, 64, 0.5));
        // The shown text is passed as the message, so a failure prints the page the screen
        // displays.
        assertTrue(shown().contains("Page 1 of 23"), shown());
        // Joins the plain text of every page with newlines so each offering can be searched for
        // anywhere in the book.
        String text = new ItemStack(Deviations.FIELD_GUIDE).get(DataComponents.WRITTEN_BOOK_CONTENT).getPages(false).stream()
                .map(Component::getString).collect(Collectors.joining("\n"));
        for (CompanionKind kind : CompanionKind.values()) {
            for (int slot = 0; slot < CompanionRecruitment.OFFERING_COUNT; slot++) {
                // Offerings that accept a family of items are named by the family alone.
                String offering = CompanionRecruitment.required(kind, slot) + " " + CompanionRecruitment.offeringName(kind, slot).split(" \\(")[0];
                assertTrue(text.contains(offering), offering);
            }
        }
    }

    static void recipePage() {
        read(Fixtures.player(Fixtures.world(4), 0.5, 64, 0.5));
        press(">");
        // Two page turns reach the bondstone recipe page.
        press(">");
        // The drawn items come in grid order, read by row across nine cells, with the crafted
        // result as the tenth item.
        List<Item> drawn = Minecraft.getInstance().renderScreen(0, 0, 0).items.stream().map(item -> item.stack().getItem()).toList();
        // The top middle cell may show any item in the saplings tag, so its expected value is
        // taken from what was drawn.
        assertTrue(drawn.get(1).builtInRegistryHolder().is(TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("saplings"))), drawn.toString());
        // Rows read cobblestone, sapling, cobblestone; cobblestone, torch, cobblestone;
        // cobblestone, chest, cobblestone; then the bondstone item as the result.
        assertEquals(List.of(Items.COBBLESTONE, drawn.get(1), Items.COBBLESTONE, Items.COBBLESTONE, Items.TORCH, Items.COBBLESTONE,
                Items.COBBLESTONE, Items.CHEST, Items.COBBLESTONE, Deviations.CONTAINMENT_ITEM), drawn);
        String narration = screen().getNarrationMessage().getString();
        assertTrue(narration.contains("Crafting grid, read by row: ") && narration.contains("Any sapling, ")
                && narration.endsWith("makes " + new ItemStack(Deviations.CONTAINMENT_ITEM).getHoverName().getString()), narration);
    }

    static void fromBondstone() {
        ServerPlayer player = Fixtures.player(Fixtures.world(8), 0.5, 64, 0.5);
        BlockPos stone = Fixtures.bondstone(player, new BlockPos(3, 64, 3)).getBlockPos();
        player.gameMode.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(stone), Direction.UP, stone, false));
        var bondstone = assertInstanceOf(BondstoneScreen.class, screen());
        press("?");
        assertInstanceOf(HearthFieldGuideScreen.class, screen());
        press("Done");
        // assertSame requires Done to return to the very bondstone screen instance that was open
        // before, not a newly built one.
        assertSame(bondstone, screen());
    }

    // The player reads the field guide from the main hand.
    private static void read(ServerPlayer player) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Deviations.FIELD_GUIDE));
        player.level().getServer().tick();
        // The guide screen must be open as soon as useItem returns, since the check follows at
        // once.
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        assertInstanceOf(HearthFieldGuideScreen.class, screen());
    }
}
