/*
 * Drives the bondstone through the steps a player takes, each body running in the game's class
 * loader through InGame.run. owner places a tall two-block stone at STONE for a player standing
 * east of it, and use clicks a block with an empty main hand. The bodies then check facing and
 * ownership, menu storage and tabs with a save and load round trip, sneak recall of companions,
 * refusal of another player, breaking and placing again under the same bondstone id, and how
 * BondstoneHomes keeps the older mapping for a spot through its codec.
 */
package dev.corey.deviations.block;

import static org.junit.jupiter.api.Assertions.*;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.Fixtures;
import dev.corey.deviations.InGame;
import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.DeviationEntity;
import dev.corey.deviations.menu.BondstoneMenu;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The bondstone as a player meets it: placed, opened, sneak-used, refused and broken. */
class BondstoneTest {
    /**
     * Fixtures.world lays its floor at y 63, so a stone at y 64 rests on it, and placing it means
     * clicking the top face of the block at y 63.
     */
    static final BlockPos STONE = new BlockPos(0, 64, 0);

    @Test void placeAndClaim() throws Throwable { InGame.run(BondstoneTest.class, "place"); }
    @Test void menuStorageKeptAfterSaveAndLoad() throws Throwable { InGame.run(BondstoneTest.class, "storage"); }
    @Test void sneakRecall() throws Throwable { InGame.run(BondstoneTest.class, "recall"); }
    @Test void otherPlayerRefused() throws Throwable { InGame.run(BondstoneTest.class, "refused"); }
    @Test void breakAndRelocate() throws Throwable { InGame.run(BondstoneTest.class, "relocate"); }

    /** The player stands east of the stone looking west, and places it. */
    static ServerPlayer owner(ServerLevel level) {
        // Standing at x 3.5 puts the player three blocks east of the stone's column at x 0.
        ServerPlayer player = Fixtures.player(level, 3.5, 64, 0.5);
        // A yaw of 90 looks west toward the stone, and the stone faces back at the player, which
        // place() checks as EAST on both halves.
        player.setYRot(90.0F);
        Fixtures.bondstone(player, STONE);
        return player;
    }

