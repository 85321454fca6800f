/*
 * Starts the game once and checks that every registry entry exists under the mod's namespace:
 * companion and projectile entity types, the containment block with its block entity, the items,
 * five coloured resting mats with their block items, sound events, the sleep particle and the
 * menus. It then checks the attribute values of freshly created companion entities and the exact
 * items and order the mod adds to the Tools and Utilities creative tab.
 */
package dev.corey.deviations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import dev.corey.deviations.block.ContainmentBlock;
import dev.corey.deviations.block.RestMatBlock;
import dev.corey.deviations.entity.DeviationEntity;

import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.fabricmc.loader.impl.StandInGame;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class RegistrationTest {
    @Test
    void startRegistersEverything() throws Throwable {
        // The body runs in the game's class loader, where the mod has been started as in play.
        InGame.run(RegistrationTest.class, "registrations");
    }

    static void registrations() {
        // The overworld is needed only to create entities for the attribute checks further down.
        var level = StandInGame.start().overworld();
        for (String id : List.of("digby", "logging_beaver", "farm_rabbit", "ranger_fox", "fishing_otter",
                "mining_warning", "ranger_net", "ranger_bee_jar", "ranger_arrow")) {
            // Passing id as the message makes a failure name the entry that is missing.
            assertNotNull(BuiltInRegistries.ENTITY_TYPE.getValue(Deviations.id(id)), id);
        }
        assertInstanceOf(ContainmentBlock.class, BuiltInRegistries.BLOCK.getValue(Deviations.id("containment_unit")));
        // Blocks, block entity types and items are separate registries, so containment_unit can be
        // the id in all three at once.
        assertEquals(Deviations.CONTAINMENT_ENTITY, BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(Deviations.id("containment_unit")));
        for (String id : List.of("containment_unit", "digby_core", "logging_beaver_core", "farm_rabbit_core",
                "ranger_fox_core", "fishing_otter_core", "deviation_whistle", "field_guide",
                "river_bundle_common", "river_bundle_uncommon", "river_bundle_rare")) {
            assertNotNull(BuiltInRegistries.ITEM.getValue(Deviations.id(id)), id);
        }
        // Each colour forms an id such as ochre_resting_mat, used below for both the block and its
        // item.
        for (String color : List.of("ochre", "rust", "sage", "forest", "blue")) {
            var mat = BuiltInRegistries.BLOCK.getValue(Deviations.id(color + "_resting_mat"));
            assertInstanceOf(RestMatBlock.class, mat);
            // The cast fails the test if the item under that id is not a BlockItem, and the
            // equality then requires the item to place that very mat block.
            assertEquals(mat, ((BlockItem) BuiltInRegistries.ITEM.getValue(Deviations.id(color + "_resting_mat"))).getBlock());
        }
        for (String id : List.of("digby_work", "beaver_work", "companion_sleep", "rivet_chatter", "rivet_lamp",
                "chipper_chatter", "chipper_brush", "clover_chatter", "clover_seedling", "fern_sniff",
                "fern_chatter", "brook_chatter", "brook_reel")) {
            assertNotNull(BuiltInRegistries.SOUND_EVENT.getValue(Deviations.id(id)), id);
        }
        assertEquals(Deviations.SLEEP_BUBBLE, BuiltInRegistries.PARTICLE_TYPE.getValue(Deviations.id("sleep_bubble")));
        for (String id : List.of("mining_settings", "farming_settings", "forestry_settings", "fishing_settings",
                "ranger_settings", "companion_details", "companion_perks", "bondstone")) {
            assertNotNull(BuiltInRegistries.MENU.getValue(Deviations.id(id)), id);
        }
        // The four worker kinds share a follow range of 96, while the ranger fox is checked on its
        // own below with its own health, armor and speed.
        for (EntityType<DeviationEntity> type : List.of(Deviations.MINING_RAT, Deviations.LOGGING_BEAVER,
                Deviations.FARM_RABBIT, Deviations.FISHING_OTTER)) {
            // With no tolerance, this assertion requires exactly 96.0.
            assertEquals(96.0, type.create(level, EntitySpawnReason.SPAWN_ITEM_USE).getAttributeValue(Attributes.FOLLOW_RANGE));
        }
        DeviationEntity ranger = Deviations.RANGER_FOX.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        assertEquals(28.0, ranger.getAttributeValue(Attributes.MAX_HEALTH));
        assertEquals(4.0, ranger.getAttributeValue(Attributes.ARMOR));
        // The 1e-9 tolerance absorbs floating-point rounding of 0.29 when the attribute value is
        // computed.
        assertEquals(0.29, ranger.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);

        var tools = new FabricCreativeModeTabOutput();
        // Invoking the event's combined listeners on an empty output captures exactly what the mod
        // adds to this tab.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).invoker().modifyOutput(tools);
        // Comparing whole lists means a missing, extra or reordered item fails; for example, the
        // whistle must come between the logging beaver core and the farm rabbit core.
        assertEquals(List.of(Deviations.CONTAINMENT_ITEM, Deviations.MINING_RAT_CORE, Deviations.LOGGING_BEAVER_CORE,
                        Deviations.DEVIATION_WHISTLE, Deviations.FARM_RABBIT_CORE, Deviations.RANGER_FOX_CORE,
                        Deviations.FISHING_OTTER_CORE, Deviations.FIELD_GUIDE),
                tools.stacks.stream().map(ItemStack::getItem).toList());
    }
}
