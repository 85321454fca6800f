/*
 * Registers the mod's entities, block, block entity, items, sounds, particle and menus with the
 * built-in registries, then wires server events at startup. The static fields are registered while
 * the class initializes, in declaration order, before the loader calls onInitialize. Order
 * matters: the block entity type and block item read CONTAINMENT_UNIT, so the block must be
 * declared above them. The entity, item and sound helpers each build a key in the mod namespace
 * and register in one call. onInitialize then hooks entity load and unload to the companion
 * roster, gives each companion type its default attributes and fills the tools creative tab.
 */
package dev.corey.deviations;

import dev.corey.deviations.block.ContainmentBlock;
import dev.corey.deviations.block.ContainmentBlockEntity;
import dev.corey.deviations.block.RestMats;
import dev.corey.deviations.entity.CompanionDoorClosures;
import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.DeviationEntity;
import dev.corey.deviations.entity.MiningWarning;
import dev.corey.deviations.entity.RangerArrow;
import dev.corey.deviations.entity.RangerBeeJar;
import dev.corey.deviations.entity.RangerNet;
import dev.corey.deviations.item.CompanionCoreItem;
import dev.corey.deviations.item.RiverBundleItem;
import dev.corey.deviations.item.WhistleItem;
import dev.corey.deviations.menu.BondstoneMenu;
import dev.corey.deviations.menu.CompanionDetailsMenu;
import dev.corey.deviations.menu.CompanionPerksMenu;
import dev.corey.deviations.menu.FarmingSettingsMenu;
import dev.corey.deviations.menu.FishingSettingsMenu;
import dev.corey.deviations.menu.ForestrySettingsMenu;
import dev.corey.deviations.menu.MiningSettingsMenu;
import dev.corey.deviations.menu.RangerSettingsMenu;
import dev.corey.deviations.progression.HearthFolkProgression;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;

/** Registry entrypoint for The Deviations. */
public final class Deviations implements ModInitializer {
    /**
     * Namespace for every id built by id(); changing it changes every registry id, translation key
     * and asset path this class produces.
     */
    public static final String ID = "deviations";

    /**
     * For example, id("digby") gives deviations:digby.
     */
    public static Identifier id(String path) { return Identifier.fromNamespaceAndPath(ID, path); }

