/*
 * Checks the miner companion end to end in a running game: ore gathering into the bondstone, a
 * descending staircase, a straight tunnel, a stop at a water hazard with its warning marker, and
 * the settings menu. Each JUnit method hands a scenario name to InGame.run, which names one of the
 * static methods below. Every scenario first calls setup, which rebuilds the shared static level,
 * player, bondstone and miner. Scenarios then press menu buttons as the player and advance server
 * ticks through Fixtures until the world shows the expected result.
 */
package dev.corey.deviations.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.corey.deviations.Fixtures;
import dev.corey.deviations.InGame;
import dev.corey.deviations.block.ContainmentBlockEntity;
import dev.corey.deviations.menu.MiningSettingsMenu;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The miner's jobs, driven through the bondstone, the companion's menus and server ticks. */
class MinerTest {
    /**
     * Shared by all scenarios and overwritten by each call to setup, so a scenario must call setup
     * before using any helper.
     */
    private static ServerLevel level;
    private static ServerPlayer player;
    private static ContainmentBlockEntity home;
    private static DeviationEntity rat;

    @Test
    void gatheringStoresSelectedOres() throws Throwable {
        InGame.run(MinerTest.class, "gathering");
    }

    @Test
    void staircaseCutsItsFirstSteps() throws Throwable {
        InGame.run(MinerTest.class, "staircase");
    }

    @Test
    void tunnelCutsStraightAhead() throws Throwable {
        InGame.run(MinerTest.class, "tunnel");
    }

    @Test
    void waterBesideTheNextStepLeavesAWarning() throws Throwable {
        InGame.run(MinerTest.class, "hazard");
    }

    @Test
    void settingsMenuShowsTheChangesAndHoldsTheMiner() throws Throwable {
        InGame.run(MinerTest.class, "settings");
    }

    /** A grass floor over stone, the owner, a bondstone at (0, 64, 0) and a miner at it. */
    private static void setup() {
        level = Fixtures.world(12);
        // Fills a stone block under and around the work area, from y 52 to 62, so the staircase
        // has stone to cut and stone to stand on below each landing.
        for (BlockPos pos : BlockPos.betweenClosed(-3, 52, -3, 9, 62, 12)) set(pos, Blocks.STONE);
        player = Fixtures.player(level, 0.5, 64, -3.5);
        home = Fixtures.bondstone(player, new BlockPos(0, 64, 0));
        rat = Fixtures.companion(player, home, CompanionKind.MINER);
    }

    private static void set(BlockPos pos, Block block) {
        // Flag 3 both notifies neighbours and sends the change to clients, so liquids, falling
        // blocks and the miner's checks see the new block at once.
        level.setBlock(pos, block.defaultBlockState(), 3);
    }

    private static Block block(int x, int y, int z) {
        return level.getBlockState(new BlockPos(x, y, z)).getBlock();
    }

    /** Right-click with an empty hand, then the details menu's settings button. */
    private static AbstractContainerMenu openSettings() {
        // The player's hand is not cleared here, so this relies on setup leaving it empty; a held
        // item could be used instead of opening the details menu.
        player.gameMode.interactOn(rat, InteractionHand.MAIN_HAND);
        player.containerMenu.clickMenuButton(player, 2);
        // Read after the click, because button 2 replaces the details menu with the mining
        // settings menu.
        return player.containerMenu;
    }

    /** The owner stands on (4, 64, 3) facing south and presses the mode, Entrance and depth 8. */
    private static void entrance(int modeButton) {
        // Standing on block (4, 64, 3) is what ENTRANCE_BUTTON records as the entrance, and the
        // three ticks let the server register the move first.
        player.setPos(4.5, 64, 3.5);
        Fixtures.tick(level, 3);
        AbstractContainerMenu menu = openSettings();
        menu.clickMenuButton(player, modeButton);
        menu.clickMenuButton(player, MiningSettingsMenu.ENTRANCE_BUTTON);
        // The plain DEPTH_BUTTON gives depth 8, which the staircase scenario asserts; DEPTH_BUTTON
        // + 1 gives 16 in the settings scenario.
        menu.clickMenuButton(player, MiningSettingsMenu.DEPTH_BUTTON);
        player.closeContainer();
        // Moves the owner well away from the entrance before the scenario starts ticking.
        player.setPos(-6.5, 64, -6.5);
    }

