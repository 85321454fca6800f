/*
 * Holds the per-frame animation, work and item data for one companion. Renderers and motion
 * helpers read it through plain public fields.
 */
package dev.corey.deviations.client;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.phys.Vec3;

public final class DeviationRenderState extends LivingEntityRenderState {
    public float motionTurn;
    public float motionDrive;
    public float motionLookYaw;
    public float carryLoad;
    public int reactionType;
    public float reactionTime;
    public float rangerThreat;
    public int farmPackContents;
    public int woodBundleCount;
    public float woodCarry;
    public boolean woodPlanks;
    public int workVisualAction;
    public float workVisualPhase = -1f;
    /**
     * A final, reusable item render state that is filled in rather than replaced each frame.
     */
    public final ItemStackRenderState workItem = new ItemStackRenderState();
    public boolean hasPickaxe;
    /**
     * Any positive value makes CompanionRestMotion use rangerRest unchanged for both curves.
     */
    public float campfireAmount;
    public float campfireDistance;
    public boolean working;
    public boolean planting;
    public boolean floorMining;
    /**
     * Chooses the earlier thresholds in CompanionRestMotion's body and attention curves when no
     * campfire is near.
     */
    public boolean resting;
    public boolean headlampOn;
    public int energy;
    public float bowDraw;
    public float bowAim;
    public float rangerStrafe;
    public float bowRelease = -1f;
    /**
     * Raw rest progress that CompanionRestMotion rescales and settles.
     */
    public float rangerRest;
    public float workAmount;
    public float plantingAmount;
    public float workTime;
    public float miningTime = -1f;
    public float gathering = -1f;
    public float animationOffset;
    public float personalityTime = -1f;
    public float personalityAmount = 1f;
    public boolean fishing;
    public float fishingPhase = -1f;
    public int fishingDuration;
    public final ItemStackRenderState fishingParcel = new ItemStackRenderState();
    public int fishingCatchKind;
    public Vec3 fishingWaterOffset;
    public Vec3 wateringCropOffset;
    public boolean wateringGrounded;
    public Vec3 plantingCropOffset;
    public boolean plantingGrounded;
}
