/*
 * Keeps one world-wide record of bonded homes, keyed by id string and saved as a plain list of
 * Home records in the overworld's data storage. publish activates a home at a position after
 * checking its owner, its dimension and any existing active position. remove only marks a home
 * inactive, so mayPlace can later let the same owner place it again in the same dimension. Each
 * owner/dimension/position published is remembered as an origin, and a reverse map from origin to
 * id lets legacy find which id first claimed a spot.
 */
package dev.corey.deviations.block;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.corey.deviations.Deviations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class BondstoneHomes extends SavedData {
    /**
     * Immutable entry; origins holds the origin keys recorded for this id, and active is cleared
     * rather than the entry being deleted.
     */
    public record Home(String id, String owner, String dimension, BlockPos pos, boolean active, List<String> origins) {
        static final Codec<Home> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Home::id),
                Codec.STRING.fieldOf("owner").forGetter(Home::owner),
                Codec.STRING.fieldOf("dimension").forGetter(Home::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Home::pos),
                Codec.BOOL.fieldOf("active").forGetter(Home::active),
                Codec.STRING.listOf().fieldOf("origins").forGetter(Home::origins)).apply(i, Home::new));
    }

    /**
     * Only the homes values are written, in insertion order; the legacy map is not saved but
     * rebuilt from every home's origins by the loading constructor.
     */
    public static final Codec<BondstoneHomes> CODEC = Home.CODEC.listOf()
            .xmap(BondstoneHomes::new, h -> List.copyOf(h.homes.values()));
    public static final SavedDataType<BondstoneHomes> TYPE =
            new SavedDataType<>(Deviations.id("bondstone_homes"), BondstoneHomes::new, CODEC, null);
    private final Map<String, Home> homes = new LinkedHashMap<>();
    /**
     * Origin key to the earliest id that claimed it; every write uses putIfAbsent, so a later id
     * never replaces an earlier one.
     */
    private final Map<String, UUID> legacy = new HashMap<>();
    public BondstoneHomes() {}
    private BondstoneHomes(List<Home> saved) {
        for (Home home : saved) {
            // Entries whose id does not parse as a UUID are dropped on load.
            if (uuid(home.id()) == null) continue;
            homes.put(home.id(), home);
            for (String origin : home.origins()) legacy.putIfAbsent(origin, uuid(home.id()));
        }
    }

    public static BondstoneHomes get(ServerLevel level) {
        // Always reads the overworld's storage, so every dimension shares this single instance.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public static String dimension(ServerLevel level) {
        return level.dimension().identifier().toString();
    }

    private static String origin(UUID owner, String dimension, BlockPos pos) {
        // For example owner, "minecraft:overworld" and a packed position give
        // "<owner>/minecraft:overworld/<long>", so the same spot in two dimensions yields two
        // keys.
        return owner + "/" + dimension + "/" + pos.asLong();
    }

    public Home home(UUID id, UUID owner) {
        Home h = id == null ? null : homes.get(id.toString());
        // Null when id is null, unknown, or belongs to a different owner.
        return h != null && h.owner().equals(owner.toString()) ? h : null;
    }

    public UUID legacy(UUID owner, ServerLevel level, BlockPos pos) {
        return this.legacy.get(origin(owner, dimension(level), pos));
    }

    public boolean mayPlace(UUID id, UUID owner, ServerLevel level) {
        Home h = homes.get(id.toString());
        // An unknown id may always be placed; a known one only when inactive, held by the same
        // owner and in the same dimension.
        return h == null || (!h.active() && h.owner().equals(owner.toString()) && h.dimension().equals(dimension(level)));
    }

    public boolean publish(UUID id, UUID owner, ServerLevel level, BlockPos pos) {
        Home old = homes.get(id.toString());
        String dim = dimension(level);
        // Refuses another owner, another dimension, or a home already active somewhere else.
        if (old != null && (!old.owner().equals(owner.toString()) || !old.dimension().equals(dim)
                || (old.active() && !old.pos().equals(pos)))) return false;
        // Re-publishing the same active spot succeeds without marking the data dirty.
        if (old != null && old.active() && old.pos().equals(pos)) return true;
        ArrayList<String> origins = new ArrayList<>(old == null ? List.of() : old.origins());
        String key = origin(owner, dim, pos);
        // getOrDefault falls back to id itself, so an unclaimed key passes; a key first claimed by
        // another id is not added to this home's origins.
        if (!origins.contains(key) && id.equals(legacy.getOrDefault(key, id))) origins.add(key);
        // immutable() because the caller's BlockPos may be a mutable one that changes later.
        homes.put(id.toString(), new Home(id.toString(), owner.toString(), dim, pos.immutable(), true, List.copyOf(origins)));
        legacy.putIfAbsent(key, id); setDirty(); return true;
    }

    public void remove(UUID id, UUID owner, ServerLevel level, BlockPos pos) {
        Home old = home(id, owner);
        if (old != null && old.active() && old.dimension().equals(dimension(level)) && old.pos().equals(pos)) {
            // Keeps position and origins; only the active flag changes.
            homes.put(id.toString(), new Home(old.id(), old.owner(), old.dimension(), old.pos(), false, old.origins()));
            setDirty();
        }
    }

    public static UUID uuid(String value) {
        // Returns null for any string UUID.fromString rejects.
        try { return UUID.fromString(value); } catch (IllegalArgumentException e) { return null; }
    }
}
