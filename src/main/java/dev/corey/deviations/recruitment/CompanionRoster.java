/*
 * Holds at most one record per owner and companion kind in overworld saved data, keyed by owner
 * string and kind ordinal. A record is active (packed false, empty ticket) or packed with the
 * ticket of its core. activate and observe write active records, and pack records a ticket only
 * for the same bond. mayDeploy allows a new companion only into an empty slot or back from the
 * matching packed core. releaseDestroyed frees an active slot whose bond matches the destroyed
 * entity.
 */
package dev.corey.deviations.recruitment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.DeviationEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** UUID-keyed world state preventing duplicate companions per player and kind. */
public final class CompanionRoster extends SavedData {
    /**
     * kind is the enum ordinal. The codec rejects values outside the current CompanionKind range,
     * which fails decoding.
     */
    public record Entry(String owner, int kind, String bond, String ticket, boolean packed) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("owner").forGetter(Entry::owner),
                Codec.intRange(0, CompanionKind.values().length - 1).fieldOf("kind").forGetter(Entry::kind),
                Codec.STRING.fieldOf("bond").forGetter(Entry::bond),
                Codec.STRING.fieldOf("ticket").forGetter(Entry::ticket),
                Codec.BOOL.fieldOf("packed").forGetter(Entry::packed)
        ).apply(i, Entry::new));
    }

    public static final Codec<CompanionRoster> CODEC = Entry.CODEC.listOf().xmap(
            CompanionRoster::new, roster -> List.copyOf(roster.entries.values()));
    public static final SavedDataType<CompanionRoster> TYPE = new SavedDataType<>(
            Deviations.id("companion_roster"), CompanionRoster::new, CODEC, null);

    /**
     * Hash order is not stable, so the saved list order carries no meaning.
     */
    private final Map<String, Entry> entries = new HashMap<>();
    /**
     * Per-owner cache of the key for each kind, so lookups avoid building strings. It is not
     * saved, and its entries may vanish with their UUID objects and be rebuilt on demand.
     */
    private final Map<UUID, String[]> ownerKeys = new WeakHashMap<>();

    public CompanionRoster() {}

    private CompanionRoster(List<Entry> saved) {
        // When two saved entries share a key, the later one wins.
        for (Entry entry : saved) entries.put(key(entry.owner(), entry.kind()), entry);
    }

    /**
     * Example: kind ordinal 2 gives "<owner uuid>/2".
     */
    private static String key(String owner, int kind) { return owner + "/" + kind; }

    public static CompanionRoster get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public Entry entry(UUID owner, CompanionKind kind) {
        String[] keys = ownerKeys.computeIfAbsent(owner, id -> {
            String name = id.toString();
            String[] result = new String[CompanionKind.values().length];
            for (int i = 0; i < result.length; i++) result[i] = key(name, i);
            return result;
        });
        // The array has one key per enum constant, indexed by ordinal.
        return entries.get(keys[kind.ordinal()]);
    }

    /** 0 = none, 1 = active, 2 = packed. */
    public int status(UUID owner, CompanionKind kind) {
        Entry e = entry(owner, kind);
        return e == null ? 0 : (e.packed() ? 2 : 1);
    }

    public boolean mayDeploy(UUID owner, CompanionKind kind, UUID bond, UUID ticket) {
        Entry e = entry(owner, kind);
        // No record means free to deploy. An active record always refuses. A packed record needs
        // non-null bond and ticket that both match the stored strings.
        return e == null || e.packed() && bond != null && ticket != null
                && e.bond().equals(bond.toString()) && e.ticket().equals(ticket.toString());
    }

    public void observe(DeviationEntity entity) {
        // Fills in only a missing record, so an existing packed or active record is never
        // overwritten here.
        if (entity.ownerId() != null && entry(entity.ownerId(), entity.kind()) == null) activate(entity);
    }

    /**
     * Overwrites any record for this owner and kind, clearing a packed state and its ticket.
     * ownerId and bondId must be non-null.
     */
    public void activate(DeviationEntity entity) {
        put(new Entry(entity.ownerId().toString(), entity.kind().ordinal(),
                entity.bondId().toString(), "", false));
    }

    public void pack(DeviationEntity entity, UUID ticket) {
        Entry e = entry(entity.ownerId(), entity.kind());
        // A record belonging to a different bond is left alone, so a stale entity cannot take over
        // the current companion's slot.
        if (e == null || e.bond().equals(entity.bondId().toString())) {
            put(new Entry(entity.ownerId().toString(), entity.kind().ordinal(),
                    entity.bondId().toString(), ticket.toString(), true));
        }
    }

    /** Frees the slot of an active (unpacked) companion whose bond matches the destroyed entity. */
    public void releaseDestroyed(DeviationEntity entity) {
        if (entity.ownerId() == null) return;
        Entry e = entry(entity.ownerId(), entity.kind());
        if (e != null && !e.packed() && e.bond().equals(entity.bondId().toString())) {
            // The key is rebuilt from the stored record's own owner and kind.
            entries.remove(key(e.owner(), e.kind()));
            setDirty();
        }
    }

    /**
     * Every write marks the data dirty so it is saved.
     */
    private void put(Entry entry) {
        entries.put(key(entry.owner(), entry.kind()), entry);
        setDirty();
    }
}
