/*
 * Drives the mod's client screens the way a player would. Each body sets up a player, usually with
 * a companion at a bondstone, and opens a screen through a server-side interaction. It then reads
 * the text that screen draws and clicks a drawn label. The helpers keep no fields of their own and
 * read the client through Minecraft.getInstance(), so screen() and drawn() always reflect
 * whichever screen is current when they are called. press finds its label in a fresh render, so a
 * label must be drawn word for word to be pressable.
 */
package dev.corey.deviations.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.corey.deviations.Fixtures;
import dev.corey.deviations.InGame;
import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.CompanionOrder;
import dev.corey.deviations.entity.CompanionTalents;
import dev.corey.deviations.entity.DeviationEntity;
import dev.corey.deviations.recruitment.CompanionRecruitment;
import dev.corey.deviations.recruitment.CompanionRoster;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Each screen opened as the player opens it, read from what it draws, and one of its buttons pressed. */
class MenuScreensTest {
    /**
     * Each JUnit method passes InGame.run this class and the name of one of the static bodies
     * below, so renaming a body means changing its string here too.
     */
    @Test void bondstoneScreenSummons() throws Throwable { InGame.run(MenuScreensTest.class, "bondstone"); }
    @Test void detailsScreenGivesOrders() throws Throwable { InGame.run(MenuScreensTest.class, "details"); }
    @Test void perksScreenLearnsRank() throws Throwable { InGame.run(MenuScreensTest.class, "perks"); }
    @Test void miningSettingsToggleTarget() throws Throwable { InGame.run(MenuScreensTest.class, "mining"); }
    @Test void farmingSettingsSetMode() throws Throwable { InGame.run(MenuScreensTest.class, "farming"); }
    @Test void forestrySettingsToggleReplant() throws Throwable { InGame.run(MenuScreensTest.class, "forestry"); }
    @Test void fishingSettingsSetRange() throws Throwable { InGame.run(MenuScreensTest.class, "fishing"); }
    @Test void rangerSettingsGiveOrderAndGoBack() throws Throwable { InGame.run(MenuScreensTest.class, "ranger"); }

