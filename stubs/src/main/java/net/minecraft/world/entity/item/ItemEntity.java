// Stand-in for Minecraft's ItemEntity: an item stack lying in the world, falling and sliding, with a pickup delay.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private static final EntityDataAccessor<ItemStack> DATA_ITEM = SynchedEntityData.defineId(ItemEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final int LIFETIME = 6000;
    private int age, pickupDelay;
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(random.nextDouble() * 0.2 - 0.1, 0.2, random.nextDouble() * 0.2 - 0.1);
        setItem(stack);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(DATA_ITEM, ItemStack.EMPTY); }

    public ItemStack getItem() { return entityData.get(DATA_ITEM); }
    public void setItem(ItemStack stack) { entityData.set(DATA_ITEM, stack); }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setTarget(UUID target) { this.target = target; }
    @Override protected double getDefaultGravity() { return 0.04; }

    @Override
    public void tick() {
        if (getItem().isEmpty()) {
            discard();
            return;
        }
        super.tick();
        // Unlike Minecraft, this stub does not treat a pickup delay of 32767 or an age of -32768
        // as lasting forever; both keep counting.
        if (pickupDelay > 0) pickupDelay--;
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        // Minecraft multiplies the friction of the block below by 0.98 and bounces a landing item;
        // this stub uses a fixed 0.6 and no bounce.
        double friction = onGround() ? 0.6 * 0.98 : 0.98;
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x * friction, motion.y * 0.98, motion.z * friction);
        if (!level().isClientSide() && ++age >= LIFETIME) discard();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putShort("Age", (short) age);
        output.putShort("PickupDelay", (short) pickupDelay);
        if (target != null) output.store("Owner", UUIDUtil.CODEC, target);
        if (!getItem().isEmpty()) output.store("Item", ItemStack.CODEC, getItem());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        age = input.getShortOr("Age", (short) 0);
        pickupDelay = input.getShortOr("PickupDelay", (short) 0);
        target = input.read("Owner", UUIDUtil.CODEC).orElse(null);
        setItem(input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY));
    }
}
