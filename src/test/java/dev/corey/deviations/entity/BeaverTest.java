/*
 * Exercises the beaver's forestry job on a flat world. Each body calls site() for a new world,
 * bondstone and beaver, then builds trees with tree() and changes settings through the real menus.
 * work() then ticks the server until the expected logs or planks reach the bondstone. The static
 * fields hold that shared setup and are overwritten on every site() call, so the bodies that loop
 * rebuild everything on each pass. open(), settings() and learn() right-click the beaver with an
 * empty hand and press menu buttons, so they also check that the menus accept those ids.
 */
package dev.corey.deviations.entity;

import static org.junit.jupiter.api.Assertions.*;

import dev.corey.deviations.Fixtures;
import dev.corey.deviations.InGame;
import dev.corey.deviations.block.ContainmentBlockEntity;
import dev.corey.deviations.menu.CompanionDetailsMenu;
import dev.corey.deviations.menu.CompanionPerksMenu;
import dev.corey.deviations.menu.ForestrySettingsMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.Test;

/** Chipper the beaver: felling, replanting, tending and its settings menu, on a laid-out world. */
class BeaverTest {
    /**
     * OAK stands 6 blocks east of the bondstone and BIRCH 5 blocks west, so felling one leaves the
     * other's blocks to be checked.
     */
    static final BlockPos OAK = new BlockPos(6, 64, 0), BIRCH = new BlockPos(-5, 64, 0);
    static ServerLevel level;
    static ServerPlayer player;
    static ContainmentBlockEntity home;
    static DeviationEntity beaver;

    @Test
    void fellsOnlyTheSelectedTreeIntoStorageAndReplants() throws Throwable {
        InGame.run(BeaverTest.class, "fell");
    }

    static void fell() {
        site();
        tree(OAK, 1, Blocks.OAK_LOG, Blocks.OAK_LEAVES);
        tree(BIRCH, 1, Blocks.BIRCH_LOG, Blocks.BIRCH_LEAVES);
        home.setItem(0, new ItemStack(Items.OAK_SAPLING, 3));
        // Clear empties the filter, then the oak ordinal used as a button id sets oak's bit alone,
        // which is why the birch must still stand.
        settings(ForestrySettingsMenu.CLEAR_BUTTON, ForestryTarget.OAK.ordinal());
        // A tree of width 1 has 5 logs, so 5 reaching home means the whole trunk was cut.
        work(Items.OAK_LOG, 5);
        assertEquals(5, Fixtures.count(home, Items.OAK_LOG));
        for (int y = 0; y < 5; y++) assertTrue(level.getBlockState(BIRCH.above(y)).is(Blocks.BIRCH_LOG));
        for (int y = 1; y < 5; y++) assertTrue(level.getBlockState(OAK.above(y)).isAir());
        assertTrue(level.getBlockState(OAK).is(Blocks.OAK_SAPLING));
        // One of the 3 saplings went into the replant at the root, which leaves 2 at home.
        assertEquals(2, Fixtures.count(home, Items.OAK_SAPLING));
    }

    @Test
    void opensAStandThroughNaturalLeavesOnly() throws Throwable {
        InGame.run(BeaverTest.class, "approach");
    }

