// Stand-in for Minecraft's Mob: goals, target, navigation, move and look controls run each server tick; done plainly.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected MoveControl moveControl;
    protected LookControl lookControl;
    protected PathNavigation navigation;
    private LivingEntity target;
    private boolean persistenceRequired, noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        moveControl = new MoveControl(this);
        lookControl = new LookControl(this);
        navigation = createNavigation(level);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {}

    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }

    public PathNavigation getNavigation() { return navigation; }
    public MoveControl getMoveControl() { return moveControl; }
    public LookControl getLookControl() { return lookControl; }
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean removeWhenFarAway(double distance) { return true; }
    public int getMaxHeadXRot() { return 40; }
    public int getHeadRotSpeed() { return 10; }

    /**
     * Both selectors tick in full every tick here, unlike Minecraft, which on alternate ticks only
     * updates goals already running.
     */
    @Override
    protected void serverAiStep() {
        jumping = false;
        if (noAi) {
            xxa = zza = 0.0F;
            return;
        }
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        moveControl.tick();
        lookControl.tick();
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return isAlive() ? mobInteract(player, hand) : InteractionResult.PASS;
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /**
     * Saves only these two flags, unlike Minecraft, which also writes equipment, loot pickup and
     * other mob state.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) output.putBoolean("NoAI", true);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        noAi = input.getBooleanOr("NoAI", false);
    }
}