    static void gathering() {
        setup();
        List<BlockPos> ores = List.of(new BlockPos(4, 64, 3), new BlockPos(4, 64, 4), new BlockPos(-4, 64, 3));
        set(ores.get(0), Blocks.COAL_ORE);
        set(ores.get(1), Blocks.COAL_ORE);
        set(ores.get(2), Blocks.IRON_ORE);
        set(new BlockPos(-4, 64, -3), Blocks.STONE);
        // Refused by canMine: an ore beside water and one under a falling block.
        set(new BlockPos(7, 64, -4), Blocks.COAL_ORE);
        set(new BlockPos(8, 64, -4), Blocks.WATER);
        set(new BlockPos(-7, 64, -4), Blocks.IRON_ORE);
        set(new BlockPos(-7, 65, -4), Blocks.SAND);
        // 2000 ticks gives the miner time to reach and break all three ores and carry the drops
        // home.
        Fixtures.tick(level, 2000);
        for (BlockPos ore : ores) assertTrue(level.getBlockState(ore).isAir(), ore.toShortString());
        // Two coal ores give two coal and one iron ore gives one raw iron, all counted in the
        // bondstone's inventory.
        assertEquals(2, Fixtures.count(home, Items.COAL));
        assertEquals(1, Fixtures.count(home, Items.RAW_IRON));
        assertEquals(Blocks.STONE, block(-4, 64, -3));
        assertEquals(Blocks.COAL_ORE, block(7, 64, -4));
        assertEquals(Blocks.IRON_ORE, block(-7, 64, -4));
    }

    static void staircase() {
        setup();
        entrance(MiningSettingsMenu.STAIRCASE_BUTTON);
        MiningStaircase stair = rat.staircase();
        assertEquals(new BlockPos(4, 64, 3), stair.origin());
        assertEquals(Direction.SOUTH, stair.facing());
        assertEquals(8, stair.depth());
        // Waits for the third step, failing if 3000 ticks pass first.
        Fixtures.tickUntil(level, 3000, () -> stair.step() >= 3);
        assertEquals(3, stair.step());
        // Steps go one block down each along the ring: (4,63,4), (4,62,5), (4,61,6).
        for (int step = 1; step <= 3; step++) {
            BlockPos landing = stair.landing(step);
            // Landing n sits at (4, 64 - n, 3 + n): step 2 is (4, 62, 5), one down and one south
            // of step 1.
            assertEquals(new BlockPos(4, 64 - step, 3 + step), landing);
            // Each landing needs three air blocks, the landing itself and two above, so the miner
            // has headroom to walk down.
            for (int y = 0; y < 3; y++) assertTrue(level.getBlockState(landing.above(y)).isAir(), landing.above(y).toShortString());
            assertEquals(Blocks.STONE, level.getBlockState(landing.below()).getBlock());
        }
        // The block under a fourth landing is still stone, so the miner has not cut beyond step 3
        // by the time the wait ends.
        assertEquals(Blocks.STONE, block(4, 60, 7));
        assertTrue(rat.getY() < 62.5, "the miner went down the stair");
    }

    static void tunnel() {
        setup();
        // Builds a stone wall from z 4 to 12, x 2 to 6 and y 64 to 67 in front of the entrance for
        // the tunnel to cut through.
        for (BlockPos pos : BlockPos.betweenClosed(2, 64, 4, 6, 67, 12)) set(pos, Blocks.STONE);
        entrance(MiningSettingsMenu.TUNNEL_BUTTON);
        MiningTunnel tunnel = rat.tunnel();
        assertTrue(tunnel.enabled());
        assertEquals(new BlockPos(4, 64, 3), tunnel.origin());
        // The first cut is the head block, then the top, then the floor.
        Fixtures.tickUntil(level, 600, () -> block(4, 65, 4) == Blocks.AIR);
        assertEquals(Blocks.STONE, block(4, 66, 4));
        assertEquals(Blocks.STONE, block(4, 64, 4));
        Fixtures.tickUntil(level, 600, () -> block(4, 66, 4) == Blocks.AIR);
        assertEquals(Blocks.STONE, block(4, 64, 4));
        Fixtures.tickUntil(level, 2400, () -> tunnel.step() >= 2);
        assertEquals(2, tunnel.step());
        // Two steps leave a corridor one wide and three high, y 64 to 66, at z 4 and 5.
        for (int z = 4; z <= 5; z++) for (int y = 64; y <= 66; y++) assertEquals(Blocks.AIR, block(4, y, z));
        for (int z = 4; z <= 5; z++) {
            // The side walls at x 3 and x 5, the grass floor at y 63 and the roof at y 67 stay
            // untouched, so the tunnel is exactly its width and height.
            assertEquals(Blocks.STONE, block(3, 65, z));
            assertEquals(Blocks.STONE, block(5, 65, z));
            assertEquals(Blocks.GRASS_BLOCK, block(4, 63, z));
        }
        assertEquals(Blocks.STONE, block(4, 67, 4));
        // The miner stays level at y 64 inside the tunnel rather than going down.
        assertEquals(64.0, rat.getY(), 1e-6);
    }

