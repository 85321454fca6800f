/*
 * Checks how companions join, leave and come back through the bondstone: summoning from its menu
 * for a recipe, packing a companion into a core item and deploying it again, the core's tooltip,
 * the handling of dead companions and strays, the roster status kept per owner, and the
 * advancements granted. Each JUnit method passes a scenario name to InGame.run, naming one of the
 * static methods below. Every scenario calls setUp first, which rebuilds the shared static level,
 * owner and bondstone at STONE. status and data read results from CompanionRoster and from a
 * core's custom data. packedRivet builds a levelled miner and packs it into a core.
 */
package dev.corey.deviations.recruitment;

import static org.junit.jupiter.api.Assertions.*;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.Fixtures;
import dev.corey.deviations.InGame;
import dev.corey.deviations.block.ContainmentBlockEntity;
import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.CompanionProgression;
import dev.corey.deviations.entity.DeviationEntity;
import dev.corey.deviations.menu.BondstoneMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Companions summoned at the bondstone, packed into cores and back, their deaths, roster and advancements. */
class RecruitmentTest {
    static final BlockPos STONE = new BlockPos(0, 64, 0);
    static ServerLevel level;
    static ServerPlayer player;
    static ContainmentBlockEntity home;

    @Test void summonFromMenu() throws Throwable { InGame.run(RecruitmentTest.class, "summon"); }
    @Test void packIntoCore() throws Throwable { InGame.run(RecruitmentTest.class, "pack"); }
    @Test void deployCore() throws Throwable { InGame.run(RecruitmentTest.class, "deploy"); }
    @Test void coreTooltip() throws Throwable { InGame.run(RecruitmentTest.class, "tooltip"); }
    @Test void deadCompanionsCoreComesHome() throws Throwable { InGame.run(RecruitmentTest.class, "death"); }
    @Test void rosterFollowsLoadAndUnload() throws Throwable { InGame.run(RecruitmentTest.class, "roster"); }
    @Test void hearthFolkAdvancements() throws Throwable { InGame.run(RecruitmentTest.class, "advancements"); }

    static void setUp() {
        level = Fixtures.world(8);
        // The owner stands just east of the stone, the face that useOnStone clicks.
        player = Fixtures.player(level, 2.5, 64, 0.5);
        home = Fixtures.bondstone(player, STONE);
    }

