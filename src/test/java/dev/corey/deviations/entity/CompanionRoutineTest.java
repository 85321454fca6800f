/*
 * Runs every companion's shared routines inside a live game server, one body per test, through
 * InGame.run with the body's method name as a string. Each body builds a small world with Fixtures
 * and a companion bound to a bondstone at HOME. It then ticks the server in a bounded loop that
 * stops early once the wanted outcome shows up. Afterwards it asserts what the companion did:
 * rested on a placed mat, sat at the lit one of two campfires, passed a door and a gate and closed
 * them, fled hostiles, ran a side job, or played its sounds in order.
 */
package dev.corey.deviations.entity;

import static org.junit.jupiter.api.Assertions.*;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.Fixtures;
import dev.corey.deviations.InGame;
import dev.corey.deviations.block.ContainmentBlockEntity;
import dev.corey.deviations.block.RestMatBlock;
import dev.corey.deviations.block.RestMats;
import dev.corey.deviations.menu.CompanionDetailsMenu;
import dev.corey.deviations.menu.MiningSettingsMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Jobs every companion shares: rest, campfire evenings, doors, fleeing, side jobs, personality. */
class CompanionRoutineTest {
    /**
     * Bondstone position shared by every body; companion() and restBody both place the bondstone
     * here, and the mat, campfires, shed and wall positions are chosen relative to it.
     */
    private static final BlockPos HOME = new BlockPos(0, 64, 0);

    @Test
    void rest() throws Throwable {
        // InGame.run finds the body by this string, so renaming a body method means updating the
        // matching name in its test.
        InGame.run(CompanionRoutineTest.class, "restBody");
    }

    @Test
    void campfireEvening() throws Throwable {
        InGame.run(CompanionRoutineTest.class, "campfireEveningBody");
    }

    @Test
    void doors() throws Throwable {
        InGame.run(CompanionRoutineTest.class, "doorsBody");
    }

    @Test
    void fleeing() throws Throwable {
        InGame.run(CompanionRoutineTest.class, "fleeingBody");
    }

    @Test
    void sideJob() throws Throwable {
        InGame.run(CompanionRoutineTest.class, "sideJobBody");
    }

    @Test
    void personality() throws Throwable {
        InGame.run(CompanionRoutineTest.class, "personalityBody");
    }

