/*
 * Tests the fisher companion inside a live server through InGame.run. One body has the fisher find
 * a nearby pond and deliver a catch to its bondstone. Another puts a pond out of the default
 * range, checks the failure hint in the details menu, then widens the range through the settings
 * menu until the pond is found. A third creates river bundles of each rarity, checks their
 * contents against the matching loot table JSON read from the classpath, and unpacks them into the
 * inventory or, when the inventory is full, onto the ground.
 */
package dev.corey.deviations.entity;

import static org.junit.jupiter.api.Assertions.*;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.Fixtures;
import dev.corey.deviations.InGame;
import dev.corey.deviations.block.ContainmentBlockEntity;
import dev.corey.deviations.menu.CompanionDetailsMenu;
import dev.corey.deviations.menu.FishingSettingsMenu;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class FisherTest {
    @Test
    void fishesFromABankAndDeliversTheCatch() throws Throwable {
        InGame.run(FisherTest.class, "fishing");
    }

    @Test
    void settingsMenuWidensTheRangeWhenNoWaterIsNear() throws Throwable {
        InGame.run(FisherTest.class, "settings");
    }

    @Test
    void riverBundlesRollFromTheirTablesAndUnpack() throws Throwable {
        InGame.run(FisherTest.class, "bundles");
    }

    static void fishing() {
        ServerLevel level = Fixtures.world(12);
        ServerPlayer player = Fixtures.player(level, 0.5, 64, -3.5);
        ContainmentBlockEntity home = Fixtures.bondstone(player, new BlockPos(0, 64, 0));
        DeviationEntity brook = Fixtures.companion(player, home, CompanionKind.FISHER);
        pond(level, 6);
        // Ticks until fishing progress leaves zero, meaning the fisher has chosen water and
        // started.
        for (int i = 0; i < 300 && brook.fishing().progress() == 0; i++) level.getServer().tick();
        // The chosen water is the pond's centre block at x 6.
        assertEquals(new BlockPos(6, 63, 0), brook.fishing().water());
        // With 15 sticks carried, the first catch makes a load of 16 that goes home.
        brook.addFarmDrops(List.of(new ItemStack(Items.STICK, 15)));
        int xp = brook.getExperience();
        // Waits up to 1200 ticks for cod or salmon to reach the bondstone.
        for (int i = 0; i < 1200 && fish(home) == 0; i++) level.getServer().tick();
        assertTrue(fish(home) >= 1 && fish(home) <= 4, "fish delivered: " + fish(home));
        // Experience rises by exactly one FISHING_XP, so exactly one catch was completed.
        assertEquals(xp + FishingWork.FISHING_XP, brook.getExperience());
    }

    static void settings() {
        // A world of radius 26 leaves room for the pond at x 21, beyond the default range.
        ServerLevel level = Fixtures.world(26);
        ServerPlayer player = Fixtures.player(level, 0.5, 64, -3.5);
        ContainmentBlockEntity home = Fixtures.bondstone(player, new BlockPos(0, 64, 0));
        DeviationEntity brook = Fixtures.companion(player, home, CompanionKind.FISHER);
        pond(level, 21);
        // One whole search of the range, then the pause after it.
        for (int i = 0; i < 400 && (i < 200 || brook.fishing().searching()); i++) level.getServer().tick();
        // The full search of the default range found no water and caught nothing.
        assertNull(brook.fishing().water());
        assertEquals(0, fish(home) + brook.cargoCount());
        player.gameMode.interactOn(brook, InteractionHand.MAIN_HAND);
        CompanionDetailsMenu details = assertInstanceOf(CompanionDetailsMenu.class, player.containerMenu);
        // Without water, the details menu suggests checking water, the bank and the range as its
        // next step.
        assertEquals("Check water, a dry bank and work range", details.feedback().nextStep());
        assertTrue(details.clickMenuButton(player, 2));
        FishingSettingsMenu menu = assertInstanceOf(FishingSettingsMenu.class, player.containerMenu);
        // The range starts at 16. Button 104 is refused, and 101 doubles it to 32.
        assertEquals(16, menu.radius());
        assertFalse(menu.clickMenuButton(player, 104));
        assertTrue(menu.clickMenuButton(player, 101));
        assertEquals(32, menu.radius());
        // The menu change reaches the fisher's own work state, not only the menu's displayed
        // value.
        assertEquals(32, brook.fishing().radius());
        player.closeContainer();
        for (int i = 0; i < 400 && brook.fishing().water() == null; i++) level.getServer().tick();
        // With radius 32, the next search finds the pond centre at x 21.
        assertEquals(new BlockPos(21, 63, 0), brook.fishing().water());
    }

    static void bundles() {
        ServerLevel level = Fixtures.world(4);
        ServerPlayer player = Fixtures.player(level, 0.5, 64, -3.5);
        ContainmentBlockEntity home = Fixtures.bondstone(player, new BlockPos(0, 64, 0));
        DeviationEntity brook = Fixtures.companion(player, home, CompanionKind.FISHER);
        List<Item> bundleItems = List.of(Deviations.RIVER_BUNDLE_COMMON, Deviations.RIVER_BUNDLE_UNCOMMON, Deviations.RIVER_BUNDLE_RARE);
        List<String> rarities = List.of("common", "uncommon", "rare");
        player.getInventory().clearContent();
        // Tiers 0, 1 and 2 map to the common, uncommon and rare items and loot tables, by list
        // position.
        for (int tier = 0; tier < 3; tier++) {
            ItemStack bundle = BrookRiverBundles.create(level, brook, new BlockPos(3, 63, 0), tier);
            assertTrue(bundle.is(bundleItems.get(tier)));
            // The bundle's container component holds the rolled loot, and copies of its non-empty
            // stacks are taken for comparison.
            List<ItemStack> contents = bundle.get(DataComponents.CONTAINER).nonEmptyItemCopyStream().toList();
            Set<Item> table = tableItems(rarities.get(tier));
            assertFalse(contents.isEmpty());
            // Every rolled item must be named in that tier's loot table.
            contents.forEach(stack -> assertTrue(table.contains(stack.getItem()), stack + " not in " + table));
            player.getInventory().clearContent();
            player.setItemInHand(InteractionHand.MAIN_HAND, bundle);
            // Using the bundle must succeed, use up the single bundle, and put exactly each rolled
            // item's total count into the inventory.
            assertEquals(InteractionResult.SUCCESS, player.gameMode.useItem(InteractionHand.MAIN_HAND));
            assertEquals(0, held(player, bundleItems.get(tier)));
            for (ItemStack stack : contents) assertEquals(total(contents, stack.getItem()), held(player, stack.getItem()));
        }
        // An empty bundle fails and stays.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Deviations.RIVER_BUNDLE_COMMON));
        assertEquals(InteractionResult.FAIL, player.gameMode.useItem(InteractionHand.MAIN_HAND));
        assertEquals(1, player.getItemInHand(InteractionHand.MAIN_HAND).getCount());
        // With every slot full, the contents are dropped at the player's feet.
        ItemStack bundle = BrookRiverBundles.create(level, brook, new BlockPos(3, 63, 0), 2);
        List<ItemStack> contents = bundle.get(DataComponents.CONTAINER).nonEmptyItemCopyStream().toList();
        for (int slot = 0; slot < 36; slot++) player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
        // Two bundles are held, so using one leaves a count of 1. With all 36 slots full of stone,
        // the contents must be dropped near the player.
        player.setItemInHand(InteractionHand.MAIN_HAND, bundle.copyWithCount(2));
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        assertEquals(1, player.getItemInHand(InteractionHand.MAIN_HAND).getCount());
        List<ItemEntity> dropped = level.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(3), e -> true);
        for (ItemStack stack : contents)
            assertEquals(total(contents, stack.getItem()), total(dropped.stream().map(ItemEntity::getItem).toList(), stack.getItem()));
        // The rare bundle cannot be put inside other container items.
        assertFalse(Deviations.RIVER_BUNDLE_RARE.canFitInsideContainerItems());
    }

    /** A 3x3 source pond one block deep at its centre (x, 63, 0) and two at the middle. */
    private static void pond(ServerLevel level, int x) {
        for (BlockPos pos : BlockPos.betweenClosed(x - 1, 63, -1, x + 1, 63, 1)) level.setBlock(pos, Blocks.WATER.defaultBlockState(), 3);
        level.setBlock(new BlockPos(x, 62, 0), Blocks.WATER.defaultBlockState(), 3);
    }

    private static int fish(ContainmentBlockEntity home) {
        // Sums cod and salmon over every slot of the bondstone's container.
        int n = 0;
        for (int i = 0; i < home.getContainerSize(); i++)
            if (home.getItem(i).is(Items.COD) || home.getItem(i).is(Items.SALMON)) n += home.getItem(i).getCount();
        return n;
    }

    private static int total(List<ItemStack> stacks, Item item) {
        // Sums the counts of stacks matching the item; an empty list gives 0.
        return stacks.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    private static int held(ServerPlayer player, Item item) {
        // Covers only slots 0 to 35, the main inventory with the hotbar, so armour and offhand
        // slots are never counted.
        int n = 0;
        for (int slot = 0; slot < 36; slot++) if (player.getInventory().getItem(slot).is(item)) n += player.getInventory().getItem(slot).getCount();
        return n;
    }

    private static Set<Item> tableItems(String rarity) {
        // Reads the tier's loot table file from the test classpath.
        try (InputStream in = FisherTest.class.getResourceAsStream("/data/deviations/loot_table/gameplay/river_bundle_" + rarity + ".json")) {
            // Matches every "name" string value in the JSON with a regex, and looks each one up as
            // an item in the built-in item registry.
            Matcher names = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return names.results().map(m -> BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.parse(m.group(1))))
                    .collect(Collectors.toSet());
        } catch (java.io.IOException e) {
            // The IOException is rethrown unchecked so callers need no throws clause.
            throw new java.io.UncheckedIOException(e);
        }
    }
}
