/*
 * Plays through owning and controlling a companion on the server, checking the entity, the open
 * menu and the chat replies after each interaction. setUp() makes a new world, owner and bondstone
 * at HOME and returns a companion of the given kind. It replaces the static owner and level, so
 * each body calls it first. click() puts an item in the main hand and right-clicks the companion,
 * and last() reads the newest chat line a player received, which most checks compare against.
 */
package dev.corey.deviations.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.Fixtures;
import dev.corey.deviations.InGame;
import dev.corey.deviations.menu.CompanionDetailsMenu;
import dev.corey.deviations.menu.CompanionPerksMenu;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Living with a companion: right-click, whistle, orders, talents and levels, save and load. */
class CompanionLifeTest {
    @Test void rightClick() throws Throwable { InGame.run(CompanionLifeTest.class, "rightClickBody"); }
    @Test void whistle() throws Throwable { InGame.run(CompanionLifeTest.class, "whistleBody"); }
    @Test void orders() throws Throwable { InGame.run(CompanionLifeTest.class, "ordersBody"); }
    @Test void talentsAndLevels() throws Throwable { InGame.run(CompanionLifeTest.class, "talentsBody"); }
    @Test void saveAndLoad() throws Throwable { InGame.run(CompanionLifeTest.class, "saveLoadBody"); }

    private static ServerPlayer owner;
    private static ServerLevel level;
    /**
     * The bondstone position, shared by setUp and the details menu check.
     */
    private static final BlockPos HOME = new BlockPos(-5, 64, -3);

    private static DeviationEntity setUp(CompanionKind kind) {
        level = Fixtures.world(24);
        owner = Fixtures.player(level, -4.5, 64, 0.5);
        return Fixtures.companion(owner, Fixtures.bondstone(owner, HOME), kind);
    }

