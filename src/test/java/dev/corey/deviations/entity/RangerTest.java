/*
 * Checks the ranger companion in a running game: guarding with arrows, talent-driven volleys and
 * hit effects, the slowing net, the bee jar, climbing to high ground and fleeing a creeper,
 * speeding a hurt owner, patrol stops and the settings menu. Each JUnit method passes a scenario
 * name to InGame.run, naming one of the static methods below. Every scenario calls setUp first,
 * which rebuilds the shared static level, owner and ranger around a bondstone at HOME. Scenarios
 * change settings through the menu returned by settings(), spawn mobs with spawn, and advance
 * ticks through Fixtures until a condition holds.
 */
package dev.corey.deviations.entity;

import static org.junit.jupiter.api.Assertions.*;

import dev.corey.deviations.Fixtures;
import dev.corey.deviations.InGame;
import dev.corey.deviations.menu.RangerSettingsMenu;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Fern the ranger at a bondstone at 0 64 0 on a flat grass field. */
class RangerTest {
    private static final BlockPos HOME = new BlockPos(0, 64, 0);
    /**
     * Each type is built fresh from its constructor under a default-namespace key with category
     * MISC, instead of being taken from the game's registry.
     */
    private static final EntityType<Zombie> ZOMBIE = type("zombie", Zombie::new);
    private static final EntityType<Creeper> CREEPER = type("creeper", Creeper::new);
    private static ServerLevel level;
    private static ServerPlayer player;
    /**
     * Overwritten by each setUp call, so a scenario must call setUp before any helper.
     */
    private static DeviationEntity fern;

    @Test
    void guardShootsAZombieDeadForExperience() throws Throwable {
        InGame.run(RangerTest.class, "guardFight");
    }

    @Test
    void volleyLoosesThreeArrowsUntilSwitchedOff() throws Throwable {
        InGame.run(RangerTest.class, "volley");
    }

    @Test
    void hitsWeakenMarkAndSlowWithTalents() throws Throwable {
        InGame.run(RangerTest.class, "hitEffects");
    }

    @Test
    void nettedZombieWalksSlower() throws Throwable {
        InGame.run(RangerTest.class, "net");
    }

    @Test
    void beeJarStingsOnlyWhileEnabled() throws Throwable {
        InGame.run(RangerTest.class, "beeJar");
    }

    @Test
    void takesHighGroundAndEscapesACreeperThroughADoor() throws Throwable {
        InGame.run(RangerTest.class, "highGround");
    }

    @Test
    void hurtOwnerGetsSpeed() throws Throwable {
        InGame.run(RangerTest.class, "protectOwner");
    }

    @Test
    void patrolNeedsTwoStopsAndWalksThem() throws Throwable {
        InGame.run(RangerTest.class, "patrol");
    }

    @Test
    void settingsMenuShowsTheRanger() throws Throwable {
        InGame.run(RangerTest.class, "settingsMenu");
    }

    static void guardFight() {
        setUp(24);
        // The bee jar starts enabled, as settingsMenu shows, so this press turns it off and only
        // arrows deal damage.
        settings().clickMenuButton(player, RangerSettingsMenu.BEE_JAR_BUTTON);
        player.closeContainer();
        // The zombie appears nine blocks east of the bondstone.
        Zombie zombie = spawn(ZOMBIE, 9.5, 0.5);
        int[] before = new int[1];
        Fixtures.tickUntil(level, 1200, () -> {
            // Records the experience each tick while the zombie lives, so after the loop before[0]
            // holds the total from hits alone.
            if (zombie.isAlive()) before[0] = fern.getExperience();
            return !zombie.isAlive();
        });
        // Hits award experience in steps of 5, so at least one hit landed and the total is a
        // multiple of 5.
        assertTrue(before[0] >= 5 && before[0] % 5 == 0, "xp for hits " + before[0]);
        // The kill itself adds exactly 20 experience on top of the hits.
        assertEquals(20, fern.getExperience() - before[0]);
    }

