/*
 * Checks what the client entrypoints register once the game is running: every mod menu type opens
 * its own screen class and becomes the client player's open menu, the model layer set is exactly
 * the five companion layers, each entity type gets its expected renderer, and the sleep bubble has
 * its particle provider. It then recruits an owned miner, spawns an unowned rat, ticks 80 times
 * and checks the rats' dynamic light levels and that sleep bubbles appear on the client.
 */
package dev.corey.deviations.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.Fixtures;
import dev.corey.deviations.InGame;
import dev.corey.deviations.client.lighting.RivetDynamicLights;
import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.DeviationEntity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import org.junit.jupiter.api.Test;

class ClientStartTest {
    @Test
    void clientEntrypointsRegisterEverything() throws Throwable {
        InGame.run(ClientStartTest.class, "registrations");
    }

    static void registrations() {
        var level = Fixtures.world(8);
        var player = Fixtures.player(level, 0.5, 64, 0.5);
        Minecraft client = Minecraft.getInstance();
        // Map.of holds eight pairs here, and a duplicated menu type would make it throw before any
        // check runs.
        Map<MenuType<?>, Class<?>> screens = Map.of(Deviations.BONDSTONE_MENU, BondstoneScreen.class,
                Deviations.COMPANION_DETAILS, CompanionDetailsScreen.class, Deviations.COMPANION_PERKS_MENU, CompanionPerksScreen.class,
                Deviations.MINING_SETTINGS, MiningSettingsScreen.class, Deviations.FARMING_SETTINGS, FarmingSettingsScreen.class,
                Deviations.FORESTRY_SETTINGS, ForestrySettingsScreen.class, Deviations.FISHING_SETTINGS, FishingSettingsScreen.class,
                Deviations.RANGER_SETTINGS, RangerSettingsScreen.class);
        screens.forEach((type, screen) -> {
            var menu = MenuScreens.create(type, client, 7, Component.literal("menu"));
            // create must do two things: set the client's current screen to the expected class and
            // make the new menu the client player's open container.
            assertInstanceOf(screen, client.gui.screen);
            assertSame(menu, client.player.containerMenu);
        });

        var layers = ModelLayerRegistry.createLayerDefinitions();
        // Set equality is exact, so an extra registered layer fails just as a missing one does.
        assertEquals(Set.of(DeviationsClient.MINING_RAT_LAYER, DeviationsClient.BEAVER_LAYER, DeviationsClient.FARM_RABBIT_LAYER,
                DeviationsClient.RANGER_FOX_LAYER, DeviationsClient.FISHING_OTTER_LAYER), layers.keySet());
        // Renderers are built from the layer definitions just created, so each companion renderer
        // can find its layer.
        var renderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(layers, new ItemModelResolver(), client.font));
        for (EntityType<?> type : List.of(Deviations.MINING_RAT, Deviations.LOGGING_BEAVER, Deviations.FARM_RABBIT,
                Deviations.RANGER_FOX, Deviations.FISHING_OTTER)) {
            assertInstanceOf(DeviationRenderer.class, renderers.get(type));
        }
        assertInstanceOf(RangerBeeJarRenderer.class, renderers.get(Deviations.RANGER_BEE_JAR));
        assertInstanceOf(RangerNetRenderer.class, renderers.get(Deviations.RANGER_NET));
        assertInstanceOf(MiningWarningRenderer.class, renderers.get(Deviations.MINING_WARNING));
        // The arrow is checked only for having some renderer, whatever its class.
        assertTrue(renderers.containsKey(Deviations.RANGER_ARROW));
        assertInstanceOf(SleepBubbleParticle.Provider.class, ParticleProviderRegistry.getInstance().get(Deviations.SLEEP_BUBBLE));

        // An owned, working rat wears its lamp; an unowned one sleeps beside the player, bubbling on the client.
        DeviationEntity worker = Fixtures.companion(player, Fixtures.bondstone(player, new BlockPos(4, 64, 4)), CompanionKind.MINER);
        // Created directly instead of through recruitment, this rat gets no owner from the shown
        // code and stands west of the player at x -3.5.
        DeviationEntity sleeper = Deviations.MINING_RAT.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        sleeper.setPos(-3.5, 64, 0.5);
        level.addFreshEntity(sleeper);
        // Eighty server ticks give both rats time to settle into working and sleeping before light
        // and particles are read.
        Fixtures.tick(level, 80);
        // The working, owned rat gives light level 14, while the sleeping, unowned one gives none.
        assertEquals(14, RivetDynamicLights.luminance(worker));
        assertEquals(0, RivetDynamicLights.luminance(sleeper));
        // At least one sleep bubble must be live in the client level's particle list.
        assertTrue(client.level.particles.stream().anyMatch(SleepBubbleParticle.class::isInstance));
    }
}
