/*
 * Grants criteria of the mod's hearth_folk advancements for held items and recruited companions.
 * On player join, backfill scans the inventory and the companion roster. On entity load, each
 * owned companion is reported to the roster and queued in OBSERVED under its server. At the end of
 * each server tick that queue is drained, and each queued companion with an online owner goes
 * through recordRecruitment, which checks the roster bond before recordKind awards criteria.
 */
package dev.corey.deviations.progression;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.DeviationEntity;
import dev.corey.deviations.recruitment.CompanionRoster;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;

public final class HearthFolkProgression {
    /**
     * Keyed by server identity. Each list holds the owned companions loaded since the last
     * end-of-tick drain, and the entry is dropped when the server stops.
     */
    private static final Map<MinecraftServer, List<DeviationEntity>> OBSERVED = new IdentityHashMap<>();
    private HearthFolkProgression() {}

    public static void register() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> backfill(handler.player));
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (!(entity instanceof DeviationEntity companion) || companion.ownerId() == null) return;
            CompanionRoster.get(level.getServer()).observe(companion);
            OBSERVED.computeIfAbsent(level.getServer(), ignored -> new ArrayList<>()).add(companion);
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Removing the entry takes the whole batch at once, so each queued companion is
            // processed once. A new list is created on the next load.
            var observed = OBSERVED.remove(server);
            if (observed == null) return;
            for (var companion : observed) {
                // Ownership is checked again because it can be cleared between loading and the end
                // of the tick. Owners who are offline are skipped and are only caught later by
                // backfill on join.
                if (companion.ownerId() == null) continue;
                var owner = server.getPlayerList().getPlayer(companion.ownerId());
                if (owner != null) recordRecruitment(owner, companion);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(OBSERVED::remove);
    }

    public static void backfill(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            var stack = player.getInventory().getItem(slot);
            if (stack.is(Items.CRAFTING_TABLE)) award(player, "root", "has_crafting_table");
            if (stack.is(Deviations.FIELD_GUIDE)) award(player, "root", "has_field_guide");
            // A bondstone grants criteria in both the root and the bondstone advancements.
            if (stack.is(Deviations.CONTAINMENT_ITEM)) {
                award(player, "root", "has_bondstone");
                award(player, "bondstone", "has_bondstone");
            }
        }
        var roster = CompanionRoster.get(player.level().getServer());
        // Any nonzero roster status counts as having that kind, so a joining player receives the
        // kind criteria earned earlier.
        for (var kind : CompanionKind.values()) if (roster.status(player.getUUID(), kind) != 0) recordKind(player, kind);
    }

    public static void recordRecruitment(Player player, DeviationEntity companion) {
        // Only a server player who owns a living, not-removed companion passes.
        if (!(player instanceof ServerPlayer owner)
                || !companion.isAlive() || companion.isRemoved() || !owner.getUUID().equals(companion.ownerId())) return;
        var bond = CompanionRoster.get(owner.level().getServer()).entry(owner.getUUID(), companion.kind());
        // The roster entry for this kind must exist, must not be packed, and must carry this
        // companion's bond id as a string. Otherwise nothing is awarded.
        if (bond == null || bond.packed() || !bond.bond().equals(companion.bondId().toString())) return;
        recordKind(owner, companion.kind());
    }

    private static void recordKind(ServerPlayer owner, CompanionKind kind) {
        // This switch expression has no default, so adding a new CompanionKind will not compile
        // until it gets a name here.
        var name = switch (kind) {
            case MINER -> "rivet";
            case BEAVER -> "chipper";
            case FARMER -> "clover";
            case RANGER -> "fern";
            case FISHER -> "brook";
        };
        award(owner, "root", "existing_companion");
        award(owner, "bondstone", "existing_hearth");
        award(owner, name, "recruited");
        // The fisher counts toward all_five but not all_four.
        if (kind != CompanionKind.FISHER) award(owner, "all_four", name);
        award(owner, "all_five", name);
    }

    private static void award(ServerPlayer player, String advancement, String criterion) {
        // A missing advancement id is skipped without error.
        var owned = player.level().getServer().getAdvancements().get(Deviations.id("hearth_folk/" + advancement));
        if (owned != null) player.getAdvancements().award(owned, criterion);
    }
}
