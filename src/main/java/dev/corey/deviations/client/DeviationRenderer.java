/*
 * Renders every companion kind with one MobRenderer subclass. The constructor picks the body
 * model, shadow radius, texture and a kind-specific stack of layers from the CompanionKind. On
 * each frame, extractRenderState copies entity values into a DeviationRenderState, which the model
 * and layers then read; most values are sampled with the partial-tick delta so motion blends
 * between ticks. Item models for work items and fishing parcels are resolved only when a
 * visibility check passes, and CompanionDynamics fills its part of the state near the end.
 * modelToWorld rebuilds the body transform from a state as a standalone matrix.
 */
package dev.corey.deviations.client;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.DeviationEntity;
import dev.corey.deviations.entity.MiningMotion;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class DeviationRenderer
	extends MobRenderer<DeviationEntity, DeviationRenderState, EntityModel<DeviationRenderState>>
{
	/**
	 * One instance serves every entity this renderer draws, so anything it keeps is shared across
	 * them.
	 */
	private final CompanionDynamics dynamics=new CompanionDynamics();
	private final Identifier texture;
	/**
	 * Kept from the context so extractRenderState can fill the workItem and fishingParcel item
	 * states each frame.
	 */
	private final net.minecraft.client.renderer.item.ItemModelResolver itemModels;

	public DeviationRenderer(EntityRendererProvider.Context context,CompanionKind kind)
	{
		// The switch expression has no default and covers all five kinds, so a new CompanionKind
		// constant fails to compile until it gets a case here and in the texture switch. Beavers
		// get a 0.43 shadow radius, every other kind 0.36.
		super(context,switch(kind)
		{
			case BEAVER->new LoggingBeaverModel(context.bakeLayer(DeviationsClient.BEAVER_LAYER));
			case MINER->new MiningRatModel(context.bakeLayer(DeviationsClient.MINING_RAT_LAYER));
			case RANGER->new RangerFoxModel(context.bakeLayer(DeviationsClient.RANGER_FOX_LAYER));
			case FARMER->new FarmRabbitModel(context.bakeLayer(DeviationsClient.FARM_RABBIT_LAYER));
			case FISHER->new FishingOtterModel(context.bakeLayer(DeviationsClient.FISHING_OTTER_LAYER));
		},kind==CompanionKind.BEAVER?0.43F:0.36F);
		this.itemModels=context.getItemModelResolver();
		if(kind==CompanionKind.BEAVER)
		addLayer(new WoodBundleLayer(this));
		if(kind==CompanionKind.FARMER||kind==CompanionKind.FISHER||kind==CompanionKind.MINER)
		addLayer(new WorkItemLayer(this));
		// For MINER this builds textures/entity/mining_rat.png through Deviations.id.
		texture=Deviations.id("textures/entity/"+switch(kind)
		{
			case BEAVER->"logging_beaver";
			case MINER->"mining_rat";
			case RANGER->"ranger_fox";
			case FARMER->"farm_rabbit";
			case FISHER->"fishing_otter";
		}+".png");
		if(kind==CompanionKind.MINER)
		{
			addLayer(new RivetPickaxeLayer(this));
			addLayer(new RivetHeadlampLayer(this));
		}
		if(kind==CompanionKind.FISHER)
		{
			addLayer(new FishingLineLayer(this));
			addLayer(new FishingCatchLayer(this));
		}
		if(kind==CompanionKind.FARMER)
		{
			addLayer(new WateringStreamLayer(this));
			addLayer(new CloverHarvestPackLayer(this));
		}
		if(kind==CompanionKind.RANGER)
		{
			addLayer(new RangerNetHandLayer(this));
			addLayer(new RangerBeeJarHandLayer(this));
			addLayer(new FernBowChargeLayer(this));
		}
		// Every kind gets this layer, and it is added last, so it draws after the kind-specific
		// layers.
		addLayer(new MarshmallowLayer(this));
	}

	@Override public DeviationRenderState createRenderState(){return new DeviationRenderState();}
	@Override public Identifier getTextureLocation(DeviationRenderState state){return texture;}

	/**
	 * Replays the living-renderer pose steps on an empty PoseStack: uniform scale, body rotation,
	 * the X/Y flip, the per-renderer scale and the 1.501 drop. There is no translation to the
	 * entity's position, so the matrix gives offsets from the entity origin.
	 */
	public org.joml.Matrix4f modelToWorld(DeviationRenderState state)
	{
		var local=new com.mojang.blaze3d.vertex.PoseStack();
		local.scale(state.scale,state.scale,state.scale);
		setupRotations(state,local,state.bodyRot,state.scale);
		local.scale(-1F,-1F,1F);
		scale(state,local);
		local.translate(0F,-1.501F,0F);
		return new org.joml.Matrix4f(local.last().pose());
	}

	@Override
	public void extractRenderState(DeviationEntity entity,DeviationRenderState state,float delta)
	{
		super.extractRenderState(entity,state,delta);
		// Shrinks every companion to three quarters of the superclass scale; modelToWorld reads
		// this reduced value.
		state.scale*=0.75F;
		state.reactionType=entity.reactionType();
		state.reactionTime=entity.reactionTime(delta);
		var threat=entity.getTarget();
		// Reset every frame so non-rangers, and rangers without a live target, read 0.
		state.rangerThreat=0F;
		if(entity.isRanger()&&threat!=null&&threat.isAlive())
		{
			double distance=entity.getPosition(delta).distanceTo(threat.getPosition(delta));
			// Creepers count as near from 10 blocks, other targets from 6. For example, a zombie 5
			// blocks away gives (6-5)/2=0.5, and at 4 blocks or closer the value clamps to 1.
			float near=threat instanceof net.minecraft.world.entity.monster.Creeper?10F:6F;
			state.rangerThreat=Mth.clamp((near-(float)distance)/2F,0F,1F);
		}
		state.farmPackContents=entity.farmPackContents();
		state.woodBundleCount=entity.woodBundleCount();
		state.woodCarry=entity.woodCarry(delta);
		state.woodPlanks=entity.workVisualItem().is(net.minecraft.tags.ItemTags.PLANKS);
		state.workVisualAction=entity.workVisualAction();
		state.workVisualPhase=entity.workVisualPhase(delta);
		var wateringTarget=entity.wateringTarget();
		state.wateringGrounded=entity.onGround();
		// Offset from the entity to 0.04 below the bottom centre of the watering block. It is only
		// set for a farmer on visual action 13 with a target; otherwise it is null.
		state.wateringCropOffset=entity.isFarmer()&&state.workVisualAction==13&&wateringTarget!=null?
			Vec3.atBottomCenterOf(wateringTarget).add(0D,-0.04D,0D).subtract(entity.getPosition(delta)):null;
		// Cleared each frame so a stale item model is not drawn when the update below is skipped.
		state.workItem.clear();
		var plantingTarget=entity.plantingTarget();
		state.plantingGrounded=entity.onGround();
		state.plantingCropOffset=entity.isFarmer()&&state.workVisualAction==1&&plantingTarget!=null?
			Vec3.atBottomCenterOf(plantingTarget).add(0D,-0.04D,0D).subtract(entity.getPosition(delta)):null;
		state.working=entity.isWorking();
		state.planting=entity.isPlanting();
		// Miners take the floor pose from miningPoseFloor, other kinds from isFloorMining.
		state.floorMining=entity.isMiner()?entity.miningPoseFloor():entity.isFloorMining();
		state.resting=entity.isResting();
		state.headlampOn=entity.isHeadlampOn();
		state.energy=entity.getEnergy();
		// Draw progress in the range 0 to 1. For example, 10 ticks with delta 0.5 and a 21-tick
		// duration gives 0.5; zero ticks gives 0.
		state.bowDraw=entity.bowDrawTicks()>0?Math.min(1F,(entity.bowDrawTicks()+delta)/entity.bowDrawDuration()):0F;
		state.bowAim=entity.rangerAim(delta);
		state.rangerStrafe=entity.rangerStrafe(delta);
		state.bowRelease=entity.rangerRelease(delta);
		state.rangerRest=entity.rangerRest(delta);
		state.campfireAmount=entity.campfireBlend(delta);
		// A campfire blend raises the rest blend to at least its own value.
		state.rangerRest=Math.max(state.rangerRest,state.campfireAmount);
		// Horizontal distance with Y zeroed on both sides, using the uninterpolated position; it
		// is 2 when there is no campfire.
		state.campfireDistance=entity.campfireVisualPosition()==null?2F
			:(float)Math.sqrt(entity.position().multiply(1D,0D,1D)
				.distanceToSqr(Vec3.atBottomCenterOf(entity.campfireVisualPosition()).multiply(1D,0D,1D)));
		state.workAmount=entity.workBlend(delta);
		state.plantingAmount=entity.plantingBlend(delta);
		state.workTime=entity.workTime(delta);
		// Action 10 maps the phase through MiningMotion in ticks. Action 11 starts at 11 and adds
		// 28 per unit of phase, capped at 15, so phase 0.1 gives 13.8. A negative phase or any
		// other action uses workTime.
		state.miningTime=state.workVisualAction==10&&state.workVisualPhase>=0F?
			MiningMotion.time(state.workVisualPhase*entity.workVisualDuration(),entity.workVisualDuration())
			:state.workVisualAction==11&&state.workVisualPhase>=0F?
				11F+Math.min(4F,state.workVisualPhase*28F):state.workTime;
		// Both visibility checks read the state, so this must run after the action, phase and
		// blend fields above are set.
		if((WorkItemLayer.visibility(state)>0.01F||WoodBundleLayer.visibility(state)>0.01F)&&
			!entity.workVisualItem().isEmpty())
		itemModels.updateForLiving(state.workItem,entity.workVisualItem(),
			net.minecraft.world.item.ItemDisplayContext.FIXED,entity);
		// Progress runs from 0 to 1 over 28 ticks for a miner and 18 for the other kinds, and is
		// -1 when not gathering. For example, 9 ticks left on an 18-tick gather with delta 0 gives
		// 0.5.
		int gatheringDuration=entity.kind()==CompanionKind.MINER?28:18;
		state.gathering=entity.getGatheringTicks()>0?
			(gatheringDuration-entity.getGatheringTicks()+delta)/gatheringDuration:-1F;
		// Per-entity offset of 17.31 per id step.
		state.animationOffset=entity.getId()*17.31F;
		state.personalityTime=entity.personalityTime(delta);
		state.personalityAmount=entity.personalityAmount(delta);
		state.hasPickaxe=entity.isMiner();
		state.fishingPhase=entity.fishingPosePhase(delta);
		state.fishingDuration=entity.fishingPoseDuration();
		state.fishing=entity.isFisher()&&entity.isWorking()&&entity.fishingWater()!=null;
		// On visual action 4, salmon gives 2, cod gives 1, and any other item gives its
		// BrookRiverBundles.visualKind. Any other action uses the stored catch kind.
		state.fishingCatchKind=entity.workVisualAction()==4?entity.workVisualItem().is(net.minecraft.world.item.Items.SALMON)?2
			:entity.workVisualItem().is(net.minecraft.world.item.Items.COD)?1
			:dev.corey.deviations.entity.BrookRiverBundles.visualKind(entity.workVisualItem()):entity.getFishingCatchKind();
		state.fishingParcel.clear();
		// Only kinds 3 and up resolve a parcel model, and only while fishing or while the held
		// catch is visible.
		if(state.fishingCatchKind>=3&&(state.fishing||
			FishingCatchMotion.heldVisibility(state)>0.01F))
		itemModels.updateForLiving(state.fishingParcel,
			dev.corey.deviations.entity.BrookRiverBundles.preview(state.fishingCatchKind),
			net.minecraft.world.item.ItemDisplayContext.FIXED,entity);
		dynamics.extract(entity,state,delta);
		// Offset to 0.9 above the water block, measured from the interpolated state.x/y/z. The
		// fishing flag already required fishingWater() to be non-null; otherwise the value is
		// null.
		state.fishingWaterOffset=state.fishing?Vec3.atBottomCenterOf(entity.fishingWater()).add(0D,0.9D,0D)
			.subtract(new Vec3(state.x,state.y,state.z)):null;
	}
}
