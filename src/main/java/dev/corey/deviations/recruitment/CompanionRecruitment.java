/*
 * Defines a fixed table for each companion kind: name, role, core item, and two offering slots
 * with a display item, label and required count. It also runs the server-side flows that spawn a
 * companion beside an owned Bondstone. summon checks the home, an empty roster slot and the
 * offerings, spawns via prepare, records the companion in the roster, and only then removes the
 * offerings from the main inventory. deploy does the same with a packed core, whose custom data
 * must name this player or no one and pass the roster's bond and ticket check, and it consumes
 * that core. Both flows finish with beginArrival, a progression record and an overlay message.
 */
package dev.corey.deviations.recruitment;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.block.ContainmentBlockEntity;
import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.DeviationEntity;
import dev.corey.deviations.progression.HearthFolkProgression;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/** Server-authoritative helpers for the five ritual-grade companions. */
public final class CompanionRecruitment {
    /** Number of offering slots per companion. */
    public static final int OFFERING_COUNT = 2;

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private CompanionRecruitment() {}

    /**
     * These switch expressions have no default, so a new CompanionKind constant will not compile
     * until every table here covers it.
     */
    public static String name(CompanionKind kind) {
        return switch (kind) {
            case MINER -> "Rivet";
            case BEAVER -> "Chipper";
            case FARMER -> "Clover";
            case RANGER -> "Fern";
            case FISHER -> "Brook";
        };
    }

    public static String role(CompanionKind kind) {
        return switch (kind) {
            case MINER -> "Miner";
            case BEAVER -> "Woodcutter";
            case FARMER -> "Farmer";
            case RANGER -> "Ranger";
            case FISHER -> "Fisher";
        };
    }

    public static Item coreItem(CompanionKind kind) {
        return switch (kind) {
            case MINER -> Deviations.MINING_RAT_CORE;
            case BEAVER -> Deviations.LOGGING_BEAVER_CORE;
            case FARMER -> Deviations.FARM_RABBIT_CORE;
            case RANGER -> Deviations.RANGER_FOX_CORE;
            case FISHER -> Deviations.FISHING_OTTER_CORE;
        };
    }

    /** Display item only; the accepted items are decided by {@link #matches}. */
    public static Item offering(CompanionKind kind, int slot) {
        // Any slot other than 0 gets the second-slot answer. This holds for every slot-based table
        // here.
        return switch (kind) {
            case MINER -> slot == 0 ? Items.IRON_INGOT : Items.COAL;
            case BEAVER -> slot == 0 ? Items.OAK_LOG : Items.WHEAT;
            case FARMER -> slot == 0 ? Items.WHEAT : Items.WHEAT_SEEDS;
            case RANGER -> slot == 0 ? Items.BOW : Items.BEEF;
            case FISHER -> slot == 0 ? Items.FISHING_ROD : Items.COD;
        };
    }

    /**
     * Labels describe the wider sets that matches accepts. For example, MINER slot 1 says "coal or
     * charcoal".
     */
    public static String offeringName(CompanionKind kind, int slot) {
        return switch (kind) {
            case MINER -> slot == 0 ? "iron ingots" : "coal or charcoal";
            case BEAVER -> slot == 0 ? "any logs" : "wheat";
            case FARMER -> slot == 0
                    ? "starter crops (wheat, carrot, potato or beetroot)"
                    : "wheat seeds";
            case RANGER -> slot == 0 ? "bow" : "raw meat (beef, porkchop, chicken, mutton or rabbit)";
            case FISHER -> slot == 0 ? "fishing rod" : "raw fish (cod or salmon)";
        };
    }

    /**
     * Example: MINER needs 3 iron ingots in slot 0 and 4 coal or charcoal in slot 1. RANGER and
     * FISHER need a single tool plus 4 food.
     */
    public static int required(CompanionKind kind, int slot) {
        return switch (kind) {
            case MINER -> slot == 0 ? 3 : 4;
            case BEAVER -> slot == 0 ? 8 : 4;
            case FARMER -> slot == 0 ? 4 : 8;
            case RANGER, FISHER -> slot == 0 ? 1 : 4;
        };
    }

