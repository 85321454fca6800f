/*
 * Keeps packed companion cores in overworld saved data until a matching Bondstone can take them.
 * enqueue stores a copy of a single core, keyed by ticket, along with the owner, the resolved
 * Bondstone id, the dimension and an optional legacy home position. deliver walks the queue oldest
 * first and uses matches to check owner, registry state and target stone. It then deposits each
 * matching core, drops the entry once the deposit returns an empty stack, and tells the owner if
 * they are online. The loading constructor re-applies the validity checks that enqueue uses, and
 * every change calls setDirty so the queue is saved.
 */
package dev.corey.deviations.recruitment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.block.BondstoneHomes;
import dev.corey.deviations.block.ContainmentBlockEntity;
import dev.corey.deviations.item.CompanionCoreItem;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Persist packed cores until they can be returned to their owner's Bondstone. */
public final class CompanionCoreReturns extends SavedData {
    /**
     * Ids are kept as strings. stone is the empty string when no Bondstone id could be resolved,
     * and legacyHome is absent when no position was given.
     */
    public record Return(String ticket, String owner, String stone,
                         String dimension, Optional<BlockPos> legacyHome, ItemStack core) {
        static final Codec<Return> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("ticket").forGetter(Return::ticket),
                Codec.STRING.fieldOf("owner").forGetter(Return::owner),
                Codec.STRING.fieldOf("stone").forGetter(Return::stone),
                Codec.STRING.fieldOf("dimension").forGetter(Return::dimension),
                BlockPos.CODEC.optionalFieldOf("legacyHome")
                        .forGetter(Return::legacyHome),
                ItemStack.CODEC.fieldOf("core").forGetter(Return::core)
        ).apply(i, Return::new));
    }

    /**
     * The queue is saved as a plain list. Decoding goes through the filtering constructor, and
     * encoding copies the values in insertion order.
     */
    public static final Codec<CompanionCoreReturns> CODEC =
            Return.CODEC.listOf().xmap(CompanionCoreReturns::new,
                    r -> List.copyOf(r.pending.values()));
    /**
     * When nothing is saved yet, the no-argument constructor supplies an empty queue.
     */
    public static final SavedDataType<CompanionCoreReturns> TYPE =
            new SavedDataType<>(Deviations.id("core_returns"),
                    CompanionCoreReturns::new, CODEC, null);

    /**
     * Insertion order lets deliver try the oldest entries first. Keying by ticket string holds at
     * most one entry per ticket.
     */
    private final Map<String, Return> pending = new LinkedHashMap<>();

    public CompanionCoreReturns() {}

    /**
     * Saved entries are dropped unless the stack is exactly one CompanionCoreItem and
     * BondstoneHomes.uuid accepts both the ticket and the owner. putIfAbsent keeps the first of
     * any duplicate tickets.
     */
    private CompanionCoreReturns(List<Return> saved) {
        for (var entry : saved) {
            if (entry.core().getCount() == 1
                    && entry.core().getItem() instanceof CompanionCoreItem
                    && BondstoneHomes.uuid(entry.ticket()) != null
                    && BondstoneHomes.uuid(entry.owner()) != null) {
                pending.putIfAbsent(entry.ticket(), entry);
            }
        }
    }

    /**
     * Stored on the overworld, so the server has one queue whatever dimension the caller is in.
     */
    public static CompanionCoreReturns get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public void enqueue(UUID ticket, UUID owner, UUID stone,
                        ServerLevel level, BlockPos legacyHome, ItemStack core) {
        // Invalid input is ignored without any signal: a null id, a stack that is not exactly one
        // core, or a ticket that is already queued.
        if (ticket == null || owner == null || core.getCount() != 1
                || !(core.getItem() instanceof CompanionCoreItem)
                || pending.containsKey(ticket.toString())) return;
        // Older Bondstones had no identity; resolve one from the legacy home
        // position, which is also kept as the deposit fallback.
        if (stone == null && legacyHome != null) {
            stone = BondstoneHomes.get(level).legacy(owner, level, legacyHome);
        }
        // The stored stack is a copy, so later changes to the caller's stack do not alter the
        // queued core. The position is made immutable for the same reason.
        pending.put(ticket.toString(), new Return(ticket.toString(),
                owner.toString(), stone == null ? "" : stone.toString(),
                BondstoneHomes.dimension(level),
                Optional.ofNullable(legacyHome).map(BlockPos::immutable),
                core.copy()));
        setDirty();
    }

    /**
     * Counts by comparing owner strings across the whole queue.
     */
    public int pending(UUID owner) {
        return (int) pending.values().stream()
                .filter(e -> e.owner().equals(owner.toString())).count();
    }

    private boolean matches(ServerLevel level, ContainmentBlockEntity box,
                            Return entry) {
        // A returned core only goes to a Bondstone of the same owner.
        if (box.ownerId() == null
                || !entry.owner().equals(box.ownerId().toString())) return false;
        // The entry is checked against the server's home registry, not just the block entity's own
        // fields.
        BondstoneHomes homes = BondstoneHomes.get(level);
        BondstoneHomes.Home registered = homes.home(
                box.bondstoneId(), box.ownerId());
        // Confirm the server registry: the home must exist, be active, and sit
        // at this block's position in this dimension.
        if (registered == null || !registered.active()
                || !registered.pos().equals(box.getBlockPos())
                || !registered.dimension().equals(BondstoneHomes.dimension(level))) {
            return false;
        }
        // With a known stone id, only that exact Bondstone may receive the core.
        if (!entry.stone().isEmpty()) {
            return entry.stone().equals(box.bondstoneId().toString());
        }
        // With no stone id and no legacy position, any verified active home of the same owner
        // accepts the core.
        if (entry.legacyHome().isEmpty()) return true;
        // A legacy position only means something in the dimension where it was recorded.
        if (!entry.dimension().equals(BondstoneHomes.dimension(level))) return false;
        // Resolve the legacy home to a Bondstone id, falling back to the exact position.
        UUID alias = homes.legacy(box.ownerId(), level, entry.legacyHome().get());
        // If the legacy position resolves to a Bondstone id, that id must match this block.
        // Otherwise the block must stand exactly at the old position.
        return alias != null ? alias.equals(box.bondstoneId())
                : entry.legacyHome().get().equals(box.getBlockPos());
    }

    /**
     * Hands queued cores to one Bondstone. The caller must pass the level the block entity is in,
     * and the block entity must be live and owned.
     */
    public void deliver(ServerLevel level, ContainmentBlockEntity box) {
        if (box.isRemoved() || box.getLevel() != level || box.ownerId() == null) return;
        int attempts = 0;
        Iterator<Map.Entry<String, Return>> it = pending.entrySet().iterator();
        // Caps work at 16 matching entries per call, and failed deposits count too. For example,
        // with 20 matching entries, 16 are tried and the other 4 wait for a later call.
        // Non-matching entries are skipped without counting.
        while (it.hasNext() && attempts < 16) {
            Return entry = it.next().getValue();
            if (!matches(level, box, entry)) continue;
            attempts++;
            // The entry is removed only when deposit returns an empty stack. Otherwise it stays
            // queued for a later delivery.
            if (box.deposit(entry.core()).isEmpty()) {
                it.remove();
                setDirty();
                // An offline owner gets no notice. The core still arrives.
                ServerPlayer player = level.getServer().getPlayerList()
                        .getPlayer(box.ownerId());
                if (player != null) {
                    player.sendOverlayMessage(Component.literal(
                            "A Hearth Folk core has returned to your Bondstone."));
                }
            }
        }
    }
}
