/*
 * Checks what the client actually draws. Each body builds a small world with a bondstone and a
 * companion, ticks the server until some behaviour starts, then renders a level frame and searches
 * its recorded nodes for models, textures, items and text. The static level, player and home
 * fields are set by site(), or directly in sleepEffects, and are read by set() and the tick
 * conditions, so a body must set them before using those helpers. Frames are drawn from the
 * client's copy of the world, so server entity ids are looked up in the client level before
 * client-only state is read.
 */
package dev.corey.deviations.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.Fixtures;
import dev.corey.deviations.InGame;
import dev.corey.deviations.block.ContainmentBlockEntity;
import dev.corey.deviations.client.lighting.RivetDynamicLights;
import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.DeviationEntity;
import dev.corey.deviations.entity.MiningWarning;
import dev.corey.deviations.menu.MiningSettingsMenu;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector.GeometryNode;
import net.minecraft.client.renderer.SubmitNodeCollector.ItemNode;
import net.minecraft.client.renderer.SubmitNodeCollector.Node;
import net.minecraft.client.renderer.SubmitNodeCollector.PartNode;
import net.minecraft.client.renderer.SubmitNodeCollector.TextNode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** What the player sees, recorded from frames the client draws while the server plays. */
class RenderingTest {
    /**
     * These belong to whichever body is running, and each site() call replaces all three with a
     * fresh world.
     */
    private static ServerLevel level;
    private static ServerPlayer player;
    private static ContainmentBlockEntity home;

    @Test
    void companionsDrawTheirToolsAndCargo() throws Throwable {
        InGame.run(RenderingTest.class, "companions");
    }

    @Test
    void warningNoteAndRangerProjectilesDraw() throws Throwable {
        InGame.run(RenderingTest.class, "otherEntities");
    }

    @Test
    void onlyCompanionsSleepingNearTheCameraBubbleAndSnore() throws Throwable {
        InGame.run(RenderingTest.class, "sleepEffects");
    }

    static void companions() {
        // A working miner shows body, pickaxe and lit lens; its client copy gives light.
        DeviationEntity rat = site(12, CompanionKind.MINER);
        set(new BlockPos(4, 64, 3), Blocks.COAL_ORE);
        // Coal ore beside the bondstone gives the miner something to dig; the frame is only taken
        // once it is working, with up to 400 ticks allowed.
        Fixtures.tickUntil(level, 400, rat::isWorking);
        List<Node> frame = frame();
        // The body is found as a part drawn with MiningRatModel, the pickaxe by its texture path
        // and the lens by a render type named eyes.
        assertTrue(frame.stream().anyMatch(n -> n instanceof PartNode p && p.model() instanceof MiningRatModel), "body");
        assertTrue(frame.stream().anyMatch(texture("rivet_pickaxe")), "pickaxe");
        assertTrue(frame.stream().anyMatch(n -> n instanceof PartNode p && p.renderType().name().equals("eyes")), "lens");
        // Light is read from the client entity with the same id, not from the server entity; 14 is
        // the level expected while it works.
        assertEquals(14, RivetDynamicLights.luminance(Minecraft.getInstance().level.getEntity(rat.getId())));

        // A beaver carries three logs of a felled oak home in a tied bundle, and none once unloaded.
        DeviationEntity beaver = site(20, CompanionKind.BEAVER);
        BlockPos oak = new BlockPos(6, 64, 0);
        // Leaves fill a 5 by 5 box from 3 to 5 blocks above the root, over a trunk 5 logs tall, so
        // the beaver has a whole oak to fell.
        for (BlockPos pos : BlockPos.betweenClosed(oak.offset(-2, 3, -2), oak.offset(2, 5, 2))) set(pos, Blocks.OAK_LEAVES);
        for (int y = 0; y < 5; y++) set(oak.above(y), Blocks.OAK_LOG);
        // Up to 3000 ticks are allowed for any item node to appear, which happens once the beaver
        // is drawn carrying cargo.
        Fixtures.tickUntil(level, 3000, () -> frame().stream().anyMatch(ItemNode.class::isInstance));
        frame = frame();
        // There must be exactly three item nodes, all oak logs; a fourth node or another item
        // fails the check.
        assertEquals(List.of(Items.OAK_LOG, Items.OAK_LOG, Items.OAK_LOG),
                frame.stream().filter(ItemNode.class::isInstance).map(n -> ((ItemNode) n).stack().getItem()).toList());
        // The ties are a part drawn with the beaver texture but no model.
        assertTrue(frame.stream().anyMatch(n -> texture("logging_beaver").test(n) && ((PartNode) n).model() == null), "ties");
        // Waits until either of the first two bondstone slots holds oak logs, then 40 more ticks
        // so the unload finishes before the beaver and the frame are checked.
        Fixtures.tickUntil(level, 600, () -> home.getItem(0).is(Items.OAK_LOG) || home.getItem(1).is(Items.OAK_LOG));
        Fixtures.tick(level, 40);
        assertEquals(0, beaver.cargoCount());
        // After unloading, no item nodes and no model-less parts (the ties) remain in the frame.
        assertTrue(frame().stream().noneMatch(n -> n instanceof ItemNode || n instanceof PartNode p && p.model() == null), "bundle left");
    }