    /**
     * Five kind-and-slot pairs accept a set of items. Every other pair needs the exact item from
     * offering; for example, BEAVER slot 1 accepts only wheat.
     */
    private static boolean matches(ItemStack stack, CompanionKind kind, int slot) {
        if (kind == CompanionKind.BEAVER && slot == 0) return stack.is(ItemTags.LOGS);
        if (kind == CompanionKind.MINER && slot == 1) {
            return stack.is(Items.COAL) || stack.is(Items.CHARCOAL);
        }
        if (kind == CompanionKind.FARMER && slot == 0) {
            return stack.is(Items.WHEAT) || stack.is(Items.CARROT)
                    || stack.is(Items.POTATO) || stack.is(Items.BEETROOT);
        }
        if (kind == CompanionKind.RANGER && slot == 1) {
            return stack.is(Items.BEEF) || stack.is(Items.PORKCHOP)
                    || stack.is(Items.CHICKEN) || stack.is(Items.MUTTON)
                    || stack.is(Items.RABBIT);
        }
        if (kind == CompanionKind.FISHER && slot == 1) {
            return stack.is(Items.COD) || stack.is(Items.SALMON);
        }
        return stack.is(offering(kind, slot));
    }

    /**
     * Scans inventory indices 0 to 35, the main inventory and hotbar, so armor and offhand items
     * are not counted. Matching stacks are summed even when they are different items.
     */
    public static int count(Player player, CompanionKind kind, int slot) {
        int total = 0;
        for (int i = 0; i < 36; i++) {
            if (matches(player.getInventory().getItem(i), kind, slot)) {
                total += player.getInventory().getItem(i).getCount();
            }
        }
        return total;
    }

    /**
     * Both slots must reach their required count. For example, FARMER with 2 carrots, 2 potatoes
     * and 8 wheat seeds is ready.
     */
    public static boolean ready(Player player, CompanionKind kind) {
        for (int slot = 0; slot < OFFERING_COUNT; slot++) {
            if (count(player, kind, slot) < required(kind, slot)) return false;
        }
        return true;
    }

    public static boolean summon(Player player, ContainmentBlockEntity home,
                                 CompanionKind kind) {
        // Runs only on the server. On the client the level is not a ServerLevel, so the call
        // returns false.
        if (!(player.level() instanceof ServerLevel level)
                || !validHome(player, home)) return false;
        CompanionRoster roster = CompanionRoster.get(level.getServer());
        // Any existing roster entry blocks a new summon, whether that companion is active (1) or
        // packed (2).
        if (roster.status(player.getUUID(), kind) != 0
                || !ready(player, kind)) {
            return false;
        }

        DeviationEntity companion =
                prepare(level, player, home.getBlockPos(), kind, ItemStack.EMPTY);
        // The entity is added and registered before any offering is taken, so a failed spawn (no
        // clear space, or addFreshEntity refusing) costs nothing.
        if (companion == null || !level.addFreshEntity(companion)) return false;
        roster.activate(companion);

        // Takes items slot by slot in index order. For example, 8 seeds needed from stacks of 5
        // and 6 takes 5, then 3, leaving 3. The ready check above ensures the totals are enough.
        for (int slot = 0; slot < OFFERING_COUNT; slot++) {
            int remaining = required(kind, slot);
            for (int i = 0; i < 36 && remaining > 0; i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (!matches(stack, kind, slot)) continue;
                int used = Math.min(remaining, stack.getCount());
                stack.shrink(used);
                remaining -= used;
            }
        }
        // Stacks were shrunk in place, so the inventory is marked changed afterwards.
        player.getInventory().setChanged();
        companion.beginArrival();
        HearthFolkProgression.recordRecruitment(player, companion);
        player.sendOverlayMessage(Component.literal(
                name(kind) + " has joined your hearth! Right-click for details."));
        return true;
    }