    static InteractionResult useOnStone(ItemStack held) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // Simulates using the held item on the centre of the stone's east face.
        return player.gameMode.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(STONE), Direction.EAST, STONE, false));
    }

    static String last() { return player.messages.getLast().getString(); }
    /**
     * Observed values here: 0 when no companion of that kind is recorded, 1 when one is present,
     * and 2 when it died and its core is waiting.
     */
    static int status(CompanionKind kind) { return CompanionRoster.get(level.getServer()).status(player.getUUID(), kind); }
    /**
     * copyTag returns a copy, so later changes to the stack do not alter the tag returned here.
     */
    static CompoundTag data(ItemStack stack) { return stack.get(DataComponents.CUSTOM_DATA).copyTag(); }

    static List<DeviationEntity> companions(CompanionKind kind) {
        return level.getEntitiesOfClass(DeviationEntity.class, new AABB(STONE).inflate(8), c -> c.kind() == kind);
    }

    /** An owned companion that simply loads into the world, not through a summon. */
    static DeviationEntity loaded(EntityType<DeviationEntity> type, ServerPlayer owner, double x) {
        // SPAWN_ITEM_USE is the spawn reason, and bind then sets owner and home before the entity
        // is added to the world.
        DeviationEntity companion = type.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        companion.setPos(x, 64, 3.5);
        companion.bind(owner, STONE);
        level.addFreshEntity(companion);
        return companion;
    }

    /** A level-20 Rivet with five talents and mining radius 48, packed by sneak-using it with an empty hand. */
    static ItemStack packedRivet() {
        DeviationEntity rivet = Fixtures.companion(player, home, CompanionKind.MINER);
        rivet.awardExperience(CompanionProgression.MAX_EXPERIENCE);
        for (int node : new int[] {0, 1, 6, 7, 12}) assertTrue(rivet.learnTalent(player, node));
        // Keeps the current filter and only raises the radius to 48, which pack and deploy check
        // afterwards.
        rivet.configureMining(48, rivet.miningFilter());
        // Sneaking while using the companion with an empty hand packs it instead of opening its
        // details; sneaking is switched off afterwards so later uses are normal.
        player.setShiftKeyDown(true);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.gameMode.interactOn(rivet, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        assertTrue(rivet.isRemoved());
        // Slots 0 to 35 are the main inventory and hotbar; the core is taken out so the caller
        // holds the only stack.
        for (int slot = 0; slot < 36; slot++)
            if (player.getInventory().getItem(slot).is(Deviations.MINING_RAT_CORE)) return player.getInventory().removeItemNoUpdate(slot);
        throw new AssertionError("no core");
    }

    static void summon() {
        setUp();
        // Water north of the stone makes that side unsuitable for placing the new companion.
        level.setBlock(STONE.relative(Direction.NORTH), Blocks.WATER.defaultBlockState(), 3);
        player.getInventory().setItem(3, new ItemStack(Items.IRON_INGOT, 3));
        player.getInventory().setItem(4, new ItemStack(Items.CHARCOAL, 3));
        useOnStone(ItemStack.EMPTY);
        BondstoneMenu menu = assertInstanceOf(BondstoneMenu.class, player.containerMenu);
        int miner = BondstoneMenu.SUMMON_BASE + CompanionKind.MINER.ordinal();
        // One coal short: not ready, refused, nothing taken or recorded.
        assertEquals(3, menu.count(CompanionKind.MINER, 1));
        // The miner is not ready, and its summon button is refused.
        assertFalse(menu.ready(CompanionKind.MINER) || menu.clickMenuButton(player, miner));
        assertEquals(0, status(CompanionKind.MINER));
        assertEquals(3, player.getInventory().getItem(4).getCount());
        assertTrue(companions(CompanionKind.MINER).isEmpty());

        player.getInventory().setItem(5, new ItemStack(Items.COAL, 2));
        // 3 charcoal plus 2 coal gives 5 fuel; the cost of 4 takes all 3 charcoal and 1 coal,
        // leaving 1 coal in slot 5.
        assertTrue(menu.ready(CompanionKind.MINER) && menu.clickMenuButton(player, miner));
        assertEquals("Rivet has joined your hearth! Right-click for details.", last());
        assertEquals(1, menu.status(CompanionKind.MINER));
        assertTrue(player.getInventory().getItem(3).isEmpty() && player.getInventory().getItem(4).isEmpty());
        assertEquals(1, player.getInventory().getItem(5).getCount());
        DeviationEntity rivet = companions(CompanionKind.MINER).getFirst();
        Direction side = Direction.fromYRot(rivet.getYRot());
        // The new companion stands on the block next to the stone on the side it faces.
        assertEquals(STONE.relative(side), rivet.blockPosition(), "beside the stone, facing out");
        assertNotEquals(Direction.NORTH, side, "the wet side is skipped");

        player.getInventory().setItem(6, new ItemStack(Items.BIRCH_LOG, 8));
        player.getInventory().setItem(7, new ItemStack(Items.WHEAT, 4));
        // The beaver's recipe is met by 8 birch logs and 4 wheat, and its summon works from the
        // same open menu.
        assertTrue(menu.clickMenuButton(player, BondstoneMenu.SUMMON_BASE + CompanionKind.BEAVER.ordinal()));
        assertEquals(1, status(CompanionKind.BEAVER));
        assertEquals(1, companions(CompanionKind.BEAVER).size());
    }

    static void pack() {
        setUp();
        CompoundTag data = data(packedRivet());
        // The server tick lets the roster record the packing before it is read.
        level.getServer().tick();
        assertEquals(player.getUUID().toString(), data.getStringOr("CompanionOwner", ""));
        assertEquals(CompanionProgression.MAX_EXPERIENCE, data.getIntOr("CompanionExperience", 0));
        assertEquals(48, data.getIntOr("MiningRadius", 0));
        var entry = CompanionRoster.get(level.getServer()).entry(player.getUUID(), CompanionKind.MINER);
        assertTrue(entry.packed());
        // The core carries the same ticket the roster stores for the packed entry.
        assertEquals(entry.ticket(), data.getStringOr("CompanionTicket", ""));
        assertTrue(companions(CompanionKind.MINER).isEmpty());
    }

    static void deploy() {
        setUp();
        // The copy is taken before the core is used, so it keeps the same data as the core that
        // was just used.
        ItemStack core = packedRivet(), stale = core.copy();
        assertEquals(InteractionResult.SUCCESS, useOnStone(core));
        assertTrue(player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty());
        assertEquals("Rivet is home. Their level and settings are preserved.", last());
        assertEquals(1, status(CompanionKind.MINER));
        DeviationEntity rivet = companions(CompanionKind.MINER).getFirst();
        assertEquals(CompanionProgression.MAX_EXPERIENCE, rivet.getExperience());
        // The talent ranks restored on the companion equal the long value stored on the core.
        assertEquals((long) data(stale).getLong("TalentRanks").orElseThrow(), rivet.talentRanks());
        assertEquals(48, rivet.miningRadius());
        // A copy of the used core cannot bring a second Rivet.
        assertEquals(InteractionResult.FAIL, useOnStone(stale));
        assertEquals("You already have Rivet. Use the most recently packed core to move them.", last());
        assertEquals(1, companions(CompanionKind.MINER).size());
    }

    static List<String> lines(ItemStack stack) {
        List<String> lines = new ArrayList<>();
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, TooltipDisplay.DEFAULT, line -> lines.add(line.getString()), TooltipFlag.NORMAL);
        return lines;
    }

    static void tooltip() {
        setUp();
        List<String> lines = lines(packedRivet());
        // Five talents are learned, yet only four get their own line, and the fifth is folded into
        // "+1 more talents".
        assertEquals(4, lines.stream().filter(line -> line.startsWith("Talent: ")).count(), lines::toString);
        assertTrue(lines.containsAll(List.of("Use on a Bondstone to deploy.", "Level 20/20 | MAX", "+1 more talents. View the tree in details.",
                "Unspent talent points: 15", "Mines selected ores and stone. Feed bread.")), lines::toString);
        assertTrue(lines.get(2).startsWith("Energy ") && lines.get(3).startsWith("Rest recovery: +"), lines::toString);
        // A new core with no data reads as level 1 with no experience.
        assertEquals("Level 1/20 | XP 0/100", lines(new ItemStack(Deviations.FARM_RABBIT_CORE)).get(1));
    }

    static void death() {
        setUp();
        DeviationEntity rivet = Fixtures.companion(player, home, CompanionKind.MINER);
        rivet.hurtServer(level, rivet.damageSources().fall(), 1000.0F);
        assertEquals("Companion core saved. It will return when your Bondstone has room.", last());
        Fixtures.tick(level, 40);
        // Forty ticks is enough for the saved core to reach slot 0 of the bondstone while the dead
        // body is gone.
        assertTrue(rivet.isRemoved() && home.getItem(0).is(Deviations.MINING_RAT_CORE));
        assertEquals("A Hearth Folk core has returned to your Bondstone.", last());
        assertEquals(2, status(CompanionKind.MINER), "the dead companion's slot waits for its core");

        // A beaver with no owner and no bondstone, so its core has no home to go to.
        DeviationEntity stray = Deviations.LOGGING_BEAVER.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        stray.setPos(-5.5, 64, -5.5);
        level.addFreshEntity(stray);
        stray.hurtServer(level, stray.damageSources().fall(), 1000.0F);
        // The ownerless companion's core drops as an item beside where it died.
        assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, stray.getBoundingBox().inflate(2),
                item -> item.getItem().is(Deviations.LOGGING_BEAVER_CORE)).size());
    }

    static void roster() {
        setUp();
        DeviationEntity rivet = loaded(Deviations.MINING_RAT, player, 3.5);
        assertEquals(1, status(CompanionKind.MINER));
        // Unloading with a chunk is not a death or a discard, so the roster keeps the companion's
        // slot.
        rivet.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        level.getServer().tick();
        assertEquals(1, status(CompanionKind.MINER), "an unloaded companion keeps its slot");
        // Discarding a companion frees its slot, and the status falls to 0 after a tick.
        Fixtures.companion(player, home, CompanionKind.BEAVER).discard();
        level.getServer().tick();
        assertEquals(0, status(CompanionKind.BEAVER));
    }

    static AdvancementProgress progress(ServerPlayer who, String name) {
        // Advancements are looked up by this mod's id under the hearth_folk path.
        return who.getAdvancements().getOrStartProgress(level.getServer().getAdvancements().get(Deviations.id("hearth_folk/" + name)));
    }

    static void advancements() {
        setUp();
        // Rivet loads while its owner is away; the owner then joins holding a bondstone.
        ServerPlayer later = new ServerPlayer(level, UUID.randomUUID(), "Later");
        // This player is created but not placed in the world until after Rivet loads.
        later.setPos(2.5, 64, -1.5);
        loaded(Deviations.MINING_RAT, later, 3.5);
        level.getServer().tick();
        // Holding a bondstone item when joining lets the bondstone advancement be granted on join.
        later.getInventory().add(new ItemStack(Deviations.CONTAINMENT_ITEM));
        level.getServer().getPlayerList().placeNewPlayer(later);
        // All three advancements are granted the moment the player joins, including credit for
        // Rivet, which loaded while they were away.
        for (String name : List.of("root", "bondstone", "rivet")) assertTrue(progress(later, name).isDone(), name);
        // Chipper loads while the owner is online and is credited at the end of the tick.
        loaded(Deviations.LOGGING_BEAVER, later, -3.5);
        // Loading while the owner is online grants nothing at once; the credit comes on the next
        // server tick.
        assertFalse(progress(later, "chipper").isDone());
        level.getServer().tick();
        assertTrue(progress(later, "chipper").isDone());
        // all_five has two criteria done, rivet and chipper, listed in the order they were
        // completed.
        assertEquals("[rivet, chipper]", String.valueOf(progress(later, "all_five").getCompletedCriteria()));
        // all_four is still not done, and the first player, who owns no companion here, has not
        // even the root advancement.
        assertFalse(progress(later, "all_four").isDone() || progress(player, "root").isDone());
    }
}