    static void use(ServerPlayer player, BlockPos pos) {
        // The hand is emptied so the click uses the block itself instead of placing a held item.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The east face is hit, the side turned toward the owner.
        player.gameMode.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.EAST, pos, false));
    }

    /**
     * Gives the plain text of the newest chat message and throws when the player has received
     * none.
     */
    static String last(ServerPlayer player) { return player.messages.getLast().getString(); }

    static void place() {
        ServerLevel level = Fixtures.world(8);
        ServerPlayer player = owner(level);
        for (var half : List.of(STONE, STONE.above())) {
            assertTrue(level.getBlockState(half).is(Deviations.CONTAINMENT_UNIT));
            assertEquals(Direction.EAST, level.getBlockState(half).getValue(ContainmentBlock.FACING));
        }
        // Asking from the upper half resolves to the block entity stored in the lower half; the
        // upper half has none of its own.
        ContainmentBlockEntity home = ContainmentBlock.home(level, STONE.above());
        assertSame(level.getBlockEntity(STONE), home);
        assertNull(level.getBlockEntity(STONE.above()));
        assertEquals(player.getUUID(), home.ownerId());
        // The published home is read only after one server tick has run.
        level.getServer().tick();
        BondstoneHomes.Home published = BondstoneHomes.get(level).home(home.bondstoneId(), player.getUUID());
        assertTrue(published.active());
        assertEquals(STONE, published.pos());
    }

    static void storage() {
        ServerLevel level = Fixtures.world(8);
        ServerPlayer player = owner(level);
        // Inventory slot 9 is the first main slot above the hotbar. In this menu it appears as
        // slot 27, and inventory slot 10 appears as slot 28, as the checks below rely on.
        player.getInventory().setItem(9, new ItemStack(Items.COAL, 10));
        use(player, STONE.above());
        BondstoneMenu menu = assertInstanceOf(BondstoneMenu.class, player.containerMenu);
        ContainmentBlockEntity home = (ContainmentBlockEntity) level.getBlockEntity(STONE);
        assertEquals("Bondstone", home.getDisplayName().getString());
        // Storage slots are inactive on the companions tab the menu opens on.
        assertTrue(menu.quickMoveStack(player, 27).isEmpty());
        assertTrue(menu.clickMenuButton(player, BondstoneMenu.STORAGE_TAB));
        // Shift-clicking moves all 10 coal from menu slot 27 into storage slot 0.
        menu.clicked(27, 0, ContainerInput.QUICK_MOVE, player);
        assertEquals(10, home.getItem(0).getCount());
        // Button 1 picks up half: 5 of the 10 coal go to the cursor and 5 stay in storage.
        menu.clicked(0, 1, ContainerInput.PICKUP, player);
        assertFalse(menu.clickMenuButton(player, BondstoneMenu.COMPANIONS_TAB), "no tab switch while carrying");
        // The 5 carried coal land in menu slot 28, which is inventory slot 10.
        menu.clicked(28, 0, ContainerInput.PICKUP, player);
        assertEquals(5, player.getInventory().getItem(10).getCount());

        // Saving and loading into a fresh block entity at the same position and state checks that
        // storage, bondstone id, owner and the tall flag all persist.
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        home.saveAdditional(out);
        ContainmentBlockEntity loaded = new ContainmentBlockEntity(STONE, home.getBlockState());
        loaded.loadAdditional(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), out.buildResult()));
        assertTrue(ItemStack.matches(new ItemStack(Items.COAL, 5), loaded.getItem(0)));
        assertEquals(home.bondstoneId(), loaded.bondstoneId());
        assertEquals(player.getUUID(), loaded.ownerId());
        assertTrue(loaded.isTallBondstone());
    }

    static void recall() {
        ServerLevel level = Fixtures.world(8);
        ServerPlayer player = owner(level);
        DeviationEntity rivet = Fixtures.companion(player, (ContainmentBlockEntity) level.getBlockEntity(STONE), CompanionKind.MINER);
        // Sneaking makes the use recall companions instead of opening the menu, which is why
        // containerMenu is still null afterwards.
        player.setShiftKeyDown(true);
        use(player, STONE);
        assertTrue(rivet.isPaused());
        assertEquals("Recalled 1 companions to rest.", last(player));
        assertNull(player.containerMenu);
    }

    static void refused() {
        ServerLevel level = Fixtures.world(8);
        ServerPlayer player = owner(level);
        // The stranger stands south of the stone; the refusal must leave the original owner in
        // place.
        ServerPlayer stranger = Fixtures.player(level, 0.5, 64, 3.5);
        use(stranger, STONE);
        assertEquals("This bondstone belongs to another player.", last(stranger));
        assertNull(stranger.containerMenu);
        assertEquals(player.getUUID(), ((ContainmentBlockEntity) level.getBlockEntity(STONE)).ownerId());
    }

    static List<ItemEntity> drops(ServerLevel level, BlockPos pos) {
        // Inflating the one-block box by 2 looks in a 5 by 5 by 5 region around pos.
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2));
    }

    static void relocate() {
        ServerLevel level = Fixtures.world(8);
        ServerPlayer player = owner(level);
        var id = ((ContainmentBlockEntity) level.getBlockEntity(STONE)).bondstoneId();
        // In creative, breaking the upper half clears both halves and drops a relocation item
        // carrying the bondstone id in its custom data. getStringOr returns an empty string when
        // that id is absent, which fails the equality.
        player.getAbilities().instabuild = true;
        player.gameMode.destroyBlock(STONE.above());
        assertTrue(level.getBlockState(STONE).isAir() && level.getBlockState(STONE.above()).isAir());
        assertFalse(BondstoneHomes.get(level).home(id, player.getUUID()).active());
        ItemEntity relocation = drops(level, STONE).getFirst();
        assertEquals(1, drops(level, STONE).size());
        assertEquals(id.toString(), relocation.getItem().get(DataComponents.CUSTOM_DATA).copyTag().getStringOr("BondstoneId", ""));

        BlockPos moved = new BlockPos(2, 64, -3);
        // A copy is held so placing it cannot change the stack of the dropped entity.
        player.setItemInHand(InteractionHand.MAIN_HAND, relocation.getItem().copy());
        player.gameMode.useItemOn(InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(moved.below()), Direction.UP, moved.below(), false));
        // The stone placed from the relocation item keeps the old id, and its published home moves
        // to the new position.
        assertEquals(id, ((ContainmentBlockEntity) level.getBlockEntity(moved)).bondstoneId());
        assertEquals(moved, BondstoneHomes.get(level).home(id, player.getUUID()).pos());

        // In survival a broken tall stone drops a single plain bondstone.
        player.getAbilities().instabuild = false;
        // The earlier drop is removed so it cannot be counted among the drops near moved.
        relocation.discard();
        // Breaking the lower half in survival also clears the upper half, leaving a single plain
        // bondstone drop with no custom data.
        player.gameMode.destroyBlock(moved);
        assertTrue(level.getBlockState(moved.above()).isAir());
        assertEquals(1, drops(level, moved).size());
        assertTrue(ItemStack.matches(new ItemStack(Deviations.CONTAINMENT_ITEM), drops(level, moved).getFirst().getItem()));

        // A spot first published by a newer stone stays that stone's after the older one is placed
        // there too and the homes are saved and loaded.
        BondstoneHomes homes = BondstoneHomes.get(level);
        UUID newer = UUID.randomUUID();
        BlockPos spot = new BlockPos(-4, 64, 4);
        homes.publish(newer, player.getUUID(), level, spot);
        homes.remove(newer, player.getUUID(), level, spot);
        assertTrue(homes.publish(id, player.getUUID(), level, spot));
        // Going through encode and decode checks that the legacy mapping for the spot is stored in
        // the saved form, not only held in memory.
        BondstoneHomes loaded = BondstoneHomes.CODEC.decode(BondstoneHomes.CODEC.encode(homes));
        assertEquals(newer, loaded.legacy(player.getUUID(), level, spot));
    }
}
