/*
 * Client entry point that, on initialization, registers menu screens, the sleep-bubble particle
 * provider, an end-of-tick hook and the model layers and renderers. Each companion entity type
 * gets a DeviationRenderer built with its CompanionKind. That renderer bakes the matching layer
 * constant below, so each of those locations needs a registered layer definition.
 */
package dev.corey.deviations.client;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.entity.CompanionKind;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRenderers;

public final class DeviationsClient implements ClientModInitializer
{
	/**
	 * DeviationRenderer bakes these by kind; each one pairs a mod id path with the "main" layer
	 * name.
	 */
	public static final ModelLayerLocation MINING_RAT_LAYER=new ModelLayerLocation(Deviations.id("mining_rat"),"main");
	public static final ModelLayerLocation BEAVER_LAYER=new ModelLayerLocation(Deviations.id("logging_beaver"),"main");
	public static final ModelLayerLocation FARM_RABBIT_LAYER=new ModelLayerLocation(Deviations.id("farm_rabbit"),"main");
	public static final ModelLayerLocation RANGER_FOX_LAYER=new ModelLayerLocation(Deviations.id("ranger_fox"),"main");
	public static final ModelLayerLocation FISHING_OTTER_LAYER=new ModelLayerLocation(Deviations.id("fishing_otter"),"main");

	@Override
	public void onInitializeClient()
	{
		MenuScreens.register(Deviations.BONDSTONE_MENU,BondstoneScreen::new);
		ParticleProviderRegistry.getInstance().register(Deviations.SLEEP_BUBBLE,
			SleepBubbleParticle.Provider::new);
		// CompanionSleepEffects.tick runs once at the end of every client tick.
		ClientTickEvents.END_CLIENT_TICK.register(CompanionSleepEffects::tick);
		MenuScreens.register(Deviations.COMPANION_DETAILS,CompanionDetailsScreen::new);
		MenuScreens.register(Deviations.COMPANION_PERKS_MENU,CompanionPerksScreen::new);
		MenuScreens.register(Deviations.RANGER_SETTINGS,RangerSettingsScreen::new);
		ModelLayerRegistry.registerModelLayer(RANGER_FOX_LAYER,RangerFoxModel::createBodyLayer);
		// A lambda is used because DeviationRenderer needs the kind as well as the context.
		EntityRenderers.register(Deviations.RANGER_FOX,context->
			new DeviationRenderer(context,CompanionKind.RANGER));
		EntityRenderers.register(Deviations.RANGER_BEE_JAR,RangerBeeJarRenderer::new);
		EntityRenderers.register(Deviations.RANGER_NET,RangerNetRenderer::new);
		EntityRenderers.register(Deviations.MINING_WARNING,MiningWarningRenderer::new);
		// Ranger arrows reuse the vanilla tipped-arrow renderer.
		EntityRenderers.register(Deviations.RANGER_ARROW,
			net.minecraft.client.renderer.entity.TippableArrowRenderer::new);
		MenuScreens.register(Deviations.MINING_SETTINGS,MiningSettingsScreen::new);
		MenuScreens.register(Deviations.FARMING_SETTINGS,FarmingSettingsScreen::new);
		MenuScreens.register(Deviations.FORESTRY_SETTINGS,ForestrySettingsScreen::new);
		MenuScreens.register(Deviations.FISHING_SETTINGS,FishingSettingsScreen::new);
		ModelLayerRegistry.registerModelLayer(FISHING_OTTER_LAYER,FishingOtterModel::createBodyLayer);
		EntityRenderers.register(Deviations.FISHING_OTTER,context->
			new DeviationRenderer(context,CompanionKind.FISHER));
		ModelLayerRegistry.registerModelLayer(MINING_RAT_LAYER,MiningRatModel::createBodyLayer);
		ModelLayerRegistry.registerModelLayer(BEAVER_LAYER,LoggingBeaverModel::createBodyLayer);
		ModelLayerRegistry.registerModelLayer(FARM_RABBIT_LAYER,FarmRabbitModel::createBodyLayer);
		// These renderers bake the layers registered just above. Baking looks a layer up by
		// location, and a location with no registered definition fails when the renderer is built.
		EntityRenderers.register(Deviations.MINING_RAT,context->
			new DeviationRenderer(context,CompanionKind.MINER));
		EntityRenderers.register(Deviations.LOGGING_BEAVER,context->
			new DeviationRenderer(context,CompanionKind.BEAVER));
		EntityRenderers.register(Deviations.FARM_RABBIT,context->
			new DeviationRenderer(context,CompanionKind.FARMER));
	}
}