    static void hazard() {
        setup();
        set(new BlockPos(5, 63, 4), Blocks.WATER);
        entrance(MiningSettingsMenu.STAIRCASE_BUTTON);
        // The box spans four blocks around the entrance block, wide enough to catch a warning
        // placed near the stair.
        AABB around = new AABB(new BlockPos(4, 64, 3)).inflate(4);
        Fixtures.tickUntil(level, 600, () -> !level.getEntitiesOfClass(MiningWarning.class, around).isEmpty());
        assertEquals(MiningStaircase.LIQUID, rat.staircase().status());
        assertEquals("Stopped: water or lava ahead", MiningStaircase.label(rat.staircase().status()));
        // The step count stays 0 and the grass at the first landing is not cut.
        assertEquals(0, rat.staircase().step());
        assertEquals(Blocks.GRASS_BLOCK, block(4, 63, 4));
        MiningWarning note = level.getEntitiesOfClass(MiningWarning.class, around).getFirst();
        assertEquals(MiningHazard.Kind.WATER, note.kind());
        assertEquals(new BlockPos(5, 63, 4), note.danger());
        assertTrue(player.messages.getLast().getString().startsWith("Rivet left a warning: Water hazard."));

        // Right-clicking the warning as its owner sends a fuller message naming the hazard
        // position.
        player.gameMode.interactOn(note, InteractionHand.MAIN_HAND);
        assertTrue(player.messages.getLast().getString().contains("Water hazard at 5, 63, 4. Seal the water"));
        // Another player's hit is ignored; the owner's hit takes the note down.
        ServerPlayer stranger = new ServerPlayer(level, UUID.randomUUID(), "Stranger");
        level.getServer().getPlayerList().placeNewPlayer(stranger);
        // attack returns false for a player who does not own the warning, and the warning stays.
        assertFalse(stranger.gameMode.attack(note));
        assertFalse(note.isRemoved());
        assertTrue(player.gameMode.attack(note));
        assertTrue(note.isRemoved());
    }

    static void settings() {
        setup();
        set(new BlockPos(-3, 64, 2), Blocks.COAL_ORE);
        // The player stands on (4, 64, 3) so the entrance recorded later is that block.
        player.setPos(4.5, 64, 3.5);
        Fixtures.tick(level, 3);
        AbstractContainerMenu menu = openSettings();
        // The client-side copy of the menu, which is read after each server click below without
        // any ticks in between.
        MiningSettingsMenu client = (MiningSettingsMenu) Minecraft.getInstance().player.containerMenu;
        assertEquals(32, client.radius());
        assertEquals(MiningTarget.DEFAULT_MASK, client.filter());
        assertFalse(client.planned());
        menu.clickMenuButton(player, 100);
        menu.clickMenuButton(player, MiningSettingsMenu.CLEAR_BUTTON);
        // After CLEAR_BUTTON empties the filter, pressing the iron target's ordinal turns iron on,
        // leaving the filter equal to iron's bit alone.
        menu.clickMenuButton(player, MiningTarget.IRON.ordinal());
        menu.clickMenuButton(player, MiningSettingsMenu.STAIRCASE_BUTTON);
        menu.clickMenuButton(player, MiningSettingsMenu.ENTRANCE_BUTTON);
        // DEPTH_BUTTON + 1 sets depth 16, while plain DEPTH_BUTTON gives 8.
        menu.clickMenuButton(player, MiningSettingsMenu.DEPTH_BUTTON + 1);
        assertEquals(16, client.radius());
        assertEquals(MiningTarget.IRON.bit(), client.filter());
        assertTrue(client.staircase());
        assertTrue(client.hasEntrance());
        assertEquals(new BlockPos(4, 64, 3), client.entrance());
        assertEquals(Direction.SOUTH, client.facing());
        assertEquals(16, client.depth());
        assertEquals(MiningStaircase.READY, client.status());
        menu.clickMenuButton(player, MiningSettingsMenu.GATHER_BUTTON);
        // GATHER_BUTTON clears the planned staircase.
        assertFalse(client.planned());

        // While the menu stays open the miner stands still, even with coal selected beside it.
        menu.clickMenuButton(player, MiningTarget.COAL.ordinal());
        double x = rat.getX(), z = rat.getZ();
        Fixtures.tick(level, 200);
        // Its position is unchanged after 200 ticks, and the coal is still there, because the menu
        // is open.
        assertEquals(x, rat.getX(), 1e-9);
        assertEquals(z, rat.getZ(), 1e-9);
        assertEquals(Blocks.COAL_ORE, block(-3, 64, 2));
        player.closeContainer();
        // Once the menu closes, the miner breaks the coal within 600 ticks.
        Fixtures.tickUntil(level, 600, () -> block(-3, 64, 2) == Blocks.AIR);
        assertEquals(Blocks.AIR, block(-3, 64, 2));
    }
}
