/*
 * Runs in-game checks for mob and item behaviour tied to companions: a hostile zombie must pick an
 * owned miner companion as its target, a farmer companion landing on farmland must leave it intact
 * while an unowned rat tramples it to dirt, and using a book must open the plain book screen for
 * an ordinary written book but the illustrated screen for the field guide. Each @Test hands the
 * name of a static body method to InGame.run, which runs that body inside the game's class loader.
 */
package dev.corey.deviations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.corey.deviations.client.HearthFieldGuideScreen;
import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.DeviationEntity;
import dev.corey.deviations.guide.HearthFieldGuide;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.WrittenBookItem;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class MixinJobsTest {
    @Test
    void hostileTargetsOwnedCompanion() throws Throwable {
        // The string must match a static method of this class by name, or getDeclaredMethod fails
        // before the body runs.
        InGame.run(MixinJobsTest.class, "hostileTargets");
    }

    @Test
    void farmerLandingKeepsFarmland() throws Throwable {
        InGame.run(MixinJobsTest.class, "farmerLanding");
    }

    @Test
    void fieldGuideOpensIllustratedScreen() throws Throwable {
        InGame.run(MixinJobsTest.class, "fieldGuide");
    }

    static void hostileTargets() {
        // Radius 12 lays grass from -12 to 12, so both the bondstone at 3,64,3 and the zombie
        // about six blocks east of the rat stand on a floor.
        ServerLevel level = Fixtures.world(12);
        var player = Fixtures.player(level, 0.5, 64, 0.5);
        DeviationEntity rat = Fixtures.companion(player, Fixtures.bondstone(player, new BlockPos(3, 64, 3)), CompanionKind.MINER);
        // The zombie type is built here from the constructor under the vanilla zombie id and
        // created with a TRIGGERED spawn reason.
        Zombie zombie = EntityType.Builder.of(Zombie::new, MobCategory.MISC)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace("zombie"))).create(level, EntitySpawnReason.TRIGGERED);
        zombie.setPos(rat.getX() + 6, 64, rat.getZ());
        level.addFreshEntity(zombie);
        // The loop stops on the first tick any target is set, so the assertion checks that the
        // first pick is the rat rather than the nearby player.
        for (int tick = 0; tick < 200 && zombie.getTarget() == null; tick++) level.getServer().tick();
        assertSame(rat, zombie.getTarget());
    }

    static void farmerLanding() {
        ServerLevel level = Fixtures.world(10);
        var player = Fixtures.player(level, 0.5, 64, 0.5);
        DeviationEntity farmer = Fixtures.companion(player, Fixtures.bondstone(player, new BlockPos(3, 64, 3)), CompanionKind.FARMER);
        // This rat is made directly instead of through recruitment, so nothing in the shown code
        // gives it an owner or a bondstone.
        DeviationEntity rat = Deviations.MINING_RAT.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        level.addFreshEntity(rat);
        // Separate soil spots keep each landing on freshly set farmland, so one drop's result
        // cannot carry over to the other.
        assertEquals(Blocks.FARMLAND, land(level, farmer, new BlockPos(-6, 63, 6)));
        assertEquals(Blocks.DIRT, land(level, rat, new BlockPos(6, 63, -6)));
    }

    // Drops the mob three blocks onto fresh farmland and gives the block there once it has landed.
    private static Object land(ServerLevel level, Entity mob, BlockPos soil) {
        level.setBlock(soil, Blocks.FARMLAND.defaultBlockState(), 3);
        // Soil at y 63 puts the mob's feet at y 67, three blocks above the soil's top face at y
        // 64.
        mob.setPos(soil.getX() + 0.5, soil.getY() + 4, soil.getZ() + 0.5);
        // By operator precedence this is tick < 5 || (!onGround && tick < 60): at least five ticks
        // always run, so an on-ground flag left over from the old position cannot end the loop
        // before the fall. After that it runs until landing, with a cap of 60 ticks.
        for (int tick = 0; tick < 5 || !mob.onGround() && tick < 60; tick++) level.getServer().tick();
        return level.getBlockState(soil).getBlock();
    }

    static void fieldGuide() {
        ServerLevel level = Fixtures.world(4);
        var player = Fixtures.player(level, 0.5, 64, 0.5);
        // The plain written book carries the guide's own content, so only the item type differs
        // between the two reads, and the screen choice must come from the item rather than the
        // pages.
        Item letter = new WrittenBookItem(new Item.Properties().component(DataComponents.WRITTEN_BOOK_CONTENT, HearthFieldGuide.content()));
        assertEquals(BookViewScreen.class, read(player, new ItemStack(letter)).getClass());
        assertInstanceOf(HearthFieldGuideScreen.class, read(player, new ItemStack(Deviations.FIELD_GUIDE)));
    }

    private static Object read(net.minecraft.server.level.ServerPlayer player, ItemStack book) {
        player.setItemInHand(InteractionHand.MAIN_HAND, book);
        player.level().getServer().tick();
        // The client screen is read straight after useItem, so the screen has to be opened within
        // that call rather than on a later tick.
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        return Minecraft.getInstance().gui.screen;
    }
}