    /**
     * Acts as the player right-clicking the top face of block `on` at its centre with `stack` in
     * the main hand, so a placeable item lands on the block above `on`.
     */
    private static void use(ServerPlayer player, ItemStack stack, BlockPos on) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(on), Direction.UP, on, false));
    }

    /** A world whose player has summoned a companion of that kind at a bondstone at HOME. */
    private static DeviationEntity companion(int radius, CompanionKind kind) {
        ServerPlayer player = Fixtures.player(Fixtures.world(radius), -2.5, 64, 3.5);
        return Fixtures.companion(player, Fixtures.bondstone(player, HOME), kind);
    }

    static void restBody() {
        ServerLevel level = Fixtures.world(12);
        ServerPlayer player = Fixtures.player(level, -2.5, 64, 3.5);
        ContainmentBlockEntity home = Fixtures.bondstone(player, HOME);
        // A yaw of -90 faces east, and the mat placed next takes the direction facing back toward
        // the player, which is WEST.
        player.setYRot(-90); // looking east
        BlockPos mat = new BlockPos(3, 64, 2);
        // Using the mat on the block below `mat` puts it at `mat` itself, at 3, 64, 2.
        use(player, new ItemStack(RestMats.SAGE), mat.below());
        assertEquals(Direction.WEST, level.getBlockState(mat).getValue(RestMatBlock.FACING));
        // A packed core of a tired miner, unpacked at the bondstone.
        ItemStack core = new ItemStack(Deviations.MINING_RAT_CORE);
        CompoundTag data = new CompoundTag();
        // Zero energy in the core's custom data makes the unpacked miner tired enough to go and
        // rest straight away.
        data.putInt("Energy", 0);
        core.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        use(player, core, HOME);
        // getFirst throws if nothing was unpacked within 4 blocks of HOME, so a failed unpack
        // shows up here rather than later.
        DeviationEntity rat = level.getEntitiesOfClass(DeviationEntity.class, new AABB(HOME).inflate(4), c -> true).getFirst();
        boolean lay = false;
        // Stops only after the rat has been seen lying on the mat and has then got up again, with
        // 2400 ticks as the limit.
        for (int t = 0; t < 2400 && !(lay && !rat.isResting()); t++) {
            level.getServer().tick();
            if (rat.isResting() && rat.blockPosition().equals(mat)) {
                lay = true;
                // Each tick it lies on the mat it must face the mat's WEST direction, to within
                // 0.01 degrees of yaw.
                assertEquals(Direction.WEST.toYRot(), rat.getYRot(), 0.01);
            }
        }
        assertTrue(lay, "lay on the mat");
        assertFalse(rat.isResting());
        // Resting must have raised energy from 0 to at least 90 before the rat gets up.
        assertTrue(rat.getEnergy() >= 90, "energy " + rat.getEnergy());
        // Breaking the floor block under the mat must also remove the mat.
        player.gameMode.destroyBlock(mat.below());
        assertTrue(level.getBlockState(mat).isAir(), "a mat without its floor drops");
    }

    static void campfireEveningBody() {
        DeviationEntity rat = companion(12, CompanionKind.MINER);
        ServerLevel level = (ServerLevel) rat.level();
        // Two campfires on opposite sides of HOME, so the rat has to pick the lit one and cannot
        // simply take the nearer one.
        BlockPos lit = new BlockPos(5, 64, 3), unlit = new BlockPos(-3, 64, -2);
        level.setBlock(lit, Blocks.CAMPFIRE.defaultBlockState(), 3);
        level.setBlock(unlit, Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, false), 3);
        // Setting the time of day to 14000 moves the world into night, when the campfire evening
        // routine applies.
        level.setDayTime(14000);
        int seated = 0;
        // Counts ticks spent at a campfire, which need not be consecutive, and stops after 40 of
        // them or 1200 ticks in all.
        for (int t = 0; t < 1200 && seated < 40; t++) {
            level.getServer().tick();
            if (rat.isAtCampfire()) seated++;
        }
        assertEquals(lit, rat.campfirePosition());
        assertEquals(20, rat.activityCode());
        // A squared distance under 9.0 means the rat sits within 3 blocks of the lit fire's
        // centre.
        assertTrue(rat.distanceToSqr(Vec3.atCenterOf(lit)) < 9.0);
    }

    static void doorsBody() {
        DeviationEntity rat = companion(12, CompanionKind.MINER);
        ServerLevel level = (ServerLevel) rat.level();
        // A shed of planks, two high: an oak door in its west wall, an inner partition with a
        // fence gate, and coal in the back room.
        for (BlockPos p : BlockPos.betweenClosed(4, 64, -2, 8, 65, 2))
            if (p.getX() % 2 == 0 || Math.abs(p.getZ()) == 2) level.setBlock(p, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        // Plank walls stand at x 4, 6 and 8 and at z -2 and 2, two blocks high, making two rooms
        // at x 5 and x 7. The door replaces wall at x 4, the gate replaces wall at x 6, and the
        // coal sits in the back room at x 7.
        BlockPos door = new BlockPos(4, 64, 0), gate = new BlockPos(6, 64, 0), coal = new BlockPos(7, 64, 1);
        BlockState closed = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.EAST);
        level.setBlock(door, closed, 3);
        level.setBlock(door.above(), closed.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
        level.setBlock(gate, Blocks.OAK_FENCE_GATE.defaultBlockState().setValue(FenceGateBlock.FACING, Direction.EAST), 3);
        // Clears the plank above the gate so the opening is two blocks high for the rat to pass.
        level.setBlock(gate.above(), Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(coal, Blocks.COAL_ORE.defaultBlockState(), 3);
        boolean doorOpened = false, gateOpened = false;
        // Stops once the coal is mined, the rat is back west of x 3, and both the door and the
        // gate are shut again, or after 2000 ticks.
        for (int t = 0; t < 2000 && !(level.getBlockState(coal).isAir() && rat.getX() < 3
                && !CompanionEntrances.open(level.getBlockState(door)) && !CompanionEntrances.open(level.getBlockState(gate))); t++) {
            level.getServer().tick();
            // The door and gate are shut again by the end, so each is latched as opened if it was
            // open on any tick.
            doorOpened |= level.getBlockState(door).getValue(DoorBlock.OPEN);
            gateOpened |= level.getBlockState(gate).getValue(FenceGateBlock.OPEN);
        }
        assertTrue(doorOpened && gateOpened);
        assertTrue(level.getBlockState(coal).isAir());
        assertTrue(rat.getX() < 3, "back out of the shed");
        assertFalse(level.getBlockState(door).getValue(DoorBlock.OPEN));
        // Both halves of the door are checked, because an open state left on the upper half would
        // still leave a gap.
        assertFalse(level.getBlockState(door.above()).getValue(DoorBlock.OPEN));
        assertFalse(level.getBlockState(gate).getValue(FenceGateBlock.OPEN));
    }

    static void fleeingBody() {
        // A zombie 3 blocks away in plain view must produce activity 39.
        flees(Zombie::new, 3, false, 39);
        // A primed creeper is fled from even where the companion cannot see it.
        flees((EntityType<Creeper> type, Level level) -> {
            Creeper creeper = new Creeper(type, level);
            creeper.ignite();
            return creeper;
        }, 8, true, 41);
    }

    /** A hostile this far east of an idle companion, maybe behind a wall, makes it retreat with that activity. */
    private static <T extends Mob> void flees(EntityType.EntityFactory<T> factory, double distance, boolean hidden, int activity) {
        DeviationEntity rat = companion(20, CompanionKind.MINER);
        ServerLevel level = (ServerLevel) rat.level();
        // Forty ticks let the new companion settle into idling before the enemy appears.
        Fixtures.tick(level, 40);
        // A plank wall at x 5, three blocks high and nine wide, stands between the companion and
        // the enemy spawned east of it.
        if (hidden) for (BlockPos p : BlockPos.betweenClosed(5, 64, -4, 5, 66, 4)) level.setBlock(p, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        // Wraps the factory in a freshly built entity type keyed minecraft:enemy and creates one
        // instance from it, so any Mob constructor can serve as the threat.
        T enemy = EntityType.Builder.of(factory, MobCategory.MISC).build(ResourceKey.create(Registries.ENTITY_TYPE,
                Identifier.withDefaultNamespace("enemy"))).create(level, EntitySpawnReason.TRIGGERED);
        enemy.setPos(rat.getX() + distance, 64, rat.getZ());
        level.addFreshEntity(enemy);
        boolean fled = false;
        // Runs all 100 ticks and only requires the activity code to match on at least one of them.
        for (int t = 0; t < 100; t++) {
            level.getServer().tick();
            fled |= rat.activityCode() == activity;
        }
        assertTrue(fled);
        // The retreat must end more than 3 blocks beyond the spawn distance: more than 6 for the
        // zombie, more than 11 for the creeper.
        assertTrue(rat.distanceTo(enemy) > distance + 3, "retreated to " + rat.distanceTo(enemy));
    }

    static void sideJobBody() {
        DeviationEntity rat = companion(12, CompanionKind.MINER);
        ServerLevel level = (ServerLevel) rat.level();
        ServerPlayer player = level.players().getFirst();
        // Gravel set in the ground layer near the companion; it must still be there at the end.
        BlockPos gravel = new BlockPos(5, 63, -4);
        level.setBlock(gravel, Blocks.GRAVEL.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // An empty hand makes the interaction open the companion details menu rather than use an
        // item on the rat.
        player.gameMode.interactOn(rat, InteractionHand.MAIN_HAND);
        player.containerMenu.clickMenuButton(player, CompanionDetailsMenu.SETTINGS_BUTTON);
        // assertInstanceOf returns the settings menu, and button 221 switches the rat to SECONDARY
        // work, as the next assertion confirms.
        assertInstanceOf(MiningSettingsMenu.class, player.containerMenu).clickMenuButton(player, 221);
        player.closeContainer();
        assertEquals(SecondaryWorkMode.SECONDARY, rat.secondaryMode());
        // Waits up to 1200 ticks for the first item of cargo.
        for (int t = 0; t < 1200 && rat.cargoCount() == 0; t++) level.getServer().tick();
        assertEquals(1, rat.cargoCount());
        // One side-job result costs exactly 2 energy and earns exactly 1 experience, without
        // digging the gravel block.
        assertEquals(98, rat.getEnergy());
        assertEquals(1, rat.getExperience());
        assertTrue(level.getBlockState(gravel).is(Blocks.GRAVEL), "nothing is dug");
    }

    static void personalityBody() {
        DeviationEntity beaver = companion(12, CompanionKind.BEAVER);
        ServerLevel level = (ServerLevel) beaver.level();
        List<SoundEvent> heard = new ArrayList<>();
        for (int t = 0; t < 700 && heard.size() < 2; t++) {
            // The sound list is cleared before each tick, so only sounds played during that tick
            // are examined.
            level.sounds.clear();
            level.getServer().tick();
            // Only sounds played at the beaver's exact x and z count as its own.
            for (var played : level.sounds) if (played.x() == beaver.getX() && played.z() == beaver.getZ()) heard.add(played.sound());
        }
        // The first two sounds must be chatter and then brush, in that order.
        assertEquals(List.of(Deviations.CHIPPER_CHATTER, Deviations.CHIPPER_BRUSH), heard);
    }
}