    static void bondstone() {
        ServerPlayer player = Fixtures.player(Fixtures.world(8), 0.5, 64, 0.5);
        BlockPos stone = Fixtures.bondstone(player, new BlockPos(3, 64, 3)).getBlockPos();
        // Using the item on the bondstone opens its screen; the hit result aims at the block
        // centre on its top face.
        player.gameMode.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(stone), Direction.UP, stone, false));
        assertInstanceOf(BondstoneScreen.class, screen());
        // Nothing has been offered yet, so the count reads 0/3; the second argument prints
        // everything drawn if the check fails.
        assertTrue(shown().contains("0/3"), shown());
        // press returns false because the disabled Summon button does not take the click.
        assertFalse(press("Summon"), "a summon without offerings is disabled");
        // Slots 0 and 1 each get exactly the required amount of the miner's offering for that
        // slot.
        for (int slot = 0; slot < 2; slot++) {
            player.getInventory().add(new ItemStack(CompanionRecruitment.offering(CompanionKind.MINER, slot),
                    CompanionRecruitment.required(CompanionKind.MINER, slot)));
        }
        // The server ticks once so the change in the inventory reaches the open screen before the
        // text is read again.
        player.level().getServer().tick();
        assertTrue(shown().contains("3/3"), shown());
        assertTrue(press("Summon"));
        // After the summon, the roster holds status 1 for the MINER kind under this player's id.
        assertEquals(1, CompanionRoster.get(player.level().getServer()).status(player.getUUID(), CompanionKind.MINER));
        assertTrue(shown().contains("Bonded"), shown());
    }

    static void details() {
        DeviationEntity rat = details(CompanionKind.MINER);
        String shown = shown();
        // The header pairs kind and level with the energy read live from the entity, so the drawn
        // text must match getEnergy() and getMaxEnergy() exactly.
        assertTrue(shown.contains("Miner  |  Level 1/20") && shown.contains(rat.getEnergy() + "/" + rat.getMaxEnergy()), shown);
        assertTrue(press("Follow"));
        assertEquals(CompanionOrder.FOLLOW, rat.order());
        // A second press of Follow is refused because the button for the current order does not
        // take the click.
        assertFalse(press("Follow"), "the current order is shown chosen");
    }

    static void perks() {
        DeviationEntity rat = details(CompanionKind.MINER);
        // Talents (1) is the label while one point is unspent; whether the screen changed is
        // checked on the next line, not through the press result.
        press("Talents (1)");
        assertInstanceOf(CompanionPerksScreen.class, screen());
        assertTrue(shown().contains("Lv. 1  |  1 points"), shown());
        // A node that can be learned draws its rank badge in ink.
        GuiGraphicsExtractor.Text node = drawn().stream()
                .filter(text -> text.text().startsWith("0/") && text.color() == HearthUi.INK).findFirst().orElseThrow();
        // Clicking one pixel inside the badge selects that node, and Learn rank then acts on it.
        screen().mouseClicked(node.x() + 1, node.y() + 1, 0);
        assertTrue(press("Learn rank"));
        // Learning one rank spends the single point, so spent() over the packed ranks gives 1.
        assertEquals(1, CompanionTalents.spent(rat.talentRanks()));
        assertTrue(shown().contains("Lv. 1  |  0 points"), shown());
    }

    static void mining() {
        DeviationEntity rat = settings(CompanionKind.MINER, MiningSettingsScreen.class);
        assertTrue(shown().contains("Mining: ores only"), shown());
        // More options switches to the per-block toggles, where Coal is drawn.
        press("More options");
        assertTrue(press("Coal"));
        // The filter is checked as a raw number, so any change to how it is encoded changes the
        // expected 510.
        assertEquals(510, rat.miningFilter());
        press("Main controls");
        // Back on the main controls, the summary changes from ores only to a custom count of block
        // types.
        assertTrue(shown().contains("Mining: custom (8 block types)"), shown());
    }

    static void farming() {
        DeviationEntity rabbit = settings(CompanionKind.FARMER, FarmingSettingsScreen.class);
        assertTrue(shown().contains("Harvest: all crops"), shown());
        assertTrue(press("Plant only"));
        // Plant only stores mode 1, and the harvest line then reads not used.
        assertEquals(1, rabbit.farm().mode());
        assertTrue(shown().contains("Harvest: not used"), shown());
    }

    static void forestry() {
        DeviationEntity beaver = settings(CompanionKind.BEAVER, ForestrySettingsScreen.class);
        assertTrue(shown().contains("Cut: all tree types"), shown());
        // The label carries the current state, so pressing Replant trees: On turns replanting off.
        assertTrue(press("Replant trees: On"));
        assertFalse(beaver.forestryReplant());
        assertTrue(shown().contains("Replanting is off; felled roots stay empty."), shown());
    }

    static void fishing() {
        DeviationEntity otter = settings(CompanionKind.FISHER, FishingSettingsScreen.class);
        assertTrue(shown().contains("No bait needed."), shown());
        // Range buttons are labelled by block count, and 48 blocks sets the radius to 48.
        assertTrue(press("48 blocks"));
        assertEquals(48, otter.fishing().radius());
        // A second press on the chosen range is refused, in the same way as the chosen order on
        // the details screen.
        assertFalse(press("48 blocks"), "the chosen range is shown chosen");
    }

    static void ranger() {
        DeviationEntity fox = settings(CompanionKind.RANGER, RangerSettingsScreen.class);
        assertTrue(shown().contains("Guarding home."), shown());
        assertTrue(press("Follow me"));
        assertEquals(CompanionOrder.FOLLOW, fox.order());
        assertTrue(shown().contains("Following and protecting you."), shown());
        // Back opens the details screen again instead of closing the menu.
        press("Back");
        assertInstanceOf(CompanionDetailsScreen.class, screen());
    }

    // A companion of that kind at the player's bondstone, its details opened with an empty-hand click.
    private static DeviationEntity details(CompanionKind kind) {
        // Each call builds a new world and player, so no body depends on another having run first.
        ServerPlayer player = Fixtures.player(Fixtures.world(8), 0.5, 64, 0.5);
        DeviationEntity companion = Fixtures.companion(player, Fixtures.bondstone(player, new BlockPos(3, 64, 3)), kind);
        player.gameMode.interactOn(companion, InteractionHand.MAIN_HAND);
        assertInstanceOf(CompanionDetailsScreen.class, screen());
        return companion;
    }

    /**
     * Opens the details for the kind, presses Job settings and checks that the expected settings
     * screen appeared, then returns the companion so its stored settings can be asserted.
     */
    private static DeviationEntity settings(CompanionKind kind, Class<?> screen) {
        DeviationEntity companion = details(kind);
        press("Job settings");
        assertInstanceOf(screen, screen());
        return companion;
    }

    /**
     * The screen open on the client right now; presses can replace it, so callers read it again
     * after each press.
     */
    static Screen screen() {
        return Minecraft.getInstance().gui.screen;
    }

    /**
     * Renders the current screen once and returns each piece of text it drew with its position and
     * colour; every call draws the screen again.
     */
    static List<GuiGraphicsExtractor.Text> drawn() {
        return Minecraft.getInstance().renderScreen(0, 0, 0).texts;
    }

    /**
     * All drawn text joined by newlines, used both for contains checks and as the failure message.
     */
    static String shown() {
        return drawn().stream().map(GuiGraphicsExtractor.Text::text).collect(Collectors.joining("\n"));
    }

    // Clicks where the label is drawn, as the player would; true when a widget took the click.
    static boolean press(String label) {
        // The first text exactly equal to the label is taken; if none is drawn, the error lists
        // everything that was shown.
        GuiGraphicsExtractor.Text text = drawn().stream().filter(t -> t.text().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + label + " in\n" + shown()));
        // Button 0 is the left mouse button, and the one-pixel offset puts the click inside the
        // label's area instead of on its origin.
        return screen().mouseClicked(text.x() + 1, text.y() + 1, 0);
    }
}