    static void otherEntities() {
        // Water beside the miner's next step: it pins a note titled with the hazard.
        DeviationEntity rat = site(12, CompanionKind.MINER);
        // Stone from y 52 to 62 under the area gives solid ground below the water and the dig.
        for (BlockPos pos : BlockPos.betweenClosed(-3, 52, -3, 9, 62, 12)) set(pos, Blocks.STONE);
        set(new BlockPos(5, 63, 4), Blocks.WATER);
        // The owner is moved next to the rat, and the server ticks 3 times before the right-click.
        player.setPos(4.5, 64, 3.5);
        Fixtures.tick(level, 3);
        player.gameMode.interactOn(rat, InteractionHand.MAIN_HAND);
        // player.containerMenu is read again on each pass, so if a button switches menus, the
        // later ids go to the new menu.
        for (int button : new int[] {2, MiningSettingsMenu.STAIRCASE_BUTTON, MiningSettingsMenu.ENTRANCE_BUTTON, MiningSettingsMenu.DEPTH_BUTTON})
            player.containerMenu.clickMenuButton(player, button);
        player.closeContainer();
        player.setPos(-6.5, 64, -6.5);
        // Waits up to 600 ticks for a MiningWarning within 12 blocks of the bondstone, then one
        // more tick before the frame is drawn.
        Fixtures.tickUntil(level, 600, () -> !level.getEntitiesOfClass(MiningWarning.class, new AABB(home.getBlockPos()).inflate(12)).isEmpty());
        Fixtures.tick(level, 1);
        // Text nodes are joined with | in draw order, so the check covers both the wording and the
        // order of the three lines.
        String text = String.join("|", frame().stream().filter(TextNode.class::isInstance).map(n -> ((TextNode) n).text().getString()).toList());
        assertEquals("WARNING|Water hazard|- Rivet", text);

        // A ranger fights a zombie: a net in flight then caging it, a jar then five angry bees round it, arrows.
        site(24, CompanionKind.RANGER);
        // The zombie's type is built here from the vanilla zombie key with the MISC category and
        // created as a triggered spawn, then placed 9.5 blocks east.
        Zombie zombie = EntityType.Builder.of(Zombie::new, MobCategory.MISC)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace("zombie"))).create(level, EntitySpawnReason.TRIGGERED);
        zombie.setPos(9.5, 64, 0.5);
        level.addFreshEntity(zombie);
        Fixtures.tick(level, 1);
        // There is one flag per sight: net in flight, net caging, jar, five angry bees and arrow.
        // Each flag stays true once any frame has shown it.
        boolean[] seen = new boolean[5];
        Fixtures.tickUntil(level, 1200, () -> {
            // The wait ends as soon as the zombie dies, and no frames are read after that.
            if (!zombie.isAlive()) return true;
            List<Node> frame = frame();
            // The zombie's position comes from the client copy, to match frames drawn from the
            // client world.
            Vec3 at = Minecraft.getInstance().level.getEntity(zombie.getId()).position();
            // A net part with a rope child counts as in flight; one with a cord0 child within 0.01
            // of the zombie counts as caging it.
            seen[0] |= frame.stream().anyMatch(n -> texture("ranger_net").test(n) && ((PartNode) n).part().hasChild("rope"));
            seen[1] |= frame.stream().anyMatch(n -> texture("ranger_net").test(n) && ((PartNode) n).part().hasChild("cord0")
                    && near(n, at, 0.01));
            // The jar is a geometry node whose texture is the jar label.
            seen[2] |= frame.stream().anyMatch(n -> n instanceof GeometryNode g && BeeJarModel.LABEL.equals(g.renderType().texture()));
            // Exactly five angry bee parts must be within 1.5 blocks of the zombie in a single
            // frame.
            seen[3] |= frame.stream().filter(n -> n instanceof PartNode p && NativeBeeVisuals.ANGRY.equals(p.renderType().texture())
                    && near(n, at, 1.5)).count() == 5;
            seen[4] |= frame.stream().anyMatch(texture("projectiles/arrow"));
            return false;
        });
        // Comparing the array as a string shows which sights were missed when the check fails.
        assertEquals("[true, true, true, true, true]", Arrays.toString(seen));
    }

    static void sleepEffects() {
        // An unowned rat sleeps 20 blocks from the camera: nothing; once 8 away, bubbles (48-56 ticks) and a snore.
        level = Fixtures.world(24);
        player = Fixtures.player(level, 0.5, 64, 0.5);
        DeviationEntity rat = Deviations.MINING_RAT.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        rat.setPos(20.5, 64, 0.5);
        level.addFreshEntity(rat);
        Minecraft client = Minecraft.getInstance();
        // 200 ticks let the rat fall asleep; 20 blocks from the camera, neither a bubble particle
        // nor a sound may appear.
        Fixtures.tick(level, 200);
        assertTrue(rat.isResting());
        assertFalse(client.level.particles.stream().anyMatch(SleepBubbleParticle.class::isInstance));
        assertTrue(client.getSoundManager().playing.isEmpty());
        // The player moves to x 12.5, which puts the rat 8 blocks away.
        player.setPos(12.5, 64, 0.5);
        Fixtures.tickUntil(level, 200, () -> client.level.particles.stream().anyMatch(SleepBubbleParticle.class::isInstance));
        // The first bubble is tracked as that object, and life counts the ticks it stays in the
        // client's particle list.
        Object bubble = client.level.particles.stream().filter(SleepBubbleParticle.class::isInstance).findFirst().orElseThrow();
        int life = 0;
        for (; client.level.particles.contains(bubble); life++) Fixtures.tick(level, 1);
        // The accepted range, 49 to 57, is one above the 48 to 56 tick lifetime at both ends.
        assertTrue(life >= 49 && life <= 57, "bubble lived " + life);
        Fixtures.tickUntil(level, 200, () -> !client.getSoundManager().playing.isEmpty());
        // The first sound playing must be the companion sleep sound, matched by its identifier.
        assertEquals(Deviations.COMPANION_SLEEP.location(), client.getSoundManager().playing.getFirst().getIdentifier());
    }

    /** A grass floor, the owner beside a bondstone at (0, 64, 0), and a companion of that kind at it. */
    private static DeviationEntity site(int radius, CompanionKind kind) {
        // Replaces the shared level, player and home; the player stands 3.5 blocks north of the
        // bondstone.
        level = Fixtures.world(radius);
        player = Fixtures.player(level, 0.5, 64, -3.5);
        home = Fixtures.bondstone(player, new BlockPos(0, 64, 0));
        return Fixtures.companion(player, home, kind);
    }

    /** One frame as the client draws it at the end of the last tick. */
    private static List<Node> frame() {
        // A partial tick of 1.0 draws entities at their positions at the end of the tick, and
        // nodes holds everything the renderer submitted.
        return Minecraft.getInstance().renderLevel(1.0F).nodes;
    }

    private static Predicate<Node> texture(String name) {
        // Matches on part of the texture path, so names like projectiles/arrow need not be full
        // paths; parts with no texture never match.
        return n -> n instanceof PartNode p && p.renderType().texture() != null && p.renderType().texture().getPath().contains(name);
    }

    /** Whether the part is drawn within that horizontal distance of the spot. */
    private static boolean near(Node node, Vec3 spot, double distance) {
        // Part translations are relative to the camera, so the camera entity's x and z are added
        // back to get world coordinates; height is ignored.
        Entity camera = Minecraft.getInstance().getCameraEntity();
        Vector3f at = ((PartNode) node).pose().getTranslation(new Vector3f());
        return Math.hypot(at.x + camera.getX() - spot.x, at.z + camera.getZ() - spot.z) <= distance;
    }

    private static void set(BlockPos pos, Block block) {
        // Flag 3 updates neighbours and sends the change to clients, and the drawn frames depend
        // on the clients receiving it.
        level.setBlock(pos, block.defaultBlockState(), 3);
    }

}
