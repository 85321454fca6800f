/*
 * Keeps a per-companion talent tree of 21 nodes as a long mask holding two bits of rank per node,
 * and sets the rules for reading, learning, checking and upgrading those masks. Nodes 0–17 form
 * three branches of six rows. Nodes 18–20 add one node per branch, supplied by CompanionFourthRow.
 * talent builds each node's metadata either from a legacy CompanionPerks perk or from the local
 * name and text tables. canLearn, requirement and learn check level, unspent points, branch
 * spending and parents before raising a rank. Stored data enters through savedRanks, which either
 * revises a saved mask or migrates a legacy perk-choice int, and the bonus helpers turn learned
 * legacy perks into numbers added to CompanionProgression's level-based values.
 */
package dev.corey.deviations.entity;

import dev.corey.deviations.Deviations;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class CompanionTalents {
    /**
     * level is the minimum companion level, branchPoints the ranks already needed anywhere in the
     * same branch, and parents the nodes of which at least one must have a rank; an empty array
     * means no parent is needed.
     */
    public record Talent(int id, String name, String description, int maxRank, int level, int branchPoints, int[] parents, Item icon) {
        public int branch() {
            return branchOf(id);
        }
    }

    /**
     * At two bits per node, the 21 nodes use bits 0–41 of the mask.
     */
    public static final int COUNT = 21;
    public static final int BRANCH_SIZE = 7;
    /**
     * Masks saved at this revision or later pass through revise unchanged.
     */
    public static final int REVISION = 10;
    // Legacy perk slot (tier * 2 + option) for each node, or -1 when the node has no legacy perk.
    private static final int[] LEGACY = {0, -1, 2, 4, -1, 10, 1, -1, 3, 5, -1, 11, 6, 7, 8, 9, -1, -1, -1, -1, -1};
    /**
     * BRANCHES, BUILD_TEXT, NAMES and TEXT are indexed by kind.ordinal(), so their row order must
     * follow the declaration order of CompanionKind.
     */
    private static final String[][] BRANCHES = {
        {"Prospector", "Quarryhand", "Deep Delver"},
        {"Woodworker", "Lodgekeeper", "Forester"},
        {"Harvester", "Homesteader", "Grower"},
        {"Marksman", "Guardian", "Trapper"},
        {"Angler", "Voyager", "Riverkeeper"}
    };
    private static final String[][] BUILD_TEXT = {
        {"Follow exposed veins and improve real ore drops.", "Gather building stone, carry supplies and handle rough ground.", "Sustain underground expeditions with deeper reserves, packed lunches and connected-ore rhythm."},
        {"Finish trees and choose logs or matching planks.", "Keep hauling safely, recover and escape threats.", "Collect real forest supplies and tend replanted saplings."},
        {"Find planting stock and improve mature crop yields.", "Maintain water supplies and turn spare seeds into compost.", "Grow seedlings, use real bone meal and water small crop clusters."},
        {"Land piercing shots and unlock energy-paid volleys.", "Weaken attackers, shield the owner and heal after hostile kills.", "Combine snares, pinning arrows and safer retreats."},
        {"Choose productive banks and improve fish catches.", "Conserve supplies, return cargo and recover with real food.", "Maintain fish habitats, find waterlogged bundles and uncover rare treasure."}
    };
    /**
     * Columns 0–5 are the nodes 1, 4, 7, 10, 16 and 17, through the col switch in talent.
     */
    private static final String[][] NAMES = {
        {"Wide Survey", "Ore Satchel", "Surefoot", "Ore Courier", "Deep Reserves", "Vein Rhythm"},
        {"Brushwork", "Trail Snack", "Barkguard", "Forest Ears", "Timber Shield", "Forest Renewal"},
        {"Seed Scout", "Water Wise", "Rich Compost", "Compost Circle", "Well Tended", "Garden Chorus"},
        {"Piercing Shot", "Quick Hands", "Covering Fire", "Safe Passage", "Tanglefoot", "Disarming Snare"},
        {"Long Cast", "Patient Current", "River Meal", "Dock Runner", "River Salvage", "Riverkeeper"}
    };
    /**
     * Columns follow the same node mapping as NAMES.
     */
    private static final String[][] TEXT = {
        {"Survey nearby gathering targets within 8 / 10 blocks instead of 6. The Bondstone work area is unchanged; this does not select staircase targets. Safe routes still apply.", "Increase the routine delivery threshold from 32 to 64 carried items and use all nine cargo slots. Complete drops must still fit; low energy still triggers an earlier return.", "+2 maximum health per rank.", "Return cargo along safe home routes 15% / 30% faster. Empty travel is unchanged.", "Mining targets below the Bondstone costs 1 / 2 less base energy. Applies to gathering and staircase work; mining never becomes free.", "Ore mining costs two less base energy; never free."},
        {"Open a natural low-canopy approach through up to 8 / 10 leaf blocks instead of 6. Placed leaves stay intact.", "Feeding one actual wheat or apple restores 20 energy and 20 mood, from your hand or the Feed button. Consumes the food; no XP.", "+2 maximum health per rank.", "Notice visible hostile enemies within 6 / 8 blocks instead of 4 and retreat along safe ground. Creeper warnings keep their separate safety range.", "Take 10% / 20% less melee damage on Work duty, including safe escapes. Projectiles and environmental damage are unchanged.", "From the third completed log of a tree, logging costs one less base energy."},
        {"Side-job foraging has a 50% / 100% chance to return planting stock for a selected crop. Still one item per forage.", "Carry four more watering uses per rank after a real refill.", "+2 maximum health per rank.", "With Composting On in More options, compost surplus home seeds every 15 / 8 seconds instead of 20. Keep 16 per type; each insertion costs 1 base energy. Ready bone meal grants no XP. Also permits composting on older builds without Rich Compost.", "Reduce each crop's watering cooldown by 15 seconds per rank.", "Watering makes one additional ordinary crop growth attempt. No extra XP; crops are never flooded."},
        {"Arrows pierce 1 / 2 additional hostile enemies. Each enemy can be hit once; friendly creatures remain safe.", "Nets and bee jars recharge 20% faster per rank. Their damage, duration and normal release costs are unchanged.", "+2 maximum health per rank.", "When a fresh hostile hit leaves the nearby owner below half health, grant Speed I for 3 / 6 seconds. Costs 4 base energy, 20-second cooldown, within 8 blocks. Stronger or longer Speed is preserved; no healing.", "Nets slow enemies for one extra second per rank.", "Retreat 18% faster on an existing safe route. Cannot defuse creepers."},
        {"Cast from safe dry banks up to 3 / 4 blocks from the water instead of 2. No faster fishing or unsafe routes.", "Completed catches cost one less base energy per rank; never free.", "+2 maximum health per rank.", "Return home 15% / 30% faster with any real cargo, including fish, sealed bundles and side-job supplies. Applies to delivery, recovery and recall along existing safe dry routes. Empty and outbound travel are unchanged.", "Each completed cast has a 5% / 10% chance to bring home a sealed Waterlogged Bundle alongside the fish. Common, uncommon or rare supplies; one roll per cast, complete cargo must fit. Open by using it; no extra XP.", "Two living cod/salmon form a rewarding shoal instead of three. Catch one extra fish, without consuming fish entities."}
    };

    /**
     * Ids 0–17 split into rows of six, so 13 gives branch 2; the fourth-row ids 18, 19 and 20 map
     * straight to branches 0, 1 and 2, so 19 gives branch 1.
     */
    public static int branchOf(int id) {
        return id < 18 ? id / 6 : id - 18;
    }

    private CompanionTalents() {
    }

    /**
     * Nodes whose ranks revise clears for masks saved before revision 2: nodes 1 and 10 for every
     * kind, and node 16 only for miners, beavers and fishers.
     */
    public static boolean changed(CompanionKind kind, int node) {
        return node == 1 || node == 10 || (node == 16 && (kind == CompanionKind.MINER || kind == CompanionKind.BEAVER || kind == CompanionKind.FISHER));
    }

    /**
     * The revision checks are cumulative rather than exclusive, so a mask at revision 0 runs every
     * applicable step in order and one at revision 9 runs only the last fisher step. Each step
     * either zeroes a node or caps it, which frees points for the owner to spend again.
     */
    public static long revise(CompanionKind kind, long mask, int revision) {
        if (revision >= REVISION) {
            return mask;
        }
        // Loops over every node and asks changed which ones to clear.
        if (revision < 2) {
            for (int i = 0; i < COUNT; i++) {
                if (changed(kind, i)) {
                    mask = withRank(mask, i, 0);
                }
            }
        }
        if (revision < 3) {
            mask = withRank(mask, 7, 0);
            mask = withRank(mask, 17, 0);
        }
        if (revision < 4 && kind == CompanionKind.MINER) {
            mask = withRank(mask, 11, 0);
        }
        if (revision < 5 && kind == CompanionKind.MINER) {
            // The ranks of nodes 9 and 13 trade places so that each rank stays with the same perk
            // once legacyId starts swapping those two nodes for miners.
            int longShift = rank(mask, 9), quarryHand = rank(mask, 13);
            mask = withRank(withRank(mask, 9, quarryHand), 13, longShift);
            // Node 8 maps to legacy slot 3, which legacyMaxRank limits to 2, while migrate writes
            // rank 3 for every low tier; the same cap recurs for each kind below.
            mask = withRank(mask, 8, Math.min(2, rank(mask, 8)));
            mask = withRank(withRank(mask, 16, 0), 20, 0);
        }
        if (revision < 6 && kind == CompanionKind.BEAVER) {
            mask = withRank(mask, 13, 0);
            mask = withRank(mask, 8, Math.min(2, rank(mask, 8)));
        }
        if (revision < 7 && kind == CompanionKind.FARMER) {
            mask = withRank(mask, 8, Math.min(2, rank(mask, 8)));
        }
        if (revision < 8 && kind == CompanionKind.RANGER) {
            mask = withRank(mask, 10, 0);
            mask = withRank(mask, 8, Math.min(2, rank(mask, 8)));
        }
        if (revision < 9 && kind == CompanionKind.FISHER) {
            mask = withRank(mask, 16, 0);
            mask = withRank(mask, 20, 0);
        }
        if (revision < 10 && kind == CompanionKind.FISHER) {
            mask = withRank(mask, 19, 0);
            mask = withRank(mask, 8, Math.min(2, rank(mask, 8)));
        }
        return mask;
    }

    /**
     * Rank 0, 1 or 2 on node 1 gives 6, 8 or 10 blocks.
     */
    public static int surveyRadius(long mask) {
        return 6 + rank(mask, 1) * 2;
    }

    /**
     * Only the carrying case is scaled: rank 2 on node 10 gives 1.0 + 0.30 = 1.3, and empty travel
     * always stays at 1.0.
     */
    public static double courierSpeed(long mask, boolean carrying) {
        return carrying ? 1.0 + rank(mask, 10) * 0.15 : 1.0;
    }

    public static String branchName(CompanionKind kind, int branch) {
        // Out-of-range branches are clamped, so branch 5 reads the third branch rather than
        // failing.
        return BRANCHES[kind.ordinal()][Math.clamp(branch, 0, 2)];
    }

    public static String branchSummary(CompanionKind kind, int branch) {
        return BUILD_TEXT[kind.ordinal()][Math.clamp(branch, 0, 2)];
    }

    /**
     * Reads bits node*2 and node*2+1. Any node outside 0..20, including the -1 that legacyNode
     * returns, reads as rank 0, which the hasLegacy methods rely on.
     */
    public static int rank(long mask, int node) {
        return node >= 0 && node < COUNT ? (int) ((mask >>> (node * 2)) & 3L) : 0;
    }

    /**
     * Clears the node's two bits before setting them; callers pass ranks from 0 to 3 and nodes
     * from 0 to 20.
     */
    private static long withRank(long mask, int node, int rank) {
        return (mask & ~(3L << (node * 2))) | ((long) rank << (node * 2));
    }

    /**
     * For miners, nodes 9 and 13 read each other's LEGACY entry, so miner node 9 is legacy slot 7
     * and node 13 is slot 5.
     */
    private static int legacyId(CompanionKind kind, int node) {
        return LEGACY[kind == CompanionKind.MINER ? (node == 9 ? 13 : node == 13 ? 9 : node) : node];
    }

    /**
     * Slot 3 allows 2 ranks, the other slots of tiers 0–2 allow 3, and slots of tiers 3–5 allow 1;
     * for example slot 5 (tier 2) gives 3 and slot 8 (tier 4) gives 1.
     */
    private static int legacyMaxRank(CompanionKind kind, int old) {
        return old == 3 ? 2 : old / 2 < 3 ? 3 : 1;
    }

    /**
     * Reads LEGACY directly, without the miner swap, and returns the first matching node or -1;
     * migrate depends on this layout and relies on revise to apply the miner swap afterwards.
     */
    public static int legacyNode(int tier, int option) {
        int old = tier * 2 + option;
        for (int i = 0; i < COUNT; i++) if (LEGACY[i] == old) return i;
        return -1;
    }

    /**
     * Rejects a null kind, tiers outside 0–5 and options other than 0 or 1, then searches with the
     * kind-aware legacyId.
     */
    public static int legacyNode(CompanionKind kind, int tier, int option) {
        if (kind == null || tier < 0 || tier >= 6 || option < 0 || option > 1) {
            return -1;
        }
        int old = tier * 2 + option;
        for (int i = 0; i < COUNT; i++) if (legacyId(kind, i) == old) return i;
        return -1;
    }

    /**
     * Nodes 18–20 are delegated to CompanionFourthRow; the rest are built here from their row,
     * branch and legacy slot.
     */
    public static Talent talent(CompanionKind kind, int node) {
        if (node < 0 || node >= COUNT) {
            return null;
        }
        if (node >= 18) {
            return CompanionFourthRow.talent(kind, node);
        }
        int row = node % 6, branch = node / 6, old = legacyId(kind, node);
        // Row 2 depends on row 0, row 3 on row 1, row 4 on either row 2 or row 3, and row 5 on row
        // 4; rows 0 and 1 are roots.
        int[] parents = switch (row) {
            case 2 -> new int[]{branch * 6};
            case 3 -> new int[]{branch * 6 + 1};
            case 4 -> new int[]{branch * 6 + 2, branch * 6 + 3};
            case 5 -> new int[]{branch * 6 + 4};
            default -> new int[0];
        };
        // Default branch spending needed: 0 for rows 0–1, 2 for rows 2–3, and 5 and 8 for rows 4
        // and 5, lowered to 2 and 5 in branch 2 (nodes 16 and 17).
        int points = row < 2 ? 0 : row < 4 ? 2 : row == 4 ? (branch == 2 ? 2 : 5) : (branch == 2 ? 5 : 8);
        // Per-kind overrides follow. In branch 2, rows 2–3 are nodes 14 and 15, so those need only
        // 1 point for every kind, and node 17 needs 4.
        if (kind == CompanionKind.MINER) {
            if (branch == 2 && row >= 2 && row <= 3) {
                points = 1;
            } else if (node == 17) {
                points = 4;
            } else if (node == 11) {
                points = 6;
            } else if (node == 10) {
                points = 3;
            } else if (node == 5) {
                points = 7;
            }
        }
        if (kind == CompanionKind.BEAVER) {
            if (branch == 2 && row >= 2 && row <= 3) {
                points = 1;
            } else if (node == 17) {
                points = 4;
            } else if (node == 5) {
                points = 7;
            }
        }
        if (kind == CompanionKind.FARMER) {
            if (branch == 2 && row >= 2 && row <= 3) {
                points = 1;
            } else if (node == 17) {
                points = 4;
            }
        }
        if (kind == CompanionKind.RANGER) {
            if (branch == 2 && row >= 2 && row <= 3) {
                points = 1;
            } else if (node == 17) {
                points = 4;
            }
        }
        if (kind == CompanionKind.FISHER) {
            if (branch == 2 && row >= 2 && row <= 3) {
                points = 1;
            } else if (node == 17) {
                points = 4;
            }
        }
        // Legacy nodes take name, text, level and icon from the perk for tier old / 2 and option
        // old % 2; only multi-rank tiers 0–2 get the full-bonus note.
        if (old >= 0) {
            CompanionPerks.Perk perk = CompanionPerks.choice(kind, old / 2, old % 2);
            int max = legacyMaxRank(kind, old);
            return new Talent(node, perk.name(), perk.tooltipDescription() + (old / 2 < 3 ? " Full bonus at rank " + max + "." : ""), max, CompanionPerks.levelForTier(old / 2), points, parents, legacyIcon(kind, old / 2, old % 2));
        }
        // Nodes without a legacy perk take their name, text and icon from the column index below.
        int col = switch (node) { case 1 -> 0; case 4 -> 1; case 7 -> 2; case 10 -> 3; case 16 -> 4; default -> 5; };
        // Node 17 is single-rank, as is node 4 for miners and beavers; every other non-legacy node
        // has two ranks.
        int max = node == 17 || (node == 4 && (kind == CompanionKind.MINER || kind == CompanionKind.BEAVER)) ? 1 : 2;
        // Nodes 7 and 17 take their text from CompanionSpecializations, and the beaver lines below
        // replace even that.
        String text = node == 7 ? CompanionSpecializations.utilityText(kind) : node == 17 ? CompanionSpecializations.capstoneText(kind) : TEXT[kind.ordinal()][col];
        if (kind == CompanionKind.BEAVER && node == 7) {
            text = "Take 25% / 50% less projectile damage on Work duty, including empty trips and safe escapes. Melee and environmental damage are unchanged.";
        }
        if (kind == CompanionKind.BEAVER && node == 17) {
            text = "After a successful enabled replant, use up to 2 real bone meal from home when Use bone meal is On in More options. Each successful use costs 1 base energy; no extra XP or invented saplings. Growth is not guaranteed.";
        }
        // Required level: node 17 needs 18, node 7 needs 6, node 16 needs 15 for every kind
        // listed, nodes 4 and 10 (row 4) need 10, and node 1 needs 1.
        return new Talent(node, NAMES[kind.ordinal()][col], text, max, node == 17 ? 18 : node == 7 ? 6 : (kind == CompanionKind.MINER || kind == CompanionKind.BEAVER || kind == CompanionKind.FARMER || kind == CompanionKind.RANGER || kind == CompanionKind.FISHER) && node == 16 ? 15 : row == 4 ? 10 : 1, points, parents, newIcon(kind, col));
    }

    /**
     * For option 1 in tiers 0–2 the icon depends only on the tier and is shared by all kinds;
     * other slots use the per-kind choice below.
     */
    public static Item legacyIcon(CompanionKind kind, int tier, int option) {
        if (option == 1 && tier < 3) {
            return tier == 0 ? Items.BREAD : tier == 1 ? Items.CAMPFIRE : Items.HONEY_BOTTLE;
        }
        return switch (kind) {
            case MINER -> tier == 5 ? (option == 0 ? Items.DIAMOND : Items.COBBLESTONE) : (tier == 3 && option == 1 ? Items.STONE : tier == 4 ? Items.RAW_GOLD : Items.IRON_PICKAXE);
            case BEAVER -> tier == 5 && option == 0 ? Items.OAK_PLANKS : tier == 3 && option == 1 ? Items.OAK_SAPLING : tier == 4 && option == 0 ? Items.APPLE : Items.OAK_LOG;
            case FARMER -> tier == 4 && option == 1 ? Items.BONE_MEAL : tier == 3 && option == 0 || tier == 5 && option == 1 ? Items.WHEAT_SEEDS : Items.IRON_HOE;
            case RANGER -> tier == 4 && option == 0 ? Items.SPYGLASS : tier == 5 && option == 1 ? Items.SHIELD : tier == 4 ? Items.COBWEB : Items.BOW;
            case FISHER -> tier == 3 ? Items.CLOCK : tier == 5 && option == 0 ? Items.COD : Items.FISHING_ROD;
        };
    }

    /**
     * col is the same 0–5 column used for NAMES; columns 2 and 3 are picked per kind first, and
     * the remaining columns fall through to the last switch.
     */
    private static Item newIcon(CompanionKind kind, int col) {
        if (col == 2) {
            return switch (kind) { case MINER -> Items.LEATHER_BOOTS; case BEAVER -> Items.SHIELD; case FARMER -> Items.COMPOSTER; case RANGER -> Items.ARROW; case FISHER -> Items.COD; };
        }
        if (col == 3) {
            return switch (kind) { case MINER -> Items.MINECART; case BEAVER -> Items.RABBIT_FOOT; case FARMER -> Items.COMPOSTER; case RANGER -> Items.SHIELD; case FISHER -> Items.BARREL; };
        }
        return switch (kind) {
            case MINER -> col == 0 ? Items.SPYGLASS : col == 1 ? Items.CHEST : col == 4 ? Items.HONEY_BOTTLE : Items.DIAMOND_PICKAXE;
            case BEAVER -> col == 0 ? Items.SHEARS : col == 1 ? Items.APPLE : col == 4 ? Items.IRON_CHESTPLATE : Items.STRIPPED_OAK_LOG;
            case FARMER -> col == 1 ? Items.WATER_BUCKET : col == 4 ? Items.POTION : col == 5 ? Items.SUNFLOWER : Items.WHEAT_SEEDS;
            case RANGER -> col == 1 || col == 4 ? Items.COBWEB : col == 5 ? Items.LEATHER_BOOTS : Items.ARROW;
            case FISHER -> col == 0 ? Items.FISHING_ROD : col == 1 ? Items.COOKED_COD : col == 4 ? Deviations.RIVER_BUNDLE_COMMON : Items.SALMON;
        };
    }

    /**
     * Counts ranks on all 21 nodes, the fourth row included, so each rank costs one point.
     */
    public static int spent(long mask) {
        int total = 0; for (int i = 0; i < COUNT; i++) total += rank(mask, i); return total;
    }

    /**
     * One point per level, with the level clamped to 1–20; level 25 with 18 ranks spent leaves 2,
     * and overspending gives 0 rather than a negative value.
     */
    public static int available(long mask, int level) {
        return Math.max(0, Math.clamp(level, 1, 20) - spent(mask));
    }

    /**
     * Uses branchOf, so fourth-row nodes count toward their branch, and so do the node's own
     * earlier ranks.
     */
    public static int branchSpent(long mask, int branch) {
        int total = 0; for (int i = 0; i < COUNT; i++) if (branchOf(i) == branch) total += rank(mask, i); return total;
    }

    /**
     * A rank can be added only if the node exists, a point is unspent, the node is below its max
     * rank, the level is high enough, the branch has enough spending, and at least one parent has
     * a rank.
     */
    public static boolean canLearn(CompanionKind kind, long mask, int level, int node) {
        Talent t = talent(kind, node);
        return t != null && available(mask, level) > 0 && rank(mask, node) < t.maxRank() && level >= t.level()
            && branchSpent(mask, t.branch()) >= t.branchPoints()
            && (t.parents().length == 0 || Arrays.stream(t.parents()).anyMatch(parent -> rank(mask, parent) > 0));
    }

    /**
     * Reports the first unmet condition in a fixed order, checking for unspent points last; the
     * remaining checks mirror canLearn, so the final message appears exactly when canLearn is
     * true.
     */
    public static String requirement(CompanionKind kind, long mask, int level, int node) {
        Talent t = talent(kind, node);
        if (t == null) return "Unknown talent";
        if (rank(mask, node) >= t.maxRank()) return "Fully learned";
        if (level < t.level()) return "Requires level " + t.level();
        if (branchSpent(mask, t.branch()) < t.branchPoints()) return "Requires " + t.branchPoints() + " points in " + branchName(kind, t.branch());
        if (t.parents().length > 0 && Arrays.stream(t.parents()).noneMatch(parent -> rank(mask, parent) > 0)) {
            // Lists every parent's name joined with "or", since any one of them is enough.
            return "Requires " + String.join(" or ", Arrays.stream(t.parents()).mapToObj(parent -> talent(kind, parent).name()).toList());
        }
        if (available(mask, level) == 0) return "No unspent talent points";
        return "Spend 1 point for the next rank";
    }

    public static long learn(CompanionKind kind, long mask, int level, int node) {
        // An illegal request returns the mask unchanged instead of failing.
        return canLearn(kind, mask, level, node) ? withRank(mask, node, rank(mask, node) + 1) : mask;
    }

    /**
     * Turns a legacy perk-choice int into a mask. For each tier, a selected value above 0 means
     * option selected - 1, and that node gets rank 3 for tiers 0–2 and rank 1 for tiers 3–5. The
     * result uses the unswapped LEGACY layout, and savedRanks passes it through every revise step.
     */
    public static long migrate(CompanionKind kind, int old, int level) {
        long result = 0;
        for (int tier = 0; tier < 6; tier++) {
            int selected = CompanionPerks.selected(CompanionPerks.sanitize(old, level), tier);
            if (selected > 0) {
                int node = legacyNode(tier, selected - 1);
                result = withRank(result, node, tier < 3 ? 3 : 1);
            }
        }
        return result;
    }

    public static long savedRanks(CompanionKind kind, Optional<Long> saved, int revision, int choices, int level) {
        // A present mask is revised from its own revision; a missing one is migrated from the
        // legacy choices and revised from revision 0, so every per-kind fix applies to it as well.
        return revise(kind, saved.orElseGet(() -> migrate(kind, choices, level)), saved.isPresent() ? revision : 0);
    }

    /**
     * Drops ranks on nodes above the level, caps each node at its max rank, and then trims
     * spending to the clamped level. Parents and branch points are not rechecked.
     */
    public static long sanitize(CompanionKind kind, long mask, int level) {
        long clean = 0;
        for (int i = 0; i < COUNT; i++) {
            Talent t = talent(kind, i);
            if (level >= t.level()) clean = withRank(clean, i, Math.min(t.maxRank(), rank(mask, i)));
        }
        // Removes ranks one at a time, starting from node 20 and working down, so fourth-row and
        // later nodes lose points first until spending fits.
        for (int i = COUNT - 1; spent(clean) > Math.clamp(level, 1, 20) && i >= 0; i--) {
            while (rank(clean, i) > 0 && spent(clean) > Math.clamp(level, 1, 20)) clean = withRank(clean, i, rank(clean, i) - 1);
        }
        return clean;
    }

    /**
     * Uses the unswapped layout; an unmapped slot gives node -1, which rank reads as 0 and so
     * yields false.
     */
    public static boolean hasLegacy(long mask, int tier, int option) {
        return rank(mask, legacyNode(tier, option)) > 0;
    }

    public static boolean hasLegacy(CompanionKind kind, long mask, int tier, int option) {
        return rank(mask, legacyNode(kind, tier, option)) > 0;
    }

    /**
     * Packs two bits per tier: 1 when option 0 is learned, 2 when only option 1 is, and 0 when
     * neither is. Option 0 wins if both are learned, so tier 5 option 0 sets bit 10.
     */
    public static int legacyProjection(long mask) {
        int result = 0;
        for (int tier = 0; tier < 6; tier++) {
            if (hasLegacy(mask, tier, 0)) {
                result |= 1 << tier * 2;
            } else if (hasLegacy(mask, tier, 1)) {
                result |= 2 << tier * 2;
            }
        }
        return result;
    }

    /**
     * The same packing, but through the kind-aware lookup with the miner swap.
     */
    public static int legacyProjection(CompanionKind kind, long mask) {
        int result = 0;
        for (int tier = 0; tier < 6; tier++) {
            if (hasLegacy(kind, mask, tier, 0)) {
                result |= 1 << tier * 2;
            } else if (hasLegacy(kind, mask, tier, 1)) {
                result |= 2 << tier * 2;
            }
        }
        return result;
    }

    public static String rankDetails(CompanionKind kind, long mask, int node) {
        int old = legacyId(kind, node);
        // Only multi-rank legacy nodes (tiers 0–2) show rank details; every other node gets an
        // empty string.
        if (old < 0 || old / 2 >= 3) return "";
        CompanionPerks.Perk perk = CompanionPerks.choice(kind, old / 2, old % 2);
        Talent t = talent(kind, node);
        int r = rank(mask, node);
        // Integer division splits the perk amount across ranks; an amount of 10 with max rank 3
        // gives 3 at rank 1 and 6 at rank 2.
        int current = perk.amount() * r / t.maxRank();
        int next = perk.amount() * Math.min(t.maxRank(), r + 1) / t.maxRank();
        String unit = perk.effect() == CompanionPerks.Effect.MAX_ENERGY ? " energy" : "%";
        // The next-rank part is left off at max rank, and the text starts with a newline to append
        // to a tooltip.
        return "\nCurrent bonus: " + current + unit + (r < t.maxRank() ? " / Next rank: " + next + unit : "");
    }

    /**
     * Sums each learned legacy perk with a matching effect, scaled by rank / max rank with integer
     * division. Non-legacy nodes never add to these bonuses.
     */
    public static int bonus(CompanionKind kind, long mask, CompanionPerks.Effect effect) {
        int sum = 0;
        for (int i = 0; i < COUNT; i++) {
            int old = legacyId(kind, i), r = rank(mask, i);
            if (old < 0 || r == 0) continue;
            CompanionPerks.Perk perk = CompanionPerks.choice(kind, old / 2, old % 2);
            if (perk.effect() == effect) sum += perk.amount() * r / legacyMaxRank(kind, old);
        }
        // Beavers with tier 5 option 1 learned get a flat 15 extra energy saving on top of the
        // summed perks.
        if (kind == CompanionKind.BEAVER && effect == CompanionPerks.Effect.ENERGY_SAVING && hasLegacy(kind, mask, 5, 1)) {
            sum += 15;
        }
        // Energy saving is capped at 75; every other effect is returned uncapped.
        return effect == CompanionPerks.Effect.ENERGY_SAVING ? Math.min(75, sum) : sum;
    }

    public static int maxEnergy(CompanionKind kind, long mask, int level) {
        return CompanionProgression.maxEnergy(level) + bonus(kind, mask, CompanionPerks.Effect.MAX_ENERGY);
    }

    public static int recoveryBonus(CompanionKind kind, long mask, int level) {
        return CompanionProgression.recoverySpeedBonusPercent(level) + bonus(kind, mask, CompanionPerks.Effect.RECOVERY_SPEED);
    }

    public static int recoveryUnits(CompanionKind kind, long mask, int level, boolean comfortable) {
        // Comfortable recovery uses a factor of 3 instead of 2, so a 20% bonus gives 3 * 120 = 360
        // units.
        return (comfortable ? 3 : 2) * (100 + recoveryBonus(kind, mask, level));
    }

    public static int workBonus(CompanionKind kind, long mask, int level) {
        // Rangers get no level-based work speed, only work-speed perks.
        return (kind == CompanionKind.RANGER ? 0 : CompanionProgression.workSpeedBonusPercent(level)) + bonus(kind, mask, CompanionPerks.Effect.WORK_SPEED);
    }

    public static int workTicks(int base, CompanionKind kind, long mask, int level) {
        return CompanionPerks.scaledTicks(base, workBonus(kind, mask, level));
    }

    public static int arrowBonus(long mask, int level) {
        // Always reads perks as a ranger, whatever kind owns the mask.
        return CompanionProgression.arrowDamageBonusPercent(level) + bonus(CompanionKind.RANGER, mask, CompanionPerks.Effect.ARROW_DAMAGE);
    }

    public static int healthBonus(long mask) {
        return 0;
    }
}