    /**
     * The five companion types share the DeviationEntity class; the CompanionKind given here is
     * captured by the factory and also picks the hitbox height in entity().
     */
    public static final EntityType<DeviationEntity> MINING_RAT = entity("digby", CompanionKind.MINER);
    public static final EntityType<DeviationEntity> LOGGING_BEAVER = entity("logging_beaver", CompanionKind.BEAVER);
    public static final EntityType<DeviationEntity> FARM_RABBIT = entity("farm_rabbit", CompanionKind.FARMER);
    public static final EntityType<DeviationEntity> RANGER_FOX = entity("ranger_fox", CompanionKind.RANGER);
    public static final EntityType<DeviationEntity> FISHING_OTTER = entity("fishing_otter", CompanionKind.FISHER);
    /**
     * Position updates go to clients only every 20 ticks, once a second. The three entity types
     * below sync every tick.
     */
    public static final EntityType<MiningWarning> MINING_WARNING = Registry.register(
            BuiltInRegistries.ENTITY_TYPE, id("mining_warning"),
            EntityType.Builder.<MiningWarning>of(MiningWarning::new, MobCategory.MISC).sized(0.65f, 0.75f)
                    .clientTrackingRange(6).updateInterval(20)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id("mining_warning"))));
    /**
     * updateInterval(1) sends movement every tick, so a fast-moving net stays smooth on clients
     * within 6 chunks.
     */
    public static final EntityType<RangerNet> RANGER_NET = Registry.register(
            BuiltInRegistries.ENTITY_TYPE, id("ranger_net"),
            EntityType.Builder.<RangerNet>of(RangerNet::new, MobCategory.MISC)
                    .sized(0.35f, 0.35f).clientTrackingRange(6).updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id("ranger_net"))));
    /**
     * noSave keeps a bee jar out of chunk data, so one still in the world when its chunk unloads
     * or the server stops is not restored.
     */
    public static final EntityType<RangerBeeJar> RANGER_BEE_JAR = Registry.register(
            BuiltInRegistries.ENTITY_TYPE, id("ranger_bee_jar"),
            EntityType.Builder.<RangerBeeJar>of(RangerBeeJar::new, MobCategory.MISC)
                    .sized(0.3f, 0.35f).noSave().clientTrackingRange(6).updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id("ranger_bee_jar"))));
    /**
     * Tracked within only 4 chunks, the shortest range of these entity types.
     */
    public static final EntityType<RangerArrow> RANGER_ARROW = Registry.register(
            BuiltInRegistries.ENTITY_TYPE, id("ranger_arrow"),
            EntityType.Builder.<RangerArrow>of(RangerArrow::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f).clientTrackingRange(4).updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id("ranger_arrow"))));

    /**
     * The key passed to setId must match the registry key; the same id is built twice here. Light
     * level 7 applies in every state, noOcclusion lets light and neighbouring faces show through,
     * and PushReaction.BLOCK stops pistons from moving it.
     */
    public static final ContainmentBlock CONTAINMENT_UNIT = Registry.register(
            BuiltInRegistries.BLOCK, ResourceKey.create(Registries.BLOCK, id("containment_unit")),
            new ContainmentBlock(BlockBehaviour.Properties.of()
                    .setId(ResourceKey.create(Registries.BLOCK, id("containment_unit")))
                    .strength(3.5f).sound(SoundType.STONE).noOcclusion()
                    .lightLevel(state -> 7).pushReaction(PushReaction.BLOCK)));
    /**
     * The valid-block set holds only the containment block. Declared after CONTAINMENT_UNIT
     * because a static field read before its initializer runs would still be null.
     */
    public static final BlockEntityType<ContainmentBlockEntity> CONTAINMENT_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, id("containment_unit"),
            new BlockEntityType<>(ContainmentBlockEntity::new, java.util.Set.of(CONTAINMENT_UNIT)));

    /**
     * useBlockDescriptionPrefix makes the item take the block's translation key, so the item and
     * the placed block show one name.
     */
    public static final Item CONTAINMENT_ITEM = item("containment_unit",
            p -> new net.minecraft.world.item.BlockItem(CONTAINMENT_UNIT, p.useBlockDescriptionPrefix()));
    /**
     * Each core stacks to 1 and carries the kind of companion it belongs to, matching the entity
     * types above.
     */
    public static final Item MINING_RAT_CORE = item("digby_core",
            p -> new CompanionCoreItem(p.stacksTo(1), CompanionKind.MINER));
    public static final Item LOGGING_BEAVER_CORE = item("logging_beaver_core",
            p -> new CompanionCoreItem(p.stacksTo(1), CompanionKind.BEAVER));
    public static final Item FARM_RABBIT_CORE = item("farm_rabbit_core",
            p -> new CompanionCoreItem(p.stacksTo(1), CompanionKind.FARMER));
    public static final Item RANGER_FOX_CORE = item("ranger_fox_core",
            p -> new CompanionCoreItem(p.stacksTo(1), CompanionKind.RANGER));
    public static final Item FISHING_OTTER_CORE = item("fishing_otter_core",
            p -> new CompanionCoreItem(p.stacksTo(1), CompanionKind.FISHER));
    public static final Item DEVIATION_WHISTLE = item("deviation_whistle",
            p -> new WhistleItem(p.stacksTo(1)));
    /**
     * A plain written book whose pages are set once, as a default component, when
     * HearthFieldGuide.content() runs during class initialization.
     */
    public static final Item FIELD_GUIDE = item("field_guide",
            p -> new net.minecraft.world.item.WrittenBookItem(p.stacksTo(1)
                    .component(net.minecraft.core.component.DataComponents.WRITTEN_BOOK_CONTENT,
                            dev.corey.deviations.guide.HearthFieldGuide.content())));
    /**
     * The three bundle tiers share RiverBundleItem and differ only in rarity, which sets the name
     * colour. Unlike the cores, they are not added to the creative tab in onInitialize.
     */
    public static final Item RIVER_BUNDLE_COMMON = item("river_bundle_common",
            p -> new RiverBundleItem(p.stacksTo(1).rarity(net.minecraft.world.item.Rarity.COMMON)));
    public static final Item RIVER_BUNDLE_UNCOMMON = item("river_bundle_uncommon",
            p -> new RiverBundleItem(p.stacksTo(1).rarity(net.minecraft.world.item.Rarity.UNCOMMON)));
    public static final Item RIVER_BUNDLE_RARE = item("river_bundle_rare",
            p -> new RiverBundleItem(p.stacksTo(1).rarity(net.minecraft.world.item.Rarity.RARE)));

    /**
     * Variable-range events scale how far they are heard with the volume they are played at,
     * rather than using a fixed distance.
     */
    public static final SoundEvent RAT_WORK = sound("digby_work");
    public static final SoundEvent BEAVER_WORK = sound("beaver_work");
    public static final SoundEvent COMPANION_SLEEP = sound("companion_sleep");

    /** Per-companion chatter and work sounds. */
    public static final SoundEvent RIVET_CHATTER = sound("rivet_chatter");
    public static final SoundEvent RIVET_LAMP = sound("rivet_lamp");
    public static final SoundEvent CHIPPER_CHATTER = sound("chipper_chatter");
    public static final SoundEvent CHIPPER_BRUSH = sound("chipper_brush");
    public static final SoundEvent CLOVER_CHATTER = sound("clover_chatter");
    public static final SoundEvent CLOVER_SEEDLING = sound("clover_seedling");
    public static final SoundEvent FERN_SNIFF = sound("fern_sniff");
    public static final SoundEvent FERN_CHATTER = sound("fern_chatter");
    public static final SoundEvent BROOK_CHATTER = sound("brook_chatter");
    public static final SoundEvent BROOK_REEL = sound("brook_reel");

    /**
     * A simple particle type carries no parameters, so it can be spawned by type alone.
     */
    public static final net.minecraft.core.particles.SimpleParticleType SLEEP_BUBBLE = Registry.register(
            BuiltInRegistries.PARTICLE_TYPE, id("sleep_bubble"),
            net.fabricmc.fabric.api.particle.v1.FabricParticleTypes.simple());

    /**
     * Each menu type is built from a constructor taking the sync id and player inventory;
     * VANILLA_SET keeps them enabled in every world.
     */
    public static final MenuType<MiningSettingsMenu> MINING_SETTINGS = Registry.register(
            BuiltInRegistries.MENU, id("mining_settings"),
            new MenuType<>(MiningSettingsMenu::new, FeatureFlags.VANILLA_SET));
    public static final MenuType<FarmingSettingsMenu> FARMING_SETTINGS = Registry.register(
            BuiltInRegistries.MENU, id("farming_settings"),
            new MenuType<>(FarmingSettingsMenu::new, FeatureFlags.VANILLA_SET));
    public static final MenuType<ForestrySettingsMenu> FORESTRY_SETTINGS = Registry.register(
            BuiltInRegistries.MENU, id("forestry_settings"),
            new MenuType<>(ForestrySettingsMenu::new, FeatureFlags.VANILLA_SET));
    public static final MenuType<FishingSettingsMenu> FISHING_SETTINGS = Registry.register(
            BuiltInRegistries.MENU, id("fishing_settings"),
            new MenuType<>(FishingSettingsMenu::new, FeatureFlags.VANILLA_SET));
    public static final MenuType<RangerSettingsMenu> RANGER_SETTINGS = Registry.register(
            BuiltInRegistries.MENU, id("ranger_settings"),
            new MenuType<>(RangerSettingsMenu::new, FeatureFlags.VANILLA_SET));
    public static final MenuType<CompanionDetailsMenu> COMPANION_DETAILS = Registry.register(
            BuiltInRegistries.MENU, id("companion_details"),
            new MenuType<>(CompanionDetailsMenu::new, FeatureFlags.VANILLA_SET));
    public static final MenuType<CompanionPerksMenu> COMPANION_PERKS_MENU = Registry.register(
            BuiltInRegistries.MENU, id("companion_perks"),
            new MenuType<>(CompanionPerksMenu::new, FeatureFlags.VANILLA_SET));
    public static final MenuType<BondstoneMenu> BONDSTONE_MENU = Registry.register(
            BuiltInRegistries.MENU, id("bondstone"),
            new MenuType<>(BondstoneMenu::new, FeatureFlags.VANILLA_SET));

    /**
     * Uses one id both as the registry name and as the event's sound location.
     */
    private static SoundEvent sound(String name) {
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id(name),
                SoundEvent.createVariableRangeEvent(id(name)));
    }

    /**
     * Every companion is 0.6 wide and its height comes from its kind: a beaver is 1.1 × 1.125 =
     * 1.2375 tall, a farmer 1.25. Companions use the CREATURE category and are tracked within 8
     * chunks.
     */
    private static EntityType<DeviationEntity> entity(String name, CompanionKind kind) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, id(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key,
                EntityType.Builder.<DeviationEntity>of((type, level) -> new DeviationEntity(type, level, kind), MobCategory.CREATURE)
                        .sized(0.6f, switch (kind) {
                            case FARMER -> 1.25f;
                            case FISHER -> 1.25f;
                            case RANGER -> 1.3f;
                            case BEAVER -> 1.2375f; // 1.1 (rat) * 1.125
                            // MINER is not listed, so it takes this 1.1 height, as does any kind
                            // not named above.
                            default -> 1.1f;
                        }).clientTrackingRange(8).build(key));
    }

    /**
     * The key is set on the properties before the factory runs, because items are built from
     * properties that already carry their id; the factory can still add stack size, rarity or
     * components.
     */
    private static Item item(String name, java.util.function.Function<Item.Properties, Item> factory) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(new Item.Properties().setId(key)));
    }

    @Override
    public void onInitialize() {
        RestMats.register();
        // Runs at the end of each server level's tick, so once per loaded dimension per server
        // tick.
        ServerTickEvents.END_LEVEL_TICK.register(CompanionDoorClosures::tick);
        // Every entity entering a world gets the hostile hooks attached; owned
        // companions are also recorded in the roster.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents.ENTITY_LOAD
                .register((entity, level) -> {
                    dev.corey.deviations.entity.CompanionHostiles.attach(entity);
                    // Only companions with an owner reach the roster. ENTITY_LOAD fires again each
                    // time a chunk reloads the entity, so one companion can be observed many
                    // times.
                    if (entity instanceof DeviationEntity companion
                            && companion.ownerId() != null) {
                        dev.corey.deviations.recruitment.CompanionRoster
                                .get(level.getServer()).observe(companion);
                    }
                });
        // A companion removed for good (not merely unloaded with its chunk) frees its
        // roster slot.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents.ENTITY_UNLOAD
                .register((entity, level) -> {
                    // shouldDestroy is true only for killed or discarded entities. Chunk unloads,
                    // player logouts and dimension changes keep the slot, so a companion walking
                    // through a portal is not released.
                    if (entity instanceof DeviationEntity companion
                            && entity.getRemovalReason() != null
                            && entity.getRemovalReason().shouldDestroy()) {
                        dev.corey.deviations.recruitment.CompanionRoster.get(level.getServer())
                                .releaseDestroyed(companion);
                    }
                });
        HearthFolkProgression.register();

        // Fabric attributes are strict: an entity with no registered defaults can't spawn.
        FabricDefaultAttributeRegistry.register(MINING_RAT,
                DeviationEntity.attributes().add(Attributes.FOLLOW_RANGE, 96.0));
        // The rat, beaver, rabbit and otter all get the shared base attributes with follow range
        // set to 96. The ranger below gets no such override and keeps the base follow range.
        FabricDefaultAttributeRegistry.register(LOGGING_BEAVER,
                DeviationEntity.attributes().add(Attributes.FOLLOW_RANGE, 96.0));
        FabricDefaultAttributeRegistry.register(FARM_RABBIT,
                DeviationEntity.attributes().add(Attributes.FOLLOW_RANGE, 96.0));
        // The ranger is a fighter, so it gets more health, armor and a little speed.
        FabricDefaultAttributeRegistry.register(RANGER_FOX,
                DeviationEntity.attributes()
                        .add(Attributes.MAX_HEALTH, 28.0)
                        .add(Attributes.ARMOR, 4.0)
                        .add(Attributes.MOVEMENT_SPEED, 0.29));
        // The otter uses the same defaults as the other non-ranger companions.
        FabricDefaultAttributeRegistry.register(FISHING_OTTER,
                DeviationEntity.attributes().add(Attributes.FOLLOW_RANGE, 96.0));
        // Entries show in the order they are accepted, so the whistle sits between the beaver and
        // rabbit cores. The listener runs each time the tab's contents are rebuilt.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(entries -> {
            entries.accept(CONTAINMENT_ITEM);
            entries.accept(MINING_RAT_CORE);
            entries.accept(LOGGING_BEAVER_CORE);
            entries.accept(DEVIATION_WHISTLE);
            entries.accept(FARM_RABBIT_CORE);
            entries.accept(RANGER_FOX_CORE);
            entries.accept(FISHING_OTTER_CORE);
            entries.accept(FIELD_GUIDE);
        });
    }
}
