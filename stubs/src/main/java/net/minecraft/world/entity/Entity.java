// Stand-in for Minecraft's Entity: position, rotation, motion with gravity and block collision, synced data, saving; done plainly.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final double EPSILON = 1.0E-7;
    private static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BYTE);
    private static final int FLAG_INVISIBLE = 5, FLAG_GLOWING = 6;

    private final EntityType<?> type;
    private final Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    public int tickCount;
    public double xo, yo, zo;
    public float yRotO, xRotO;
    private Vec3 position = Vec3.ZERO;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private boolean onGround;
    public boolean horizontalCollision, verticalCollision;
    public boolean noPhysics;
    private boolean noGravity, silent, shiftKeyDown;
    public double fallDistance;
    private RemovalReason removalReason;
    private boolean inWater;
    private boolean inLava;
    private int remainingFireTicks;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        builder.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(ValueInput input);
    protected abstract void addAdditionalSaveData(ValueOutput output);

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public RandomSource getRandom() { return random; }
    public SynchedEntityData getEntityData() { return entityData; }
    public Component getName() { return Component.translatable(type.getDescriptionId()); }
    public Component getDisplayName() { return getName(); }
    public DamageSources damageSources() { return DamageSources.INSTANCE; }

    public void tick() { baseTick(); }

    /**
     * No fire or lava damage and no fluid current pushing happen in this stub, while Minecraft's
     * baseTick hurts burning entities and lets flowing fluids push them.
     */
    public void baseTick() {
        xo = getX();
        yo = getY();
        zo = getZ();
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
        updateFluidState();
        if (inLava) {
            remainingFireTicks = Math.max(remainingFireTicks, 300);
            fallDistance *= 0.5;
        }
        if (inWater) {
            remainingFireTicks = 0;
            fallDistance = 0.0;
        } else if (remainingFireTicks > 0) remainingFireTicks--;
    }

    private void updateFluidState() {
        AABB box = getBoundingBox().deflate(0.001);
        boolean water = false, lava = false;
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            FluidState fluid = level.getFluidState(pos);
            if (fluid.isEmpty()) continue;
            water |= fluid.is(FluidTags.WATER);
            lava |= fluid.is(FluidTags.LAVA);
        }
        inWater = water;
        inLava = lava;
    }

    public boolean isInWater() { return inWater; }
    public boolean isInLava() { return inLava; }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }

    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public Vec3 position() { return position; }
    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ()));
    }
    public BlockPos blockPosition() { return BlockPos.containing(getX(), getY(), getZ()); }
    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public double getEyeY() { return getY() + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    /**
     * STANDING is always returned here, while Minecraft's Entity reads the pose from synced entity
     * data.
     */
    public Pose getPose() { return Pose.STANDING; }
    public Direction getDirection() { return Direction.fromYRot(yRot); }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = makeBoundingBox();
    }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void moveOrInterpolateTo(Vec3 pos, float yRot, float xRot) {
        setPos(pos);
        setYRot(yRot);
        setXRot(xRot);
    }
    protected AABB makeBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + getBbHeight(), getZ() + half);
    }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB box) { bb = box; }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float yHeadRot) {}

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }
    public boolean isSpectator() { return false; }
    public boolean isInvisible() { return getSharedFlag(FLAG_INVISIBLE); }
    public void setInvisible(boolean invisible) { setSharedFlag(FLAG_INVISIBLE, invisible); }
    protected void updateGlowing() { setSharedFlag(FLAG_GLOWING, isGlowing()); }
    protected boolean isGlowing() { return false; }
    public boolean isCurrentlyGlowing() { return getSharedFlag(FLAG_GLOWING); }
    protected boolean getSharedFlag(int flag) { return (entityData.get(DATA_SHARED_FLAGS_ID) & 1 << flag) != 0; }
    protected void setSharedFlag(int flag, boolean value) {
        byte flags = entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (value ? flags | 1 << flag : flags & ~(1 << flag)));
    }
    /**
     * There is no riding in this stub, while Minecraft answers whether the entity currently has a
     * vehicle.
     */
    public boolean isPassenger() { return false; }
    public boolean isVehicle() { return false; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean isPushedByFluid() { return true; }
    /**
     * This is always false here, while Minecraft compares the scoreboard teams of the two
     * entities.
     */
    public boolean isAlliedTo(Entity other) { return false; }

    protected double getDefaultGravity() { return 0.0; }
    public final double getGravity() { return noGravity ? 0.0 : getDefaultGravity(); }
    protected void applyGravity() {
        double gravity = getGravity();
        if (gravity != 0.0) deltaMovement = deltaMovement.add(0.0, -gravity, 0.0);
    }
    public float maxUpStep() { return 0.0F; }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    protected Vec3 maybeBackOffFromEdge(Vec3 motion, MoverType type) { return motion; }

    public void move(MoverType type, Vec3 motion) {
        if (noPhysics) {
            setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
            horizontalCollision = verticalCollision = onGround = false;
            return;
        }
        motion = maybeBackOffFromEdge(motion, type);
        Vec3 moved = collide(motion);
        setPos(getX() + moved.x, getY() + moved.y, getZ() + moved.z);
        boolean hitX = !Mth.equal(motion.x, moved.x), hitZ = !Mth.equal(motion.z, moved.z);
        horizontalCollision = hitX || hitZ;
        verticalCollision = motion.y != moved.y;
        onGround = verticalCollision && motion.y < 0.0;
        if (onGround) {
            if (fallDistance > 0.0) {
                BlockPos landedOn = BlockPos.containing(getX(), getY() - 0.2, getZ());
                BlockState state = level.getBlockState(landedOn);
                state.getBlock().fallOn(level, state, landedOn, this, fallDistance);
                causeFallDamage(fallDistance);
            }
            fallDistance = 0.0;
        } else if (moved.y < 0.0) fallDistance -= moved.y;
        if (hitX || hitZ || verticalCollision)
            deltaMovement = new Vec3(hitX ? 0.0 : deltaMovement.x, verticalCollision ? 0.0 : deltaMovement.y, hitZ ? 0.0 : deltaMovement.z);
    }

    protected void causeFallDamage(double distance) {}

    private Vec3 collide(Vec3 motion) {
        AABB box = getBoundingBox();
        List<AABB> obstacles = obstacles(box.expandTowards(motion.x, motion.y, motion.z).inflate(EPSILON));
        Vec3 moved = collideBoxes(box, motion, obstacles);
        float step = maxUpStep();
        boolean blockedSideways = moved.x != motion.x || moved.z != motion.z;
        if (step > 0.0F && blockedSideways && (onGround || motion.y < 0.0 && moved.y != motion.y)) {
            List<AABB> stepObstacles = obstacles(box.expandTowards(motion.x, step, motion.z).expandTowards(0.0, Math.min(motion.y, 0.0), 0.0).inflate(EPSILON));
            double up = collideAxis(box, stepObstacles, step, 1);
            AABB raised = box.move(0.0, up, 0.0);
            double dx = collideAxis(raised, stepObstacles, motion.x, 0);
            raised = raised.move(dx, 0.0, 0.0);
            double dz = collideAxis(raised, stepObstacles, motion.z, 2);
            raised = raised.move(0.0, 0.0, dz);
            double down = collideAxis(raised, stepObstacles, -up + Math.min(motion.y, 0.0), 1);
            if (dx * dx + dz * dz > moved.x * moved.x + moved.z * moved.z + EPSILON) return new Vec3(dx, up + down, dz);
        }
        return moved;
    }

    /**
     * Only block shapes are gathered here, while Minecraft's collision also counts the world
     * border and entities that are solid to others.
     */
    private List<AABB> obstacles(AABB area) {
        List<AABB> boxes = new ArrayList<>();
        for (VoxelShape shape : level.getBlockCollisions(this, area)) boxes.addAll(shape.toAabbs());
        return boxes;
    }

    private static Vec3 collideBoxes(AABB box, Vec3 motion, List<AABB> obstacles) {
        double dy = collideAxis(box, obstacles, motion.y, 1);
        box = box.move(0.0, dy, 0.0);
        boolean xFirst = Math.abs(motion.x) >= Math.abs(motion.z);
        double dx = 0.0, dz = 0.0;
        if (xFirst) {
            dx = collideAxis(box, obstacles, motion.x, 0);
            box = box.move(dx, 0.0, 0.0);
        }
        dz = collideAxis(box, obstacles, motion.z, 2);
        box = box.move(0.0, 0.0, dz);
        if (!xFirst) dx = collideAxis(box, obstacles, motion.x, 0);
        return new Vec3(dx, dy, dz);
    }

    private static double collideAxis(AABB box, List<AABB> obstacles, double distance, int axis) {
        if (distance == 0.0) return 0.0;
        for (AABB o : obstacles) {
            boolean overlaps = switch (axis) {
                case 0 -> o.maxY > box.minY + EPSILON && o.minY < box.maxY - EPSILON && o.maxZ > box.minZ + EPSILON && o.minZ < box.maxZ - EPSILON;
                case 1 -> o.maxX > box.minX + EPSILON && o.minX < box.maxX - EPSILON && o.maxZ > box.minZ + EPSILON && o.minZ < box.maxZ - EPSILON;
                default -> o.maxX > box.minX + EPSILON && o.minX < box.maxX - EPSILON && o.maxY > box.minY + EPSILON && o.minY < box.maxY - EPSILON;
            };
            if (!overlaps) continue;
            double boxMin = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ, boxMax = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
            double oMin = axis == 0 ? o.minX : axis == 1 ? o.minY : o.minZ, oMax = axis == 0 ? o.maxX : axis == 1 ? o.maxY : o.maxZ;
            if (distance > 0.0 && oMin >= boxMax - EPSILON) distance = Math.min(distance, oMin - boxMax);
            else if (distance < 0.0 && oMax <= boxMin + EPSILON) distance = Math.max(distance, oMax - boxMin);
        }
        return distance;
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) { return InteractionResult.PASS; }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    public void handleEntityEvent(byte event) {}

    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!silent) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    /**
     * Only 0 or 1 comes out here, from the day time and whether any block sits above the eye
     * column, while Minecraft maps the light level at the eyes to a brightness between those.
     */
    public float getLightLevelDependentMagicValue() {
        BlockPos pos = BlockPos.containing(getX(), getEyeY(), getZ());
        long time = level.getDayTime() % 24000L;
        if (time >= 13000L && time < 23000L) return 0.0F;
        for (int y = pos.getY() + 1; y < Level.MAX_Y; y++)
            if (!level.getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isAir()) return 0.0F;
        return 1.0F;
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    /**
     * Only the first reason is recorded and nothing else happens here, while Minecraft's removal
     * also dismounts passengers and vehicles and notifies the level's entity callbacks.
     */
    public void remove(RemovalReason reason) { if (removalReason == null) removalReason = reason; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public boolean shouldBeSaved() { return (removalReason == null || removalReason.shouldSave()) && type.canSerialize(); }

    public void saveWithoutId(ValueOutput output) {
        output.store("Pos", Vec3.CODEC, position);
        output.store("Motion", Vec3.CODEC, deltaMovement);
        // Yaw and pitch go to two keys here, while Minecraft saves them as one Rotation list, so
        // rotation from one format is not read by the other.
        output.putFloat("YRot", yRot);
        output.putFloat("XRot", xRot);
        output.putDouble("FallDistance", fallDistance);
        output.putBoolean("OnGround", onGround);
        output.store("UUID", UUIDUtil.CODEC, uuid);
        if (noGravity) output.putBoolean("NoGravity", true);
        if (silent) output.putBoolean("Silent", true);
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        setPos(input.read("Pos", Vec3.CODEC).orElse(Vec3.ZERO));
        deltaMovement = input.read("Motion", Vec3.CODEC).orElse(Vec3.ZERO);
        yRot = input.getFloatOr("YRot", 0.0F);
        xRot = input.getFloatOr("XRot", 0.0F);
        xo = getX();
        yo = getY();
        zo = getZ();
        yRotO = yRot;
        xRotO = xRot;
        fallDistance = input.getDoubleOr("FallDistance", 0.0);
        onGround = input.getBooleanOr("OnGround", false);
        input.read("UUID", UUIDUtil.CODEC).ifPresent(id -> uuid = id);
        noGravity = input.getBooleanOr("NoGravity", false);
        silent = input.getBooleanOr("Silent", false);
        readAdditionalSaveData(input);
    }

    @Override public String toString() { return getClass().getSimpleName() + "[" + id + " " + getX() + ", " + getY() + ", " + getZ() + "]"; }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy, save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}