    /**
     * The held item decides the outcome: an empty hand opens details, a carrot feeds, a whistle
     * pauses, and a name tag passes.
     */
    private static InteractionResult click(ServerPlayer player, DeviationEntity companion, ItemStack held) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        return player.gameMode.interactOn(companion, InteractionHand.MAIN_HAND);
    }

    /**
     * The most recent message; List.getLast throws if the player has received none.
     */
    private static String last(ServerPlayer player) {
        return player.messages.getLast().getString();
    }

    static void rightClickBody() {
        DeviationEntity clover = setUp(CompanionKind.FARMER);
        // The companion does not handle a name tag, so the click passes on.
        assertEquals(InteractionResult.PASS, click(owner, clover, new ItemStack(Items.NAME_TAG)));
        // A rabbit spawned from an item has no owner, so clicking it asks for a bondstone home
        // first.
        DeviationEntity stray = Deviations.FARM_RABBIT.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        stray.setPos(-3.5, 64, -0.5);
        level.addFreshEntity(stray);
        click(owner, stray, ItemStack.EMPTY);
        assertEquals("Use a companion core on a bondstone to establish a home.", last(owner));
        ServerPlayer stranger = Fixtures.player(level, -3.5, 64, 0.5);
        click(stranger, clover, ItemStack.EMPTY);
        assertEquals("This companion belongs to another player.", last(stranger));
        // The stranger gets no menu at all.
        assertNull(stranger.containerMenu);

        // Empty hand: the details menu opens, and the owner's client copy shows the live companion.
        click(owner, clover, ItemStack.EMPTY);
        assertInstanceOf(CompanionDetailsMenu.class, owner.containerMenu);
        // The menu is read from the client player, so the values checked are the ones actually
        // synced.
        CompanionDetailsMenu menu = (CompanionDetailsMenu) Minecraft.getInstance().player.containerMenu;
        assertEquals(CompanionKind.FARMER, menu.kind());
        assertEquals(HOME, menu.home());
        assertEquals(clover.getId(), menu.entityId());
        assertEquals(clover.getEnergy(), menu.energy());
        assertEquals(CompanionOrder.WORK, menu.order());
        assertFalse(menu.activity().isEmpty() || menu.feedback().nextStep().isEmpty());

        // Farm work tires her; a carrot from the hand feeds her and reports her status.
        for (int i = 0; i < 5; i++) clover.finishFarmAction(6);
        int energy = clover.getEnergy(), mood = clover.getMood();
        click(owner, clover, new ItemStack(Items.CARROT, 2));
        // One carrot adds 10 energy and up to 20 mood, capped at 100, and uses one of the two
        // carrots held.
        assertEquals(energy + 10, clover.getEnergy());
        assertEquals(Math.min(100, mood + 20), clover.getMood());
        assertTrue(mood < 100);
        assertEquals(1, owner.getItemInHand(InteractionHand.MAIN_HAND).getCount());
        assertTrue(last(owner).startsWith(clover.getName().getString() + " | Energy " + (energy + 10)), last(owner));

        // Right-clicking with the whistle toggles pause on this companion: the first click pauses
        // and the second resumes.
        click(owner, clover, new ItemStack(Deviations.DEVIATION_WHISTLE));
        assertTrue(clover.isPaused() && last(owner).contains("Paused"), last(owner));
        click(owner, clover, new ItemStack(Deviations.DEVIATION_WHISTLE));
        assertFalse(clover.isPaused());
    }

    static void whistleBody() {
        DeviationEntity rivet = setUp(CompanionKind.MINER);
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Deviations.DEVIATION_WHISTLE));
        // While sneaking, the whistle pauses the owner's nearby companions with a chime at pitch
        // 0.7; without sneaking it resumes their chosen orders.
        owner.setShiftKeyDown(true);
        owner.gameMode.useItem(InteractionHand.MAIN_HAND);
        assertTrue(rivet.isPaused());
        assertEquals("Recalled 1 nearby companions.", last(owner));
        // The last sound the level played must be the chime.
        var chime = level.sounds.getLast();
        assertEquals(SoundEvents.NOTE_BLOCK_CHIME.value(), chime.sound());
        assertEquals(0.7F, chime.pitch());
        owner.setShiftKeyDown(false);
        owner.gameMode.useItem(InteractionHand.MAIN_HAND);
        assertFalse(rivet.isPaused());
        assertEquals("Resumed chosen orders for 1 nearby companions.", last(owner));

        // Another player's whistle calls none of them, and says so.
        ServerPlayer stranger = Fixtures.player(level, -3.5, 64, 0.5);
        stranger.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Deviations.DEVIATION_WHISTLE));
        stranger.setShiftKeyDown(true);
        stranger.gameMode.useItem(InteractionHand.MAIN_HAND);
        assertFalse(rivet.isPaused());
        // The stranger's recall counts 0 because the rat is not theirs.
        assertEquals("Recalled 0 nearby companions.", last(stranger));
    }

    static void ordersBody() {
        DeviationEntity rivet = setUp(CompanionKind.MINER);
        click(owner, rivet, ItemStack.EMPTY);
        CompanionDetailsMenu menu = (CompanionDetailsMenu) owner.containerMenu;
        // Orders go through the server menu, and its order() reports the new order at once.
        assertTrue(menu.clickMenuButton(owner, CompanionDetailsMenu.FOLLOW_BUTTON));
        assertEquals(CompanionOrder.FOLLOW, menu.order());
        // The owner walks 8 blocks east and waits; the companion keeps up.
        for (int i = 0; i < 100; i++) {
            // 80 steps of 0.1 move the owner 8 blocks, and the last 20 ticks let the rat get
            // within 2.5 blocks.
            if (i < 80) owner.setPos(owner.getX() + 0.1, 64, owner.getZ());
            level.getServer().tick();
        }
        assertTrue(rivet.distanceTo(owner) < 2.5, () -> rivet.position() + " vs " + owner.position());

        assertTrue(menu.clickMenuButton(owner, CompanionDetailsMenu.STAY_BUTTON));
        // STAY pins the rat's current position as its stay point.
        Vec3 stay = rivet.stayPosition();
        assertEquals(rivet.position(), stay);
        // The owner walks off; a knock two blocks aside does not move the stay point either.
        for (int i = 0; i < 100; i++) {
            if (i < 60) owner.setPos(owner.getX() - 0.1, 64, owner.getZ());
            // At tick 30 the rat is moved 1 east and 2 south of the stay point, and by tick 100 it
            // must be back within 0.1 of it.
            if (i == 30) rivet.setPos(stay.add(1, 0, 2));
            level.getServer().tick();
        }
        assertTrue(rivet.position().distanceTo(stay) < 0.1, () -> rivet.position() + " left " + stay);

        owner.setPos(rivet.getX(), 64, rivet.getZ() + 2);
        // Switching to WORK clears the stay point.
        assertTrue(menu.clickMenuButton(owner, CompanionDetailsMenu.WORK_BUTTON));
        assertEquals(CompanionOrder.WORK, rivet.order());
        assertNull(rivet.stayPosition());
    }

    static void talentsBody() {
        DeviationEntity rivet = setUp(CompanionKind.MINER);
        double health = rivet.getMaxHealth();
        // 1000 job experience brings level 6 and adds 10 max health, along with a chat line, the
        // level-up sound and happy villager particles.
        rivet.awardJobExperience(1000);
        assertEquals(6, rivet.getCompanionLevel());
        assertEquals(health + 10, rivet.getAttributeValue(Attributes.MAX_HEALTH));
        assertTrue(last(owner).startsWith(rivet.getName().getString() + " reached level 6!"), last(owner));
        assertTrue(level.sounds.stream().anyMatch(s -> s.sound() == SoundEvents.PLAYER_LEVELUP));
        assertTrue(level.particles.stream().anyMatch(p -> p.options() == ParticleTypes.HAPPY_VILLAGER));

        // Talents are learned through the perks menu that the details menu opens.
        click(owner, rivet, ItemStack.EMPTY);
        owner.containerMenu.clickMenuButton(owner, CompanionDetailsMenu.PERKS_BUTTON);
        CompanionPerksMenu perks = assertInstanceOf(CompanionPerksMenu.class, owner.containerMenu);
        // Node 2 needs node 0 first.
        assertFalse(perks.clickMenuButton(owner, CompanionPerksMenu.TALENT_BUTTON + 2));
        assertEquals(0L, rivet.talentRanks());
        // Three ranks each of nodes 0 and 6 use all six points of level 6.
        for (int node : new int[] {0, 0, 0, 6, 6, 6}) assertTrue(perks.clickMenuButton(owner, CompanionPerksMenu.TALENT_BUTTON + node));
        // The owner's client copy of the menu shows the learned ranks, and the bonus the jobs read grows.
        CompanionPerksMenu shown = (CompanionPerksMenu) Minecraft.getInstance().player.containerMenu;
        assertEquals(3, shown.rank(0));
        // Three ranks of node 0 give the miner a work speed bonus of 30.
        assertEquals(30, CompanionTalents.bonus(CompanionKind.MINER, shown.talentRanks(), CompanionPerks.Effect.WORK_SPEED));
        // All six points of level 6 are spent: even a root talent is refused.
        long ranks = rivet.talentRanks();
        assertFalse(perks.clickMenuButton(owner, CompanionPerksMenu.TALENT_BUTTON + 1));
        assertEquals(ranks, rivet.talentRanks());
        // Reset returns every point: the client copy shows rank 0 again and the bonus drops to 0.
        assertTrue(perks.clickMenuButton(owner, CompanionPerksMenu.RESET_BUTTON));
        assertEquals(0, shown.rank(0));
        assertEquals(0, CompanionTalents.bonus(CompanionKind.MINER, rivet.talentRanks(), CompanionPerks.Effect.WORK_SPEED));
        // Back returns to the details menu.
        assertTrue(perks.clickMenuButton(owner, CompanionPerksMenu.BACK_BUTTON));
        assertInstanceOf(CompanionDetailsMenu.class, owner.containerMenu);

        // Another 20000 experience is capped at MAX_EXPERIENCE.
        rivet.awardJobExperience(20000);
        assertEquals(CompanionProgression.MAX_EXPERIENCE, rivet.getExperience());
    }

    static void saveLoadBody() {
        DeviationEntity rivet = setUp(CompanionKind.MINER);
        // 250 experience is enough for learnTalent on node 0 to succeed.
        rivet.awardJobExperience(250);
        assertTrue(rivet.learnTalent(owner, 0));
        // Radius 48 and filter 7 are read back from the loaded copy below.
        rivet.configureMining(48, 7);
        // 5 raw iron and 12 cobblestone make up the 17 cargo items checked after loading.
        rivet.addFarmDrops(List.of(new ItemStack(Items.RAW_IRON, 5), new ItemStack(Items.COBBLESTONE, 12)));
        rivet.finishFarmAction(12);
        rivet.setHealth(rivet.getMaxHealth() - 1);
        // STAY sets a stay position, which must also survive the save.
        rivet.setOrder(CompanionOrder.STAY);

        CompoundTag saved = save(rivet);
        // A new rat created with the LOAD reason is filled from the saved tag.
        DeviationEntity copy = Deviations.MINING_RAT.create(level, EntitySpawnReason.LOAD);
        copy.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved));
        assertEquals(owner.getUUID(), copy.ownerId());
        assertEquals(rivet.bondId(), copy.bondId());
        assertEquals(rivet.home(), copy.home());
        assertEquals(rivet.getEnergy(), copy.getEnergy());
        assertEquals(rivet.getMood(), copy.getMood());
        assertEquals(CompanionOrder.STAY, copy.order());
        assertEquals(rivet.stayPosition(), copy.stayPosition());
        assertEquals(rivet.getExperience(), copy.getExperience());
        assertEquals(rivet.talentRanks(), copy.talentRanks());
        assertEquals(rivet.getHealth(), copy.getHealth());
        assertEquals(48, copy.miningRadius());
        assertEquals(7, copy.miningFilter());
        assertEquals(17, copy.cargoCount());
        // Saving the copy again must give an equal tag, so no field is lost or added on the round
        // trip.
        assertEquals(saved, save(copy));
    }

    private static CompoundTag save(DeviationEntity companion) {
        // The output carries the level's registry access, which is needed to write registry-backed
        // values such as items.
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, companion.level().registryAccess());
        // saveWithoutId leaves out the entity type id, so the tag holds only the entity's own
        // data.
        companion.saveWithoutId(out);
        return out.buildResult();
    }
}
