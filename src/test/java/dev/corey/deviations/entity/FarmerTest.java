/*
 * Exercises the farmer companion inside a live server: harvesting and replanting, work modes,
 * watering with limited charges, composting and bone meal, and the settings menu. Every body first
 * calls setUp, which replaces the shared static world, player, bondstone and companion and lays a
 * 4 x 3 field of farmland one layer below the crop layer. settings() opens the farming menu the
 * way an owner would, and each setting is then changed by a numeric button id. The helpers
 * planted() and moist() count over the same 12 plots to check outcomes.
 */
package dev.corey.deviations.entity;

import static org.junit.jupiter.api.Assertions.*;

import dev.corey.deviations.Fixtures;
import dev.corey.deviations.InGame;
import dev.corey.deviations.block.ContainmentBlockEntity;
import dev.corey.deviations.menu.FarmingSettingsMenu;


import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import org.junit.jupiter.api.Test;

/** Clover the farmer at a bondstone at 0 64 0, working a 4 x 3 field of farmland at x 3..6, z -1..1. */
class FarmerTest {
    private static final BlockPos HOME = new BlockPos(0, 64, 0);
    /**
     * Shared by all bodies and reassigned by setUp, so a body reading these before calling setUp
     * would see the previous body's world.
     */
    private static ServerLevel level;
    private static ServerPlayer player;
    private static ContainmentBlockEntity home;
    private static DeviationEntity clover;

    @Test
    void harvestsReplantsAndStoresOnlyMaskedCrops() throws Throwable {
        InGame.run(FarmerTest.class, "harvesting");
    }

    @Test
    void modesLimitTheWork() throws Throwable {
        InGame.run(FarmerTest.class, "modes");
    }

    @Test
    void watersDryCropsUntilTheChargesRunOut() throws Throwable {
        InGame.run(FarmerTest.class, "watering");
    }

    @Test
    void compostsAndBoneMealsWithTalents() throws Throwable {
        InGame.run(FarmerTest.class, "compostAndBoneMeal");
    }

    @Test
    void settingsMenuButtonsAndData() throws Throwable {
        InGame.run(FarmerTest.class, "settingsMenu");
    }

    static void harvesting() {
        // Moisture 7 is the wettest farmland value, so no watering work competes with harvesting
        // here.
        setUp(7);
        BlockPos wheat = new BlockPos(4, 64, 0), carrots = new BlockPos(5, 64, -1);
        crop(wheat, Blocks.WHEAT, 7);
        crop(carrots, Blocks.CARROTS, 7);
        crop(new BlockPos(6, 64, 1), Blocks.POTATOES, 7);
        home.setItem(0, new ItemStack(Items.WHEAT_SEEDS, 8));
        // The experience award is large enough to learn talents 12 and 14, and learning them must
        // grant perk (4, 0).
        clover.awardExperience(10450);
        for (int node : new int[] {12, 14}) assertTrue(clover.learnTalent(player, node));
        assertTrue(clover.hasPerk(4, 0));
        // Button 1 changes the crop mask. The carrots are still ripe at the end, so carrots are
        // the crop left out of it.
        settings().clickMenuButton(player, 1);
        player.closeContainer();
        // Waits for wheat and potatoes to reach the bondstone and for at least 11 of the 12 plots
        // to be planted again.
        Fixtures.tickUntil(level, 4000, () -> Fixtures.count(home, Items.WHEAT) > 0 && Fixtures.count(home, Items.POTATO) > 0 && planted() >= 11);
        // The wheat plot was harvested and replanted, so its age drops below 7, while the
        // masked-out carrots stay ripe.
        assertTrue(age(wheat, Blocks.WHEAT) < 7);
        assertEquals(7, age(carrots, Blocks.CARROTS));
    }