    static void approach() {
        site();
        BlockPos hedged = new BlockPos(-4, 64, 0);
        tree(OAK, 1, Blocks.OAK_LOG, Blocks.OAK_LEAVES);
        tree(hedged, 1, Blocks.OAK_LOG, Blocks.OAK_LEAVES);
        // The two lowest trunk layers of both trees are ringed by the 8 leaf blocks around each
        // log; only the hedged tree's leaves are flagged PERSISTENT.
        for (int y = 0; y < 2; y++) for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) if (x != 0 || z != 0) {
            level.setBlock(OAK.offset(x, y, z), Blocks.OAK_LEAVES.defaultBlockState(), 3);
            level.setBlock(hedged.offset(x, y, z), Blocks.OAK_LEAVES.defaultBlockState()
                    .setValue(BlockStateProperties.PERSISTENT, true), 3);
        }
        work(Items.OAK_LOG, 5);
        assertEquals(5, Fixtures.count(home, Items.OAK_LOG));
        // The oak was felled while the natural leaf east of its root is still in place.
        assertTrue(level.getBlockState(OAK.east()).is(Blocks.OAK_LEAVES));
        // The hedged tree stays whole, and its persistent leaf on the north side is left
        // untouched.
        for (int y = 0; y < 5; y++) assertTrue(level.getBlockState(hedged.above(y)).is(Blocks.OAK_LOG));
        assertTrue(level.getBlockState(hedged.offset(0, 0, -1)).is(Blocks.OAK_LEAVES));
    }

    @Test
    void replantsASquareAllOrNothingAndOnlyWhenReplantIsOn() throws Throwable {
        InGame.run(BeaverTest.class, "replant");
    }

    static void replant() {
        // Stock 5 covers the four saplings a 2 by 2 trunk needs and leaves 1; stock 3 falls short,
        // so nothing is planted and all 3 stay at home.
        for (int stock : new int[] {5, 3}) {
            site();
            tree(OAK, 2, Blocks.SPRUCE_LOG, Blocks.SPRUCE_LEAVES);
            home.setItem(0, new ItemStack(Items.SPRUCE_SAPLING, stock));
            // A trunk of width 2 holds 2 by 2 by 5 = 20 spruce logs.
            work(Items.SPRUCE_LOG, 20);
            assertEquals(20, Fixtures.count(home, Items.SPRUCE_LOG));
            int planted = 0;
            // Counts saplings on the four root squares of the trunk.
            for (BlockPos p : BlockPos.betweenClosed(OAK, OAK.offset(1, 0, 1))) if (level.getBlockState(p).is(Blocks.SPRUCE_SAPLING)) planted++;
            assertEquals(stock >= 4 ? 4 : 0, planted);
            assertEquals(stock >= 4 ? stock - 4 : stock, Fixtures.count(home, Items.SPRUCE_SAPLING));
        }
        site();
        tree(OAK, 1, Blocks.OAK_LOG, Blocks.OAK_LEAVES);
        home.setItem(0, new ItemStack(Items.OAK_SAPLING, 3));
        // REPLANT_BUTTON turns replanting off, so the root stays air and all 3 saplings stay at
        // home.
        settings(ForestrySettingsMenu.REPLANT_BUTTON);
        work(Items.OAK_LOG, 5);
        assertTrue(level.getBlockState(OAK).isAir());
        assertEquals(3, Fixtures.count(home, Items.OAK_SAPLING));
    }

    @Test
    void tendsTheReplantWithHomeBoneMealOnlyWithTalentAndSetting() throws Throwable {
        InGame.run(BeaverTest.class, "tend");
    }

    static void tend() {
        // One pass leaves bone meal use on and the other switches it off; site() rebuilds
        // everything for each pass.
        for (boolean on : new boolean[] {true, false}) {
            site();
            tree(OAK, 1, Blocks.OAK_LOG, Blocks.OAK_LEAVES);
            home.setItem(0, new ItemStack(Items.OAK_SAPLING, 3));
            home.setItem(1, new ItemStack(Items.BONE_MEAL, 5));
            // Nodes 12 to 17 are learned in order; with them and the setting on, 2 of the 5 bone
            // meal are used on the replant.
            learn(12, 13, 14, 15, 16, 17);
            if (!on) settings(ForestrySettingsMenu.BONE_MEAL_BUTTON);
            work(Items.OAK_LOG, 5);
            assertEquals(2, Fixtures.count(home, Items.OAK_SAPLING));
            assertEquals(on ? 3 : 5, Fixtures.count(home, Items.BONE_MEAL));
        }
    }

    @Test
    void millsPlanksWithItsTalent() throws Throwable {
        InGame.run(BeaverTest.class, "planks");
    }

    static void planks() {
        site();
        tree(OAK, 1, Blocks.OAK_LOG, Blocks.OAK_LEAVES);
        // Repeated ids take several ranks of the same node, in an order each press must accept;
        // this set lets the output switch to planks.
        learn(0, 0, 0, 1, 1, 2, 2, 4, 5);
        // OUTPUT_BUTTON switches what is stored from logs to planks.
        settings(ForestrySettingsMenu.OUTPUT_BUTTON);
        // The 5 logs of the tree mill into 20 planks, 4 per log, with no log left over.
        work(Items.OAK_PLANKS, 20);
        assertEquals(20, Fixtures.count(home, Items.OAK_PLANKS));
        assertEquals(0, Fixtures.count(home, Items.OAK_LOG));
    }

    @Test
    void settingsButtonsAndData() throws Throwable {
        InGame.run(BeaverTest.class, "menu");
    }

    static void menu() {
        site();
        home.setItem(0, new ItemStack(Items.OAK_SAPLING, 3));
        home.setItem(5, new ItemStack(Items.PALE_OAK_SAPLING, 2));
        ForestrySettingsMenu menu = settings();
        // Defaults: radius 16, filter 511, replant and bone meal on, and no milling or tending
        // without talents.
        assertEquals(16, menu.radius());
        assertEquals(511, menu.filter());
        assertTrue(menu.replant());
        // supplyCount counts saplings of that target in the bondstone: 3 oak in slot 0, 2 pale oak
        // in slot 5 and no birch.
        assertEquals(3, menu.supplyCount(ForestryTarget.OAK));
        assertEquals(2, menu.supplyCount(ForestryTarget.PALE_OAK));
        assertEquals(0, menu.supplyCount(ForestryTarget.BIRCH));
        assertFalse(menu.planks() || menu.canMill() || menu.canTend());
        assertTrue(menu.boneMeal());
        // Ids 0 and 8 toggle bits 1 and 256 off, so 511 becomes 254; id 103 sets the radius to 64.
        menu = settings(0, 8, 103);
        assertEquals(511 - 1 - 256, menu.filter());
        assertEquals(64, menu.radius());
        // ALL_TREES_BUTTON restores 511, id 101 sets radius 32, and REPLANT_BUTTON turns
        // replanting off.
        menu = settings(ForestrySettingsMenu.ALL_TREES_BUTTON, 101, ForestrySettingsMenu.REPLANT_BUTTON);
        assertEquals(511, menu.filter());
        assertEquals(32, menu.radius());
        assertFalse(menu.replant());
        // Clear followed by id 2 leaves only BIRCH's bit, which shows the stored value on the
        // entity itself.
        settings(ForestrySettingsMenu.CLEAR_BUTTON, 2);
        assertEquals(ForestryTarget.BIRCH.bit(), beaver.forestryFilter());
        // Talent switches are refused without their talents; unknown ids and strangers change nothing.
        menu = open();
        assertFalse(menu.clickMenuButton(player, ForestrySettingsMenu.OUTPUT_BUTTON));
        assertFalse(menu.clickMenuButton(player, ForestrySettingsMenu.BONE_MEAL_BUTTON));
        // Ids 104 and 9 lie outside those accepted above and are refused.
        assertFalse(menu.clickMenuButton(player, 104));
        assertFalse(menu.clickMenuButton(player, 9));
        // A second player is refused even for a plain button, and none of the beaver's settings
        // change.
        ServerPlayer stranger = Fixtures.player(level, 0.5, 64, -2.5);
        assertFalse(menu.clickMenuButton(stranger, ForestrySettingsMenu.ALL_TREES_BUTTON));
        assertFalse(beaver.forestryPlanks());
        assertTrue(beaver.forestryBoneMeal());
        assertEquals(ForestryTarget.BIRCH.bit(), beaver.forestryFilter());
        player.closeContainer();
        // Once the milling and tending talents are learned, both switches take the click: output
        // goes to planks and bone meal turns off.
        learn(0, 0, 0, 1, 1, 2, 2, 4, 5, 12, 13, 14, 15, 16, 17);
        menu = settings(ForestrySettingsMenu.OUTPUT_BUTTON, ForestrySettingsMenu.BONE_MEAL_BUTTON);
        assertTrue(menu.planks() && menu.canMill() && menu.canTend());
        assertFalse(menu.boneMeal());
    }

    /** Grass floor, the owner, a bondstone at the origin and a summoned beaver. */
    static void site() {
        // Each call discards the previous world; the player stands 2.5 blocks south of the
        // bondstone.
        level = Fixtures.world(20);
        player = Fixtures.player(level, 0.5, 64, 2.5);
        home = Fixtures.bondstone(player, new BlockPos(0, 64, 0));
        beaver = Fixtures.companion(player, home, CompanionKind.BEAVER);
    }

    /** A trunk of 5 logs (width 1 or 2) under three layers of natural leaves. */
    static void tree(BlockPos root, int width, Block log, Block leaves) {
        // Leaves have radius 2 at heights 3 and 4 and radius 1 at height 5, widened by width minus
        // 1 on the positive x and z sides. Logs are placed afterwards and replace the leaves at
        // heights 3 and 4.
        for (int y = 3; y <= 5; y++) {
            int r = y == 5 ? 1 : 2;
            for (int x = -r; x <= r + width - 1; x++) for (int z = -r; z <= r + width - 1; z++)
                level.setBlock(root.offset(x, y, z), leaves.defaultBlockState(), 3);
        }
        for (int y = 0; y < 5; y++) for (int x = 0; x < width; x++) for (int z = 0; z < width; z++)
            level.setBlock(root.offset(x, y, z), log.defaultBlockState(), 3);
    }

    /** The owner right-clicks the beaver with an empty hand, then presses Settings in its details. */
    static ForestrySettingsMenu open() {
        // The hand is emptied first because a held item changes what the right-click does.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.gameMode.interactOn(beaver, InteractionHand.MAIN_HAND);
        player.containerMenu.clickMenuButton(player, CompanionDetailsMenu.SETTINGS_BUTTON);
        // The cast fails if the settings button opened anything other than the forestry menu.
        return (ForestrySettingsMenu) player.containerMenu;
    }

    static ForestrySettingsMenu settings(int... buttons) {
        ForestrySettingsMenu menu = open();
        // Every button must be accepted; the menu is closed afterwards but still returned, so its
        // synced values can be read.
        for (int id : buttons) assertTrue(menu.clickMenuButton(player, id), "button " + id);
        player.closeContainer();
        return menu;
    }

    /** Levels the beaver up and learns the talent nodes in order through its talents menu. */
    static void learn(int... nodes) {
        // 10450 experience is given before learning so the nodes have points to spend.
        beaver.awardExperience(10450);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.gameMode.interactOn(beaver, InteractionHand.MAIN_HAND);
        player.containerMenu.clickMenuButton(player, CompanionDetailsMenu.PERKS_BUTTON);
        // Each node id is offset by TALENT_BUTTON, and every press must succeed.
        for (int node : nodes) assertTrue(player.containerMenu.clickMenuButton(player, CompanionPerksMenu.TALENT_BUTTON + node));
        player.closeContainer();
    }

    /** Ticks the server until the bondstone holds that many of the item, or 6000 ticks pass. */
    static void work(Item item, int expected) {
        // Ticks the whole server, checking the count before each tick; 40 more ticks follow so any
        // work still under way can settle.
        for (int t = 0; t < 6000 && Fixtures.count(home, item) < expected; t++) level.getServer().tick();
        Fixtures.tick(level, 40);
    }

}
