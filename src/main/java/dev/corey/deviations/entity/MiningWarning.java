/*
 * A hazard note that stays fixed to the face of a solid block beside a miner's current staircase
 * landing. It records one hazard kind and position, which are synced to clients. place() checks
 * the owner and distance first. It then either updates this miner's existing note or searches
 * nearby air cells for a sturdy face the miner can see and reach. On the server, tick() re-pins
 * the note every tick and, once per second, discards it when its block, its owner's roster bond or
 * the miner's plan no longer match; otherwise it rescans the next landing. The saved fields are
 * enough for load to rebuild the position through anchor().
 */
package dev.corey.deviations.entity;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.recruitment.CompanionRoster;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Immobile anchored note for one next-cut hazard.
 */
public final class MiningWarning extends Entity {
    /**
     * Synced entries: the block face the note sits on, the hazard kind as an ordinal, and the
     * danger position. The client needs FACE to build its bounding box in tick().
     */
    private static final EntityDataAccessor<Direction> FACE =
            SynchedEntityData.defineId(MiningWarning.class, EntityDataSerializers.DIRECTION);
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(MiningWarning.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<BlockPos> DANGER =
            SynchedEntityData.defineId(MiningWarning.class, EntityDataSerializers.BLOCK_POS);

    /**
     * support is the block the note is fixed to. next is the landing of the following step, which
     * tick() rescans for hazards. origin and step are a snapshot of the plan, used to notice when
     * the plan has moved on.
     */
    private BlockPos support = BlockPos.ZERO;
    private BlockPos next = BlockPos.ZERO;
    private BlockPos origin = BlockPos.ZERO;
    /**
     * source is the miner's UUID, owner is the miner's owner id, and bond is compared with the
     * roster entry's bond string in tick().
     */
    private UUID source;
    private UUID owner;
    private UUID bond;
    private int cleared;
    private int step;

    public MiningWarning(EntityType<? extends MiningWarning> type, Level level) {
        super(type, level);
        // No physics and no gravity, because anchor() sets the position directly every server
        // tick.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(FACE, Direction.NORTH);
        b.define(KIND, 0);
        b.define(DANGER, BlockPos.ZERO);
    }

    public Direction face() { return this.entityData.get(FACE); }
    /**
     * The stored ordinal is clamped, so an out-of-range value picks the last kind (or the first,
     * if negative) instead of throwing.
     */
    public MiningHazard.Kind kind() {
        return MiningHazard.Kind.values()[Math.clamp(
                this.entityData.get(KIND), 0, MiningHazard.Kind.values().length - 1)];
    }
    public BlockPos danger() { return this.entityData.get(DANGER); }
    public BlockPos support() { return support; }
    /**
     * When source is null this is false, since equals(null) fails.
     */
    public boolean belongsTo(DeviationEntity miner) { return miner.getUUID().equals(source); }

    private void hazard(MiningHazard h) {
        this.entityData.set(KIND, h.kind().ordinal());
        this.entityData.set(DANGER, h.pos());
    }

    /**
     * Places the note at the support block's centre plus 0.508 along the face normal, which is
     * 0.008 beyond the face plane. For example, support (10,64,3) facing NORTH gives (10.5, 64.5,
     * 2.992).
     */
    private void anchor() {
        Direction d = face();
        this.setPos(support.getX() + 0.5 + d.getStepX() * 0.508,
                support.getY() + 0.5 + d.getStepY() * 0.508,
                support.getZ() + 0.5 + d.getStepZ() * 0.508);
        bounds();
    }

    /**
     * The box is a thin plate, 0.035 half-thick along the face axis. Its other half-extents are
     * 0.34 horizontally and 0.39 vertically, or 0.34 for both when the note faces up or down.
     */
    private void bounds() {
        Direction d = face();
        double dx = d.getAxis() == Direction.Axis.X ? 0.035 : 0.34;
        double dy = d.getAxis() == Direction.Axis.Y ? 0.035 : 0.39;
        double dz = d.getAxis() == Direction.Axis.Z ? 0.035 : 0.34;
        this.setBoundingBox(new AABB(getX() - dx, getY() - dy, getZ() - dz,
                getX() + dx, getY() + dy, getZ() + dz));
    }

    /**
     * Returns the placed or updated note, or null when nothing was placed.
     */
    static MiningWarning place(ServerLevel level, DeviationEntity miner, Player owner, MiningHazard h) {
        MiningStaircase plan = miner.miningPlan();
        BlockPos last = plan.landing(plan.step());
        // The owner must be present and allowed to build, the mob griefing rule must be on, and
        // the miner must be within 2.5 blocks (6.25 squared) of the current landing's bottom
        // centre.
        if (owner == null || !owner.getAbilities().mayBuild
                || !level.getGameRules().get(GameRules.MOB_GRIEFING)
                || miner.position().distanceToSqr(Vec3.atBottomCenterOf(last)) > 6.25) {
            return null;
        }
        // If this miner already has a note within 3 blocks of the landing, only its hazard is
        // updated: no new entity, sound or message.
        List<MiningWarning> existing = level.getEntitiesOfClass(MiningWarning.class,
                new AABB(last).inflate(3), n -> n.belongsTo(miner));
        if (!existing.isEmpty()) {
            MiningWarning note = existing.getFirst();
            note.hazard(h);
            return note;
        }
        // Candidates are tried at heights 1, 0, then 2 above the landing, and for each height on
        // the north, east, south, west and lower sides. The first cell that passes every check
        // wins. DOWN means the note rests on the floor facing UP.
        for (int height : new int[] { 1, 0, 2 }) {
            for (Direction side : new Direction[] { Direction.NORTH, Direction.EAST,
                    Direction.SOUTH, Direction.WEST, Direction.DOWN }) {
                BlockPos air = last.above(height), support = air.relative(side);
                Direction face = side.getOpposite();
                // The cell must be air with no fluid, the owner must be allowed to interact at the
                // support block, and that block's face toward the cell must be sturdy.
                if (level.getBlockState(air).isAir() && level.getFluidState(air).isEmpty()
                        && level.mayInteract(owner, support)
                        && level.getBlockState(support).isFaceSturdy(level, support, face)) {
                    // The target point sits 0.501 out from the support's centre, just on its face.
                    // It is used for the reach and sight checks.
                    Vec3 point = Vec3.atCenterOf(support).add(face.getStepX() * 0.501,
                            face.getStepY() * 0.501, face.getStepZ() * 0.501);
                    // The point must be within 3 blocks (9 squared) of the miner's eyes.
                    if (miner.getEyePosition().distanceToSqr(point) > 9) continue;
                    BlockHitResult hit = level.clip(new ClipContext(miner.getEyePosition(), point,
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, miner));
                    // A ray that hits the support block itself still counts as seen; any other
                    // block in the way rejects this candidate.
                    if (hit.getType() != HitResult.Type.MISS && !hit.getBlockPos().equals(support))
                        continue;
                    MiningWarning note = Deviations.MINING_WARNING.create(level,
                            EntitySpawnReason.TRIGGERED);
                    // If create fails, placement is abandoned completely rather than trying the
                    // remaining spots.
                    if (note == null) return null;
                    note.support = support.immutable();
                    note.entityData.set(FACE, face);
                    // These values match the plan at this moment; tick() discards the note when
                    // they stop matching.
                    note.next = plan.landing(plan.step() + 1);
                    note.origin = plan.origin();
                    note.step = plan.step();
                    note.cleared = plan.clearance();
                    note.source = miner.getUUID();
                    note.owner = miner.ownerId();
                    note.bond = miner.bondId();
                    note.hazard(h);
                    // The position and box must be set before addFreshEntity, so the entity spawns
                    // where it belongs.
                    note.anchor();
                    if (!level.addFreshEntity(note)) return null;
                    level.playSound(null, support, SoundEvents.BOOK_PAGE_TURN,
                            SoundSource.NEUTRAL, 0.5F, 1.1F);
                    miner.swing(InteractionHand.MAIN_HAND);
                    owner.sendSystemMessage(Component.literal(
                            "Rivet left a warning: " + h.kind().title + ". Paper at "
                                    + support.toShortString() + ". Right-click it for details."));
                    return note;
                }
            }
        }
        return null;
    }

    @Override public void tick() {
        super.tick();
        // On the client only the box is rebuilt from the synced face; the position comes from the
        // server.
        if (!(level() instanceof ServerLevel level)) { bounds(); return; }
        anchor();
        // The checks below run once every 20 ticks.
        if (tickCount % 20 != 0) return;
        // If the next landing or the support block's chunk is unloaded, the check waits instead of
        // discarding.
        if (!MiningStaircase.loaded(level, next) || !level.hasChunkAt(support)) return;
        // Discards the note when the support is no longer sturdy on this face, or the cell in
        // front holds fluid or is not air.
        if (!level.getBlockState(support).isFaceSturdy(level, support, face())
                || !level.getFluidState(support.relative(face())).isEmpty()
                || !level.getBlockState(support.relative(face())).isAir()) {
            discard();
            return;
        }
        // Discards the note when the owner is unknown, when the owner has no miner roster entry or
        // it is packed, or when the stored bond differs from the entry's bond.
        CompanionRoster.Entry entry = owner == null ? null
                : CompanionRoster.get(level.getServer()).entry(owner, CompanionKind.MINER);
        if (entry == null || entry.packed() || bond == null || !entry.bond().equals(bond.toString())) {
            discard();
            return;
        }
        // These plan checks run only while the miner entity is loaded; if it isn't, they are
        // skipped and the note stays.
        if (source != null && level.getEntity(source) instanceof DeviationEntity miner) {
            MiningStaircase plan = miner.miningPlan();
            // The plan must still be enabled, with the same origin and step, not yet at its depth,
            // and with an unchanged next landing.
            if (!miner.isAlive() || !plan.enabled() || !origin.equals(plan.origin())
                    || plan.step() != step || plan.step() >= plan.depth()
                    || !next.equals(plan.landing(step + 1))) {
                discard();
                return;
            }
        }
        // The next landing is rescanned with the stored clearance. If no hazard remains, the note
        // is removed; otherwise its kind and position are refreshed.
        MiningHazard h = MiningHazard.find(level, next, cleared);
        if (h == null) discard(); else hazard(h);
    }

    /**
     * Pickable, so players can right-click it and hit it.
     */
    @Override public boolean isPickable() { return true; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean isPushedByFluid() { return false; }

    @Override public InteractionResult interact(Player player, InteractionHand hand, Vec3 at) {
        // The message is sent only on the server, while SUCCESS is returned on both sides.
        if (!level().isClientSide()) {
            player.sendSystemMessage(Component.literal("Rivet's warning: " + kind().title
                    + " at " + danger().toShortString() + ". " + kind().help
                    + " I will check again and continue when the cut is safe."));
        }
        return InteractionResult.SUCCESS;
    }

    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Only the owner, with build ability and permission to interact at the support block, can
        // remove the note; any other damage is ignored.
        if (!(source.getEntity() instanceof Player player) || !player.getUUID().equals(owner)
                || !player.getAbilities().mayBuild || !level.mayInteract(player, support)) return false;
        discard();
        return true;
    }

    @Override protected void addAdditionalSaveData(ValueOutput out) {
        out.store("Support", BlockPos.CODEC, support);
        out.store("Next", BlockPos.CODEC, next);
        out.store("Origin", BlockPos.CODEC, origin);
        // The face is stored as its 3D data value, and the kind as its ordinal.
        out.putInt("Face", face().get3DDataValue());
        out.putInt("Kind", kind().ordinal());
        out.store("Danger", BlockPos.CODEC, danger());
        out.putInt("Step", step);
        out.putInt("Cleared", cleared);
        if (source != null) out.store("Source", UUIDUtil.CODEC, source);
        if (owner != null) out.store("Owner", UUIDUtil.CODEC, owner);
        if (bond != null) out.store("Bond", UUIDUtil.CODEC, bond);
    }

    @Override protected void readAdditionalSaveData(ValueInput in) {
        support = in.read("Support", BlockPos.CODEC).orElse(BlockPos.ZERO);
        next = in.read("Next", BlockPos.CODEC).orElse(BlockPos.ZERO);
        origin = in.read("Origin", BlockPos.CODEC).orElse(BlockPos.ZERO);
        // A missing face defaults to 3D data value 2, which is NORTH, the same default as
        // defineSynchedData.
        this.entityData.set(FACE, Direction.from3DDataValue(in.getIntOr("Face", 2)));
        this.entityData.set(KIND, in.getIntOr("Kind", 0));
        // A missing danger position falls back to next.
        this.entityData.set(DANGER, in.read("Danger", BlockPos.CODEC).orElse(next));
        step = in.getIntOr("Step", 0);
        // Masked to the low three bits, so the value stays in 0..7; for example, 9 becomes 1.
        cleared = in.getIntOr("Cleared", 0) & 7;
        source = in.read("Source", UUIDUtil.CODEC).orElse(null);
        owner = in.read("Owner", UUIDUtil.CODEC).orElse(null);
        bond = in.read("Bond", UUIDUtil.CODEC).orElse(null);
        // Rebuilds the position and box from the loaded support and face.
        anchor();
    }
}
