/*
 * Serves a bondstone's screen with two tabs: a 27-slot storage grid with the player's inventory,
 * and a companion roster that reports each kind's status and two ingredient counts. On the server
 * the menu wraps the block entity, which acts as both the container and the source of live data
 * values. On the client it is built without a block entity, using a placeholder container and a
 * plain data array that syncing fills. Slot activity, clicks and shift-clicks all follow the
 * synced tab value at index 0. Button presses switch tabs or summon a companion, and the server
 * decides both.
 */
package dev.corey.deviations.menu;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.block.ContainmentBlockEntity;
import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.recruitment.CompanionRecruitment;
import dev.corey.deviations.recruitment.CompanionRoster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Bondstone storage and companion roster tabs. */
public final class BondstoneMenu extends AbstractContainerMenu {
    public static final int STORAGE_TAB = 0;
    public static final int COMPANIONS_TAB = 1;
    public static final int SUMMON_BASE = 10;

    private static final int FIELDS = 3;
    /**
     * Holds one tab value, then three values per companion kind: roster status, then the counts of
     * ingredients 0 and 1. Two kinds, for example, would give 1 + 2 * 3 = 7 values.
     */
    private static final int DATA_COUNT = 1 + CompanionKind.values().length * FIELDS;

    private final ContainmentBlockEntity home;
    private final Container storage;
    private final ContainerData data;
    private int tab = COMPANIONS_TAB;

    public BondstoneMenu(int id, Inventory inventory) { this(id, inventory, null); }

    public BondstoneMenu(int id, Inventory inventory, ContainmentBlockEntity home) {
        super(Deviations.BONDSTONE_MENU, id);
        this.home = home;
        storage = home == null ? new SimpleContainer(27) : home;
        data = home == null ? new SimpleContainerData(DATA_COUNT) : new ContainerData() {
            @Override public int get(int index) {
                if (index == 0) return tab;
                // Index 5 maps to kind ordinal (5 - 1) / 3 = 1 and field (5 - 1) % 3 = 1, which is
                // that kind's count of ingredient 0.
                CompanionKind kind = CompanionKind.values()[(index - 1) / FIELDS];
                int field = (index - 1) % FIELDS;
                if (field == 0) return CompanionRoster.get(((ServerLevel) inventory.player.level()).getServer())
                        .status(inventory.player.getUUID(), kind);
                // Counts are capped at Short.MAX_VALUE so a large stockpile still fits in the
                // synced value.
                return Math.min(Short.MAX_VALUE, CompanionRecruitment.count(inventory.player, kind, field - 1));
            }
            @Override public void set(int index, int value) { /* server-authored state */ }
            @Override public int getCount() { return DATA_COUNT; }
        };
        // The client array starts at zero, which is the storage tab, so index 0 is set to the
        // companions tab to match the server field's starting value.
        if (home == null) data.set(STORAGE_TAB, COMPANIONS_TAB);
        addDataSlots(data);

        // Storage takes menu slots 0–26, the main inventory (indices 9–35) takes 27–53 and the
        // hotbar takes 54–62; quickMoveStack relies on these ranges.
        for (int row = 0; row < 3; row++) for (int column = 0; column < 9; column++) {
            addTabSlot(storage, column + row * 9, 100 + column * 18, 43 + row * 18);
        }
        for (int row = 0; row < 3; row++) for (int column = 0; column < 9; column++) {
            addTabSlot(inventory, column + row * 9 + 9, 100 + column * 18, 129 + row * 18);
        }
        for (int column = 0; column < 9; column++) addTabSlot(inventory, column, 100 + column * 18, 187);
    }

    private void addTabSlot(Container container, int index, int x, int y) {
        addSlot(new Slot(container, index, x, y) {
            // Every slot, the player's inventory included, is hidden and inert off the storage
            // tab.
            @Override public boolean isActive() { return tab() == STORAGE_TAB; }
        });
    }

    public int tab() { return data.get(STORAGE_TAB); }
    /**
     * Mirrors the server getter's layout: kind ordinal 1 reads its status at index 4 and its
     * ingredient 1 count at 2 + 3 + 1 = 6.
     */
    public int status(CompanionKind kind) { return data.get(1 + kind.ordinal() * FIELDS); }
    public int count(CompanionKind kind, int ingredient) { return data.get(2 + kind.ordinal() * FIELDS + ingredient); }

    /** Preflight from synchronized data only; the server decides when summoning. */
    public boolean ready(CompanionKind kind) {
        if (status(kind) != 0) return false;
        for (int i = 0; i < 2; i++) {
            if (count(kind, i) < CompanionRecruitment.required(kind, i)) return false;
        }
        return true;
    }

    /**
     * A client copy without a home is always valid.
     */
    @Override public boolean stillValid(Player player) { return home == null || CompanionRecruitment.validHome(player, home); }

    @Override public boolean clickMenuButton(Player player, int id) {
        if (home == null || !stillValid(player)) return false;
        if (id == STORAGE_TAB || id == COMPANIONS_TAB) {
            // A tab switch is refused while an item is on the cursor, because leaving the storage
            // tab deactivates every slot while the item is still held.
            if (!getCarried().isEmpty()) return false;
            tab = id;
            broadcastChanges();
            return true;
        }
        // Summon ids are SUMMON_BASE plus the kind ordinal, so id 11 summons ordinal 1; summons
        // are accepted only while the server's tab is the companions tab.
        if (tab != COMPANIONS_TAB || id < SUMMON_BASE || id >= SUMMON_BASE + CompanionKind.values().length) return false;
        boolean result = CompanionRecruitment.summon(player, home, CompanionKind.values()[id - SUMMON_BASE]);
        // Broadcasts even after a failed summon so status and counts resync.
        broadcastChanges();
        return result;
    }

    @Override
    public void clicked(int slot, int button, ContainerInput input, Player player) {
        if (tab() == STORAGE_TAB && stillValid(player)) super.clicked(slot, button, input, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (tab() != STORAGE_TAB || !stillValid(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack original = slot.getItem();
        ItemStack copy = original.copy();
        // Storage items go to player slots 27–62, filled from the hotbar end; player items go into
        // storage starting at slot 0. moveItemStackTo shrinks original in place, so an emptied
        // stack clears the slot.
        if (index < 27) {
            if (!moveItemStackTo(original, 27, 63, true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(original, 0, 27, false)) return ItemStack.EMPTY;
        if (original.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, original);
        return copy;
    }
}
