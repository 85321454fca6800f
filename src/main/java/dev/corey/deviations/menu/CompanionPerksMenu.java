/*
 * Syncs a companion's kind, experience and 21 talent ranks to the perk-card screen, and turns
 * button clicks into talent, perk and reset requests on that companion. With a companion, the data
 * slots read live from the entity. With none, a plain 23-slot store receives the synced values,
 * which the getters clamp before decoding. Button ids fall into separate ranges, and a click is
 * refused unless the companion exists, the player has this menu open and can still manage the
 * companion.
 */
package dev.corey.deviations.menu;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.CompanionPerks;
import dev.corey.deviations.entity.CompanionProgression;
import dev.corey.deviations.entity.CompanionTalents;
import dev.corey.deviations.entity.DeviationEntity;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/** Lightweight permission gateway for the companion's perk-card window. */
public final class CompanionPerksMenu extends AbstractContainerMenu {
    public static final int CHOICE_BUTTON = 100;
    public static final int BACK_BUTTON = 200;
    public static final int TALENT_BUTTON = 300;
    public static final int RESET_BUTTON = 500;
    /**
     * Slot 0 holds the kind ordinal, slot 1 the experience, and slots 2 to 22 the ranks of talent
     * nodes 0 to 20.
     */
    private static final int DATA_COUNT = 23;

    private final DeviationEntity companion;
    private final ContainerData data;

    public CompanionPerksMenu(int id, Inventory inventory) { this(id, inventory, null); }

    public CompanionPerksMenu(int id, Inventory inventory, DeviationEntity companion) {
        super(Deviations.COMPANION_PERKS_MENU, id);
        this.companion = companion;
        // The live view ignores set, so changes reach the entity only through the click handlers.
        this.data = companion == null ? new SimpleContainerData(DATA_COUNT) : new ContainerData() {
            @Override public int get(int index) {
                return switch (index) {
                    case 0 -> companion.kind().ordinal();
                    case 1 -> companion.getExperience();
                    // Index 5, for example, reports the rank of node 3.
                    default -> index >= 2 && index < DATA_COUNT ? companion.talentRank(index - 2) : 0;
                };
            }
            @Override public void set(int index, int value) { }
            @Override public int getCount() { return DATA_COUNT; }
        };
        addDataSlots(data);
    }

    public CompanionKind kind() {
        // Clamping keeps an out-of-range synced ordinal from indexing past the enum values.
        return CompanionKind.values()[Math.clamp(data.get(0), 0, CompanionKind.values().length - 1)];
    }

    public int experience() { return CompanionProgression.clampExperience(data.get(1)); }

    public int level() { return CompanionProgression.level(experience()); }

    /** Packs the synced ranks of the 21 talent nodes, two bits per node. */
    public long talentRanks() {
        long ranks = 0;
        for (int node = 0; node < 21; node++) {
            // Each rank is clamped to 0..3 so it fits two bits; node 3 at rank 2 contributes 2 <<
            // 6 = 128. The long cast matters because node 20 shifts by 40 bits.
            ranks |= (long) Math.clamp(data.get(node + 2), 0, 3) << (node * 2);
        }
        return ranks;
    }

    public int rank(int node) { return CompanionTalents.rank(talentRanks(), node); }

    public boolean canLearn(int node) {
        return CompanionTalents.canLearn(kind(), talentRanks(), level(), node);
    }

    /** Legacy two-bit projection of the talent ranks. */
    public int perkChoices() { return CompanionTalents.legacyProjection(kind(), talentRanks()); }

    public int selected(int tier) { return CompanionPerks.selected(perkChoices(), tier); }

    public int availablePerks() { return CompanionTalents.available(talentRanks(), level()); }

    /**
     * A tier can be chosen when either of its two legacy talent nodes can be learned; tiers
     * outside 0 to 5 are rejected first.
     */
    public boolean canChoose(int tier) {
        return tier >= 0 && tier < 6 && (canLearn(CompanionTalents.legacyNode(kind(), tier, 0))
                || canLearn(CompanionTalents.legacyNode(kind(), tier, 1)));
    }

    public boolean controls(DeviationEntity entity) { return companion != null && companion == entity; }

    /**
     * Without a companion the menu is always treated as valid.
     */
    public boolean stillValid(Player player) { return companion == null || companion.canManage(player); }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The containerMenu check refuses clicks aimed at a menu the player no longer has open.
        if (companion == null || player.containerMenu != this || !stillValid(player)) return false;
        if (id == BACK_BUTTON) { companion.openDetails(player); return true; }
        if (id == RESET_BUTTON) {
            boolean done = companion.resetTalents(player);
            // Pushes the synced ranks whether or not the reset succeeded.
            broadcastChanges();
            return done;
        }
        // Ids 300 to 320 map to nodes 0 to 20, e.g. 305 tries to learn node 5.
        if (id >= TALENT_BUTTON && id < TALENT_BUTTON + 21) {
            boolean done = companion.learnTalent(player, id - TALENT_BUTTON);
            broadcastChanges();
            return done;
        }
        // Six tiers with two choices each.
        int encoded = id - CHOICE_BUTTON;
        // Ids 100 to 111 decode to a tier and an option, e.g. 107 gives encoded 7, tier 3, option
        // 1; ids outside that range are refused.
        if (encoded < 0 || encoded >= 12) return false;
        int tier = encoded / 2;
        // Unlike the talent and reset paths, data is broadcast only when both the tier check and
        // choosePerk succeed.
        if (!canChoose(tier) || !companion.choosePerk(player, tier, encoded % 2)) {
            return false;
        }
        broadcastChanges();
        return true;
    }
}
