/*
 * Keeps a saved, per-level queue of door and fence-gate positions that should be shut again after
 * a delay, keyed by the position CompanionEntrances.base returns. track and observeOpen add
 * entries with a ready time, and touch pushes a nearly due entry back. The static tick processes
 * up to eight entries on every fifth game tick. It closes an entry's block once it is due, still
 * open, still matches the recorded state and has no living entity in its clearance box. Entries
 * not yet closable go back to the end of the insertion-ordered map, so the queue rotates.
 */
package dev.corey.deviations.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.corey.deviations.Deviations;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;

public final class CompanionDoorClosures extends SavedData {
    /**
     * One queued closure: the key position, the reference state (a closed copy from observeOpen,
     * or the given state from track), and the game time from which closing is allowed.
     */
    private record Entry(BlockPos pos, BlockState closed, long readyAt) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(Entry::pos),
                BlockState.CODEC.fieldOf("closed").forGetter(Entry::closed),
                Codec.LONG.fieldOf("ready").forGetter(Entry::readyAt)
        ).apply(instance, Entry::new));
    }

    /**
     * Saves only the map's values, in insertion order; loading goes through the list constructor,
     * which applies the 128-entry cap.
     */
    public static final Codec<CompanionDoorClosures> CODEC = Entry.CODEC.listOf()
            .xmap(CompanionDoorClosures::new, closures -> List.copyOf(closures.pending.values()));
    /**
     * get's computeIfAbsent either decodes saved data through CODEC or builds an empty instance
     * with the no-argument constructor.
     */
    public static final SavedDataType<CompanionDoorClosures> TYPE = new SavedDataType<>(
            Deviations.id("entrance_closures"), CompanionDoorClosures::new, CODEC, null
    );

    /**
     * Insertion order matters: tick takes its batch from the front and re-adds kept entries at the
     * back, so every entry gets its turn. Every insertion path keeps the size at 128 or below.
     */
    private final LinkedHashMap<BlockPos, Entry> pending = new LinkedHashMap<>();

    public CompanionDoorClosures() {
    }

    /**
     * Positions beyond the first 128 distinct ones are dropped; a repeated position overwrites the
     * stored one only while the map is under the cap.
     */
    private CompanionDoorClosures(List<Entry> saved) {
        for (Entry entry : saved) {
            if (pending.size() < 128) pending.put(entry.pos(), entry);
        }
    }

    public static CompanionDoorClosures get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Queues a closure due 20 ticks from now and stores state unchanged as the reference; for
     * example, now = 1000 gives readyAt 1020. A tracked position is always overwritten and keeps
     * its place in iteration order. A new position is refused with false once 128 are pending.
     */
    boolean track(BlockPos pos, BlockState state, long now) {
        BlockPos bottom = CompanionEntrances.base(state, pos);
        if (!pending.containsKey(bottom) && pending.size() >= 128) return false;
        pending.put(bottom, new Entry(bottom, state, now + 20L));
        setDirty();
        return true;
    }

    /**
     * Uses a 40-tick delay instead of track's 20. Returns true without changes if the position is
     * already queued, and false if the state is not open or the queue is full.
     */
    boolean observeOpen(BlockPos pos, BlockState state, long now) {
        if (!CompanionEntrances.open(state)) return false;
        BlockPos bottom = CompanionEntrances.base(state, pos);
        if (pending.containsKey(bottom)) return true;
        if (pending.size() >= 128) return false;
        // Any block that is not a DoorBlock takes the FenceGateBlock.OPEN branch.
        BlockState closed = state.getBlock() instanceof DoorBlock
                ? state.setValue(DoorBlock.OPEN, false)
                : state.setValue(FenceGateBlock.OPEN, false);
        pending.put(bottom, new Entry(bottom, closed, now + 40L));
        setDirty();
        return true;
    }

    /**
     * Only an entry due before now + 15 is reset to now + 20: with now = 100, readyAt 112 becomes
     * 120 while 117 stays. Unknown positions are ignored, so pos must be the stored key.
     */
    void touch(BlockPos pos, long now) {
        Entry old = pending.get(pos);
        if (old == null || old.readyAt() >= now + 15L) return;
        pending.put(pos, new Entry(pos, old.closed(), now + 20L));
        setDirty();
    }

    public static void tick(ServerLevel level) {
        CompanionDoorClosures data = get(level);
        // Skips an empty queue and otherwise runs only when the game time is divisible by 5.
        if (data.pending.isEmpty() || level.getGameTime() % 5L != 0L) return;
        // Handles a small batch per pass; retained entries are re-queued at the end.
        List<BlockPos> batch = new ArrayList<>(data.pending.keySet()).subList(0, Math.min(8, data.pending.size()));
        for (BlockPos pos : batch) {
            // Removing first means a re-put appends the entry behind untouched ones; the batch is
            // a separate key copy, so removal during iteration is allowed.
            Entry entry = data.pending.remove(pos);
            boolean retain = true;
            // If either the block or the one above it is unloaded, the entry is kept unchanged for
            // a later pass.
            if (level.hasChunkAt(pos) && level.hasChunkAt(pos.above())) {
                BlockState state = level.getBlockState(pos);
                BlockState closed = entry.closed();
                boolean door = state.getBlock() instanceof DoorBlock;
                boolean gate = state.getBlock() instanceof FenceGateBlock;
                // Unchanged means the same block with the same facing. A door must also keep its
                // hinge, be unpowered and have the same block above it; a gate only needs to be
                // unpowered.
                boolean unchanged = state.is(closed.getBlock()) && (door || gate) &&
                        state.getValue(HorizontalDirectionalBlock.FACING) == closed.getValue(HorizontalDirectionalBlock.FACING) &&
                        (door
                                ? state.getValue(DoorBlock.HINGE) == closed.getValue(DoorBlock.HINGE) &&
                                !state.getValue(DoorBlock.POWERED) &&
                                level.getBlockState(pos.above()).is(state.getBlock())
                                : !state.getValue(FenceGateBlock.POWERED));
                // A changed or already closed entrance is dropped without touching the block.
                // Closing may start at readyAt, or up to 14 ticks earlier when a hostile is
                // approaching: readyAt 1020 allows 1006.
                if (!unchanged || !CompanionEntrances.open(state)) retain = false;
                else if (level.getGameTime() >= entry.readyAt() ||
                        (level.getGameTime() >= entry.readyAt() - 14L && hostileApproaching(level, pos))) {
                    // The box grows upward by 1 block for a door or 0.5 for a gate, then widens
                    // 0.4 horizontally and 0.05 vertically. Any living entity inside keeps the
                    // entry queued.
                    AABB clearance = new AABB(pos).expandTowards(0.0, door ? 1.0 : 0.5, 0.0).inflate(0.4, 0.05, 0.4);
                    boolean occupied = !level.getEntitiesOfClass(
                            LivingEntity.class,
                            clearance,
                            Entity::isAlive
                    ).isEmpty();
                    if (!occupied) {
                        setOpen(level, null, pos, state, false);
                        retain = false;
                    }
                }
            }
            // Retained entries go back unchanged; only dropped ones mark the data dirty.
            if (retain) data.pending.put(pos, entry);
            else data.setDirty();
        }
    }

    /**
     * True when a living Mob within 4 blocks is an Enemy with a living target; a NeutralMob counts
     * only while targeting a DeviationEntity or a Player.
     */
    private static boolean hostileApproaching(ServerLevel level, BlockPos pos) {
        return !level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(4.0), mob -> mob.isAlive() && mob instanceof Enemy && mob.getTarget() != null && mob.getTarget().isAlive() && (!(mob instanceof NeutralMob) || mob.getTarget() instanceof DeviationEntity || mob.getTarget() instanceof Player)).isEmpty();
    }

    /**
     * Doors delegate to DoorBlock.setOpen. Gates are set with flag 3, play the gate sound at
     * volume 0.45 and emit a game event credited to actor, which may be null. Other blocks are
     * left alone.
     */
    static void setOpen(ServerLevel level, Entity actor, BlockPos pos, BlockState state, boolean open) {
        if (state.getBlock() instanceof DoorBlock door) {
            door.setOpen(actor, level, state, pos, open);
        } else if (state.getBlock() instanceof FenceGateBlock) {
            level.setBlock(pos, state.setValue(FenceGateBlock.OPEN, open), 3);
            level.playSound(null, pos, open ? SoundEvents.FENCE_GATE_OPEN : SoundEvents.FENCE_GATE_CLOSE, SoundSource.BLOCKS, 0.45F, 1.0F);
            level.gameEvent(actor, open ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, pos);
        }
    }
}