    static void modes() {
        setUp(7);
        BlockPos ripe = new BlockPos(4, 64, 0);
        crop(ripe, Blocks.WHEAT, 7);
        home.setItem(0, new ItemStack(Items.WHEAT_SEEDS, 8));
        // Button 21 selects plant-only mode. The 8 seeds fill 8 empty plots, which with the ripe
        // wheat makes 9 planted plots, and the ripe wheat is left alone.
        settings().clickMenuButton(player, 21);
        player.closeContainer();
        Fixtures.tickUntil(level, 3000, () -> planted() == 9);
        assertEquals(7, age(ripe, Blocks.WHEAT));
        // Button 22 selects a mode that harvests. The seeds are used up, so the ripe plot stays
        // bare and 8 plots remain planted.
        settings().clickMenuButton(player, 22);
        player.closeContainer();
        Fixtures.tickUntil(level, 3000, () -> Fixtures.count(home, Items.WHEAT) > 0);
        assertTrue(level.getBlockState(ripe).isAir());
        assertEquals(8, planted());
    }

    static void watering() {
        // Moisture 0 starts every plot dry, and each gets age-1 wheat so all 12 need water.
        setUp(0);
        for (BlockPos pos : BlockPos.betweenClosed(3, 64, -1, 6, 64, 1)) crop(pos.immutable(), Blocks.WHEAT, 1);
        BlockPos water = new BlockPos(-5, 63, 5);
        level.setBlock(water, Blocks.WATER.defaultBlockState(), 3);
        // Button 40 turns watering off, so after 800 ticks no charge has been fetched and no plot
        // is fully moist.
        settings().clickMenuButton(player, 40);
        player.closeContainer();
        Fixtures.tick(level, 800);
        assertEquals(0, clover.farm().waterCharges() + moist());
        // Pressing 40 again turns watering back on. The first watered plot leaves 7 of the 8
        // charges of capacity.
        settings().clickMenuButton(player, 40);
        player.closeContainer();
        Fixtures.tickUntil(level, 3000, () -> moist() > 0);
        assertEquals(1, moist());
        assertEquals(7, clover.farm().waterCharges());
        // Replacing the water source with grass prevents any refill, so the remaining charges can
        // only run down.
        level.setBlock(water, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        Fixtures.tickUntil(level, 4000, () -> clover.farm().waterCharges() == 0);
        int moist = moist();
        // Once the charges reach zero, another 1500 ticks must water nothing more. Fewer than 12
        // moist plots shows the charges ran out before the field was done.
        Fixtures.tick(level, 1500);
        assertEquals(0, clover.farm().waterCharges());
        assertEquals(moist, moist());
        assertTrue(moist < 12);
    }

    static void compostAndBoneMeal() {
        setUp(7);
        // The composter one block east and two north of HOME starts full, at level 8.
        BlockPos growing = new BlockPos(5, 64, 0), composter = HOME.offset(1, 0, -2);
        crop(growing, Blocks.WHEAT, 1);
        level.setBlock(composter, Blocks.COMPOSTER.defaultBlockState().setValue(ComposterBlock.LEVEL, 8), 3);
        home.setItem(0, new ItemStack(Items.MELON_SEEDS, 20));
        clover.awardExperience(10450);
        // Talents 7, 13 and 15 unlock composting and bone meal. The same set makes canCompost and
        // canFertilize true in the menu test.
        for (int node : new int[] {7, 13, 15}) assertTrue(clover.learnTalent(player, node));
        // Waits until some melon seeds have been taken from the store and the age-1 wheat has
        // grown.
        Fixtures.tickUntil(level, 3000, () -> Fixtures.count(home, Items.MELON_SEEDS) < 20 && age(growing, Blocks.WHEAT) > 1);
        // No bone meal may be left in the bondstone, and the composter must not be left empty.
        assertEquals(0, Fixtures.count(home, Items.BONE_MEAL));
        assertTrue(level.getBlockState(composter).getValue(ComposterBlock.LEVEL) >= 1);
    }

    static void settingsMenu() {
        setUp(7);
        FarmingSettingsMenu menu = settings();
        // Every one of these five presses is accepted. Together they leave radius 48, the potato
        // crop, plant-only mode, mask 0xe and watering off, as asserted next.
        for (int id : new int[] {102, 12, 21, 0, 40}) assertTrue(menu.clickMenuButton(player, id));
        assertEquals(48, menu.radius());
        assertEquals(FarmCrop.POTATOES.ordinal(), menu.cropId());
        assertEquals(FarmingWork.PLANT_ONLY, menu.mode());
        assertEquals(0xe, menu.mask());
        assertFalse(menu.wateringEnabled());
        assertEquals(8, menu.waterCapacity());
        // Without the talents, buttons 41, 42 and 50 are refused.
        assertFalse(menu.clickMenuButton(player, 41));
        assertFalse(menu.clickMenuButton(player, 42));
        assertFalse(menu.clickMenuButton(player, 50));
        clover.awardExperience(10450);
        for (int node : new int[] {7, 13, 15}) assertTrue(clover.learnTalent(player, node));
        assertTrue(menu.canCompost() && menu.canFertilize());
        // After the talents, 41 and 42 are accepted, and both composting and bone meal read as
        // disabled afterwards.
        assertTrue(menu.clickMenuButton(player, 41) && menu.clickMenuButton(player, 42));
        assertFalse(menu.compostingEnabled() || menu.boneMealEnabled());
        home.setItem(0, new ItemStack(Items.POTATO, 5));
        player.closeContainer();
        // After the menu closes, the farm counts the 5 potatoes put in the store, and the menu
        // object still reports the same figure.
        Fixtures.tickUntil(level, 200, () -> clover.farm().supplyCount(FarmCrop.POTATOES) == 5);
        assertEquals(5, menu.supplyCount(FarmCrop.POTATOES));
    }

    private static void setUp(int moisture) {
        level = Fixtures.world(12);
        player = Fixtures.player(level, 0.5, 64, -3.5);
        home = Fixtures.bondstone(player, HOME);
        clover = Fixtures.companion(player, home, CompanionKind.FARMER);
        // Farmland fills x 3..6, z -1..1 at y 63, directly under the crop layer at y 64 that
        // planted() counts.
        for (BlockPos pos : BlockPos.betweenClosed(3, 63, -1, 6, 63, 1)) {
            level.setBlock(pos, Blocks.FARMLAND.defaultBlockState().setValue(FarmlandBlock.MOISTURE, moisture), 3);
        }
    }

    /** Opens the farming settings from the details menu, as the owner does. */
    private static FarmingSettingsMenu settings() {
        // An empty hand makes the interaction open the details menu; button 2 there must succeed
        // and switch to the farming settings. The cast throws if another menu opened.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.gameMode.interactOn(clover, InteractionHand.MAIN_HAND);
        assertTrue(player.containerMenu.clickMenuButton(player, 2));
        return (FarmingSettingsMenu) player.containerMenu;
    }

    private static void crop(BlockPos pos, Block block, int age) {
        // The cast accepts only CropBlock subclasses such as wheat, carrots and potatoes.
        level.setBlock(pos, ((CropBlock) block).getStateForAge(age), 3);
    }

    private static int age(BlockPos pos, Block block) {
        // Checks the block before reading its age, so a plot that was harvested bare fails with
        // its actual state in the message.
        assertTrue(level.getBlockState(pos).is(block), level.getBlockState(pos).toString());
        return ((CropBlock) block).getAge(level.getBlockState(pos));
    }

    private static int planted() {
        int n = 0;
        // Counts any non-air block in the 12-plot crop layer, whatever it is, as planted.
        for (BlockPos pos : BlockPos.betweenClosed(3, 64, -1, 6, 64, 1)) if (!level.getBlockState(pos).isAir()) n++;
        return n;
    }

    private static int moist() {
        int n = 0;
        // Counts farmland at the maximum moisture of 7.
        for (BlockPos pos : BlockPos.betweenClosed(3, 63, -1, 6, 63, 1)) if (level.getBlockState(pos).getValue(FarmlandBlock.MOISTURE) == 7) n++;
        return n;
    }

}