    static void volley() {
        setUp(24);
        fern.awardExperience(10450);
        // Repeated nodes raise that talent's rank, for example node 0 three times; each learn must
        // succeed with the experience awarded above.
        for (int node : new int[] {0, 0, 0, 2, 2, 2, 4, 4, 5}) assertTrue(fern.learnTalent(player, node));
        spawn(ZOMBIE, 9.5, 0.5);
        Set<Integer> seen = new HashSet<>();
        // A volley is three new arrows showing up within a single check.
        Fixtures.tickUntil(level, 400, () -> newArrows(seen) == 3);
        RangerSettingsMenu menu = settings();
        // With the volley talent learned, the toggle is accepted, and volley() reports it is now
        // off.
        assertTrue(menu.clickMenuButton(player, RangerSettingsMenu.VOLLEY_BUTTON));
        assertFalse(menu.volley());
        player.closeContainer();
        // Because seen still holds the earlier arrows, the next fresh shot must be exactly one
        // arrow: 0 keeps waiting, 1 passes, and any larger count fails the test.
        Fixtures.tickUntil(level, 400, () -> switch (newArrows(seen)) { case 0 -> false; case 1 -> true; default -> fail("volley"); });
    }

    static void hitEffects() {
        setUp(24);
        fern.awardExperience(10450);
        for (int node : new int[] {0, 0, 2, 7, 12, 14}) assertTrue(fern.learnTalent(player, node));
        Zombie zombie = spawn(ZOMBIE, 9.5, 0.5);
        Fixtures.tickUntil(level, 400, () -> zombie.hasEffect(MobEffects.WEAKNESS));
        // The weakness lasts about 40 ticks, allowing a delta of one tick, and slowness is at its
        // lowest amplifier.
        assertEquals(40, zombie.getEffect(MobEffects.WEAKNESS).getDuration(), 1);
        assertEquals(0, zombie.getEffect(MobEffects.SLOWNESS).getAmplifier());
        // Glowing is the visible mark placed on the hit zombie.
        assertTrue(zombie.isCurrentlyGlowing());
    }