    public static boolean deploy(Player player, ContainmentBlockEntity home,
                                 CompanionKind kind, ItemStack core) {
        // The stack must be the core item of the requested kind.
        if (!(player.level() instanceof ServerLevel level)
                || !validHome(player, home) || !core.is(coreItem(kind))) {
            return false;
        }
        // Missing custom data gives an empty tag. The strings then default to "", and uuid turns
        // those into null bond and ticket values.
        CompoundTag data = core.getOrDefault(DataComponents.CUSTOM_DATA,
                CustomData.EMPTY).copyTag();
        UUID bond = uuid(data.getStringOr("CompanionBond", ""));
        UUID ticket = uuid(data.getStringOr("CompanionTicket", ""));
        String owner = data.getStringOr("CompanionOwner", "");
        // A core with no recorded owner may be deployed by anyone who passes the roster check.
        if (!owner.isEmpty() && !owner.equals(player.getUUID().toString())) {
            player.sendOverlayMessage(
                    Component.literal("This packed companion belongs to another player."));
            return false;
        }

        CompanionRoster roster = CompanionRoster.get(level.getServer());
        // An existing roster entry refuses a new deploy unless it is packed and the core carries
        // that entry's bond and ticket. This lets the latest packed core move a companion but
        // rejects older copies.
        if (!roster.mayDeploy(player.getUUID(), kind, bond, ticket)) {
            player.sendOverlayMessage(Component.literal("You already have "
                    + name(kind) + ". Use the most recently packed core to move them."));
            return false;
        }
        DeviationEntity companion =
                prepare(level, player, home.getBlockPos(), kind, core);
        // prepare has already restored the core's data onto the entity. The core is consumed only
        // after the spawn succeeds.
        if (companion == null || !level.addFreshEntity(companion)) return false;

        roster.activate(companion);
        // Exactly one item is taken from the stack the caller passed in.
        core.shrink(1);
        player.getInventory().setChanged();
        companion.beginArrival();
        HearthFolkProgression.recordRecruitment(player, companion);
        player.sendOverlayMessage(Component.literal(
                name(kind) + " is home. Their level and settings are preserved."));
        return true;
    }

    /**
     * Requires a live block entity in the player's level that is still the one at its position,
     * build permission, ownership by the player, and a squared distance of at most 64 (8 blocks)
     * from the block's centre.
     */
    public static boolean validHome(Player player, ContainmentBlockEntity home) {
        return home != null && !home.isRemoved() && home.getLevel() == player.level()
                && player.getAbilities().mayBuild && home.ownedBy(player.getUUID())
                && player.level().getBlockEntity(home.getBlockPos()) == home
                && player.distanceToSqr(home.getBlockPos().getX() + 0.5,
                home.getBlockPos().getY() + 0.5, home.getBlockPos().getZ() + 0.5) <= 64.0;
    }

    /**
     * Returns null with no message if entity creation fails.
     */
    private static DeviationEntity prepare(ServerLevel level, Player player,
                                           BlockPos home, CompanionKind kind,
                                           ItemStack core) {
        DeviationEntity companion =
                switch (kind) {
                    case MINER -> Deviations.MINING_RAT.create(
                            level, EntitySpawnReason.SPAWN_ITEM_USE);
                    case BEAVER -> Deviations.LOGGING_BEAVER.create(
                            level, EntitySpawnReason.SPAWN_ITEM_USE);
                    case FARMER -> Deviations.FARM_RABBIT.create(
                            level, EntitySpawnReason.SPAWN_ITEM_USE);
                    case RANGER -> Deviations.RANGER_FOX.create(
                            level, EntitySpawnReason.SPAWN_ITEM_USE);
                    case FISHER -> Deviations.FISHING_OTTER.create(
                            level, EntitySpawnReason.SPAWN_ITEM_USE);
                };
        if (companion == null) return null;

        // Tries the four horizontal neighbours in Direction.Plane.HORIZONTAL order and uses the
        // first one that qualifies. Each one needs: loaded chunks for the block and the block
        // above, a place inside the world border, interaction allowed, and a sturdy top face
        // beneath.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos spawn = home.relative(side);
            if (!level.hasChunkAt(spawn) || !level.hasChunkAt(spawn.above())
                    || !level.getWorldBorder().isWithinBounds(spawn)
                    || !level.mayInteract(player, spawn) || !level.getBlockState(
                            spawn.below()).isFaceSturdy(
                            level, spawn.below(), Direction.UP)) continue;
            // Centred on X and Z with feet at block Y. The position must be set before
            // noCollision, which tests the entity's bounding box where it stands.
            companion.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
            // Both blocks of the entity's height must be free of fluid.
            if (!level.noCollision(companion)
                    || !level.getFluidState(spawn).isEmpty()
                    || !level.getFluidState(spawn.above()).isEmpty()) continue;
            // Binds to the player and home before core data is restored.
            companion.bind(player, home);
            if (!core.isEmpty()) companion.restoreCore(core);
            // Each rotation uses the chosen side's angle, so the companion faces away from the
            // Bondstone.
            companion.setYRot(side.toYRot());
            companion.setYBodyRot(side.toYRot());
            companion.setYHeadRot(side.toYRot());
            return companion;
        }
        // Reached only when none of the four sides qualified.
        player.sendOverlayMessage(Component.literal(
                "Leave clear space beside the Bondstone, with solid ground beneath."));
        return null;
    }

    /**
     * Malformed text, including the "" default used above, yields null instead of throwing.
     */
    public static UUID uuid(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
