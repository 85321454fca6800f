/*
 * Builds the three fourth-row talents for each companion kind from fixed tables. `talent` turns an
 * id from 18 to 20 into a slot from 0 to 2, then reads the name and text rows by the kind's
 * ordinal and picks an icon per kind and slot. The rest of the talent's numbers come from the slot
 * alone.
 */
package dev.corey.deviations.entity;

import dev.corey.deviations.Deviations;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** Fourth-row talents: three per companion kind. */
public final class CompanionFourthRow {
    /**
     * Rows are read by `CompanionKind` ordinal, so their order must follow the enum's declaration
     * order; each row holds slots 0, 1 and 2.
     */
    private static final String[][] NAMES = {
            {"Gem Specialist", "Blast Padding", "Packed Lunch"},
            {"Hardwood Hand", "Packed Timber", "Woodland Rest"},
            {"Seed Reserve", "Mud Boots", "Gentle Shower"},
            {"First Shot", "Shielded Stance", "Far Snare"},
            {"Salmon Specialist", "Dockside Comfort", "Beachcomber"}
    };
    private static final String[][] TEXT = {
            {"Add one Fortune level to diamond and emerald ore, including deepslate variants. Stacks with Gemcutter's Fortune III to reach Fortune IV.",
                    "Take 25% less explosion damage. Does not prevent explosions.",
                    "Feeding one actual bread restores 20 energy instead of 10, with the usual mood benefit. Consumes the bread and grants no XP."},
            {"Work dark oak, mangrove and cherry logs 20% faster. Other trees keep their normal pace.",
                    "Return home 20% faster while carrying any real logs or planks, for delivery or recovery. Empty trips are unchanged.",
                    "While resting at home near real logs, leaves or saplings, heal an extra half health point each recovery tick. Home comfort still requires a nearby loaded block."},
            {"Carry up to sixteen planting items per selected crop instead of eight, from real home stock and Master Gardener's saved harvest drops. Replanting is paid first; no free seeds.",
                    "Take 50% less falling damage while on Work duty. Routes still reject unsafe drops.",
                    "Water one eligible adjacent crop after the main pour, or three with Garden Chorus. Each spends real water and energy; no extra XP."},
            {"Deal 25% more arrow damage to a hostile at full health. Wounded targets keep normal damage; friendly targets stay safe.",
                    "Take 25% less projectile damage during active combat, including bow draws, net or jar throws and retreats. Idle time, recall, Stay and other damage are unchanged.",
                    "Throw nets at creepers from up to fourteen blocks away instead of twelve, with normal trajectory, energy and cooldown checks."},
            {"Choose salmon for half of catches instead of thirty percent. Catch size, costs and treasure remain unchanged.",
                    "While resting safely at home near a real loaded barrel, heal one extra half health point each one-second recovery pulse. Does not heal during work, travel or away from home, and does not refill energy directly.",
                    "Improve River Salvage bundle rarity from 70% common / 25% uncommon / 5% rare to 55% / 35% / 10%. The 5% / 10% chance of a bundle per cast stays unchanged."}
    };

    public static CompanionTalents.Talent talent(CompanionKind kind, int id) {
        // Ids 18, 19 and 20 give slots 0, 1 and 2; any other id falls outside the three-column
        // tables and throws when they are indexed.
        int slot = id - 18;
        // Any slot other than 0 or 1 takes the third icon, before the table lookup fails for an
        // out-of-range id.
        Item icon = switch (kind) {
            case MINER -> slot == 0 ? Items.DIAMOND : slot == 1 ? Items.IRON_CHESTPLATE : Items.BREAD;
            case BEAVER -> slot == 0 ? Items.CHERRY_LOG : slot == 1 ? Items.BARREL : Items.CAMPFIRE;
            case FARMER -> slot == 0 ? Items.WHEAT_SEEDS : slot == 1 ? Items.LEATHER_BOOTS : Items.WATER_BUCKET;
            case RANGER -> slot == 0 ? Items.TARGET : slot == 1 ? Items.SHIELD : Items.STRING;
            case FISHER -> slot == 0 ? Items.SALMON : slot == 1 ? Items.BARREL : Deviations.RIVER_BUNDLE_RARE;
        };
        // The switch above covers every kind, so the kind test is always false and the fifth value
        // is 5 for slots 0 and 1 and 4 for slot 2; the fourth value is 12, 14 or 16, and the array
        // holds 4, 10 or 16.
        return new CompanionTalents.Talent(id, NAMES[kind.ordinal()][slot], TEXT[kind.ordinal()][slot],
                1, 12 + slot * 2, kind != CompanionKind.MINER && kind != CompanionKind.BEAVER
                && kind != CompanionKind.FARMER && kind != CompanionKind.RANGER
                && kind != CompanionKind.FISHER || slot != 2 ? 5 : 4,
                new int[] {slot * 6 + 4}, icon);
    }
}