    static void net() {
        // The larger radius-40 world leaves room for the free zombie at (-30.5, 30.5), far from
        // the ranger.
        setUp(40);
        Zombie netted = spawn(ZOMBIE, 9.5, 0.5), free = spawn(ZOMBIE, -30.5, 30.5);
        Fixtures.tickUntil(level, 200, () -> RangerNet.slowed(netted));
        long from = level.getGameTime();
        // A netted zombie moves at 0.55 times the free zombie's base speed.
        assertEquals(0.55 * free.getAttributeValue(Attributes.MOVEMENT_SPEED), netted.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        double nettedFrom = netted.getZ(), freeFrom = free.getZ();
        for (Zombie zombie : List.of(netted, free))
            zombie.getNavigation().moveTo(zombie.getNavigation().createPath(zombie.blockPosition().south(12), 0), 1.0);
        Fixtures.tick(level, 30);
        double freeWalk = free.getZ() - freeFrom;
        assertTrue(freeWalk > 1.0, "free zombie walked " + freeWalk);
        // The netted zombie covers less than 70 percent of the free one's distance in the same 30
        // ticks.
        assertTrue(netted.getZ() - nettedFrom < 0.7 * freeWalk, "netted zombie walked " + (netted.getZ() - nettedFrom));
        Fixtures.tickUntil(level, 100, () -> !RangerNet.slowed(netted));
        // The slow ends SLOW_TICKS after it was first seen, give or take two ticks.
        assertEquals(RangerNet.SLOW_TICKS, level.getGameTime() - from, 2);
    }

    static void beeJar() {
        setUp(24);
        RangerSettingsMenu menu = settings();
        assertTrue(menu.clickMenuButton(player, RangerSettingsMenu.BEE_JAR_BUTTON));
        assertFalse(menu.beeJar());
        player.closeContainer();
        Zombie first = spawn(ZOMBIE, 9.5, 0.5);
        // Every tick until the first zombie dies, no bee jar may exist anywhere within 40 blocks
        // of home.
        Fixtures.tickUntil(level, 1200, () -> { assertTrue(jars().isEmpty()); return !first.isAlive(); });
        settings().clickMenuButton(player, RangerSettingsMenu.BEE_JAR_BUTTON);
        player.closeContainer();
        Zombie second = spawn(ZOMBIE, 9.5, 0.5);
        // Waits for a jar aimed at the second zombie whose swarm counter reads 20.
        Fixtures.tickUntil(level, 600, () -> jars().stream().anyMatch(jar -> jar.target() == second && jar.swarmTicks() == 20));
        assertTrue(second.getLastDamageSource().is(DamageTypes.MOB_ATTACK));
        // After a throw the jar's cooldown is above 500 ticks.
        assertTrue(fern.ranger().beeJarCooldown() > 500);
    }

    static void highGround() {
        setUp(24);
        // A walled yard around home with a door in its east wall; a 3 x 3 ledge two up outside it.
        for (BlockPos pos : BlockPos.betweenClosed(-4, 64, -4, 4, 65, 4))
            if (Math.max(Math.abs(pos.getX()), Math.abs(pos.getZ())) == 4) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        BlockState door = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.EAST);
        level.setBlock(new BlockPos(4, 64, 0), door, 3);
        // A door needs both halves set, lower at y 64 and upper at y 65, to stand as one door in
        // the east wall.
        level.setBlock(new BlockPos(4, 65, 0), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
        // A 3 by 3 stone block two high, standing east of the wall, whose top at y 66 is the high
        // ground.
        for (BlockPos pos : BlockPos.betweenClosed(8, 64, -1, 10, 65, 1)) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        // A single block at (7, 64, 0) serves as a step up onto the ledge.
        level.setBlock(new BlockPos(7, 64, 0), Blocks.STONE.defaultBlockState(), 3);
        player.setPos(-1.5, 64, -1.5);
        Fixtures.tickUntil(level, 1200, () -> fern.ranger().highGround().holding());
        // The ranger holds high ground only once it stands at y 66 or above.
        assertTrue(fern.getY() >= 66, "on the ledge");
        Fixtures.tick(level, 200);
        // After 200 more ticks the door is closed.
        assertFalse(level.getBlockState(new BlockPos(4, 64, 0)).getValue(DoorBlock.OPEN));
        Creeper creeper = spawn(CREEPER, 13.5, 0.5);
        // Passes once the ranger is back below y 64.5 and at least 9 blocks from the creeper.
        Fixtures.tickUntil(level, 400, () -> fern.getY() < 64.5 && fern.distanceTo(creeper) >= 9);
    }

    static void protectOwner() {
        setUp(24);
        fern.awardExperience(10450);
        // Repeated node numbers raise one talent to a higher rank, the same as in volley.
        for (int node : new int[] {6, 6, 6, 8, 8, 10}) assertTrue(fern.learnTalent(player, node));
        Zombie zombie = spawn(ZOMBIE, 4.5, -6.5);
        Fixtures.tick(level, 40);
        assertNull(player.getEffect(MobEffects.SPEED));
        player.hurtServer(level, zombie.damageSources().mobAttack(zombie), 4);
        Fixtures.tick(level, 5);
        // A player starts at 20 health, so 4 damage leaves 16, still above half, and no speed is
        // given.
        assertNull(player.getEffect(MobEffects.SPEED), "still above half health");
        player.hurtServer(level, zombie.damageSources().mobAttack(zombie), 8);
        // Another 8 damage leaves 8 health, below half, so speed must appear within five ticks.
        Fixtures.tickUntil(level, 5, () -> player.getEffect(MobEffects.SPEED) != null);
        assertEquals(60, player.getEffect(MobEffects.SPEED).getDuration(), 5);
        assertEquals(0, player.getEffect(MobEffects.SPEED).getAmplifier());
    }

    static void patrol() {
        setUp(24);
        RangerSettingsMenu menu = settings();
        BlockPos first = new BlockPos(5, 64, -4), second = new BlockPos(-4, 64, 5);
        stand(first);
        assertTrue(menu.clickMenuButton(player, RangerSettingsMenu.ADD_STOP));
        assertTrue(menu.clickMenuButton(player, RangerSettingsMenu.PATROL_BUTTON));
        // Patrol is refused with this message while only one stop is marked.
        assertEquals("Mark at least two patrol stops first.", player.messages.getLast().getString());
        assertFalse(menu.patrolEnabled());
        stand(second);
        assertTrue(menu.clickMenuButton(player, RangerSettingsMenu.ADD_STOP));
        assertTrue(menu.clickMenuButton(player, RangerSettingsMenu.PATROL_BUTTON));
        assertTrue(menu.patrolEnabled());
        player.closeContainer();
        // The owner moves away from both stops before the ranger starts walking.
        stand(new BlockPos(0, 64, -3));
        // The ranger must reach first, then second, then first again, each time with activity code
        // 81.
        for (BlockPos stop : List.of(first, second, first)) Fixtures.tickUntil(level, 1200, () -> fern.blockPosition().equals(stop) && fern.activityCode() == 81);
    }

    static void settingsMenu() {
        setUp(24);
        RangerSettingsMenu menu = settings();
        assertEquals(1, menu.mode());
        assertTrue(menu.highGround() && menu.beeJar() && menu.volley());
        // Without the volley talent the volley toggle cannot be used, and the button press returns
        // false.
        assertFalse(menu.canVolley());
        assertFalse(menu.clickMenuButton(player, RangerSettingsMenu.VOLLEY_BUTTON));
        assertTrue(menu.clickMenuButton(player, 0));
        assertEquals(0, menu.mode());
        assertEquals(CompanionOrder.FOLLOW, menu.order());
        // Button 3 toggles high ground, turning it off here.
        assertTrue(menu.clickMenuButton(player, 3));
        assertFalse(menu.highGround());
        stand(new BlockPos(-4, 64, 5));
        assertTrue(menu.clickMenuButton(player, RangerSettingsMenu.ADD_STOP));
        assertEquals(1, menu.stopCount());
        // The next stop is shown as the block coordinates where the owner stood.
        assertEquals("-4, 64, 5", menu.nextStop());
        assertEquals(83, menu.patrolActivity());
        assertEquals(100, menu.energy());
        assertEquals(menu.maxHealth(), menu.health());
    }

    private static <T extends Entity> EntityType<T> type(String name, EntityType.EntityFactory<T> factory) {
        return EntityType.Builder.of(factory, MobCategory.MISC).build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name)));
    }

    private static void setUp(int radius) {
        level = Fixtures.world(radius);
        player = Fixtures.player(level, 0.5, 64, -3.5);
        fern = Fixtures.companion(player, Fixtures.bondstone(player, HOME), CompanionKind.RANGER);
    }

    private static <T extends Mob> T spawn(EntityType<T> type, double x, double z) {
        // TRIGGERED is the spawn reason, and every mob here is placed at y 64 on the field.
        T mob = type.create(level, EntitySpawnReason.TRIGGERED);
        mob.setPos(x, 64, z);
        level.addFreshEntity(mob);
        return mob;
    }

    private static void stand(BlockPos pos) {
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // Two ticks let the server register the new position before a menu button reads it.
        Fixtures.tick(level, 2);
    }

    private static RangerSettingsMenu settings() {
        // Emptying the hand first makes the right-click open the details menu instead of using a
        // held item; button 2 then opens settings.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.gameMode.interactOn(fern, InteractionHand.MAIN_HAND);
        assertTrue(player.containerMenu.clickMenuButton(player, 2));
        return (RangerSettingsMenu) player.containerMenu;
    }

    private static List<RangerBeeJar> jars() {
        // Finds every bee jar within 40 blocks of home.
        return level.getEntitiesOfClass(RangerBeeJar.class, new AABB(HOME).inflate(40), jar -> true);
    }

    /** How many ranger arrows appeared since the last call. */
    private static int newArrows(Set<Integer> seen) {
        int fresh = 0;
        // Set.add returns true only for an id not seen before, so each arrow counts once across
        // all calls that share the same set.
        for (RangerArrow arrow : level.getEntitiesOfClass(RangerArrow.class, new AABB(HOME).inflate(40), arrow -> true))
            if (seen.add(arrow.getId())) fresh++;
        return fresh;
    }

}
