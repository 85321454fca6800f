/*
 * Runs the fishing settings screen for an otter companion. It syncs the fishing radius and the
 * secondary work mode to the screen and applies button clicks to the entity. With a companion, the
 * data slots read live values from the entity. Without one, they only hold what sync delivers.
 * Each click is checked for validity, then offered to the shared secondary-mode buttons, then
 * matched against the return and radius buttons.
 */
package dev.corey.deviations.menu;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.entity.DeviationEntity;
import dev.corey.deviations.entity.SecondaryWorkMode;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/** Otter fishing settings. */
public final class FishingSettingsMenu extends AbstractContainerMenu implements JobSettingsControls {
	/** Buttons are the range in chunks, one through four. */
	public static final int RADIUS_BUTTON = 100;

	/**
	 * Null when the menu comes from the two-argument constructor. In that case clickMenuButton
	 * refuses every click, and stillValid always passes.
	 */
	private final DeviationEntity otter;
	private final ContainerData data;
	private final JobSettingsMode jobPreference;

	public FishingSettingsMenu(final int id, final Inventory playerInventory) {
		this(id, playerInventory, null);
	}

	public FishingSettingsMenu(final int id, final Inventory playerInventory, final DeviationEntity otter) {
		super(Deviations.FISHING_SETTINGS, id);
		this.otter = otter;
		this.data = otter == null ? new SimpleContainerData(1) : new ContainerData() {
			// Slot 0 reports the radius only while the companion is still a fisher, and 0
			// otherwise. Writes are ignored, so synced values never reach the entity.
			@Override public int get(final int slot) { return slot == 0 && FishingSettingsMenu.this.otter.isFisher() ? FishingSettingsMenu.this.otter.fishing().radius() : 0; }
			@Override public void set(final int slot, final int value) { }
			@Override public int getCount() { return 1; }
		};
		// Both constructors reach this point in the same order, so the radius slot and the mode
		// slot get matching indices on either side.
		this.addDataSlots(this.data);
		this.jobPreference = new JobSettingsMode(otter);
		this.addDataSlot(this.jobPreference);
	}

	public int radius() {
		return this.data.get(0);
	}

	@Override
	public SecondaryWorkMode secondaryMode() {
		return this.jobPreference.mode();
	}

	public boolean controls(final DeviationEntity candidate) {
		return this.otter == candidate;
	}

	@Override
	public boolean stillValid(final Player player) {
		return this.otter == null || (this.otter.isFisher() && this.otter.canManage(player));
	}

	@Override
	public boolean clickMenuButton(final Player player, final int id) {
		if (this.otter == null || !this.stillValid(player)) {
			return false;
		}
		if (JobSettingsMode.choose(this.otter, player, this, id)) {
			this.broadcastChanges();
			return true;
		}
		if (id == CompanionDetailsMenu.RETURN_TO_DETAILS) {
			this.otter.openDetails(player);
			return true;
		} else if (id >= RADIUS_BUTTON && id < RADIUS_BUTTON + 4) {
			// Buttons 100 to 103 map to 16, 32, 48 or 64 blocks. For example, id 102 gives 16 * 3
			// = 48.
			this.otter.fishing().configure(16 * (id - RADIUS_BUTTON + 1));
			this.broadcastChanges();
			return true;
		}
		return false;
	}

	@Override
	public ItemStack quickMoveStack(final Player player, final int index) {
		return ItemStack.EMPTY;
	}
}
