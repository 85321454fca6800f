/*
 * Keeps a companion's secondary work mode in one synced data slot and handles the secondary-mode
 * buttons for every job menu. With a companion, get reads the entity and set is ignored. Without
 * one, the slot just stores the synced value, and mode turns it back into a SecondaryWorkMode.
 */
package dev.corey.deviations.menu;

import dev.corey.deviations.entity.DeviationEntity;
import dev.corey.deviations.entity.SecondaryWorkMode;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;

/** Synced secondary work mode and its buttons, shared by every job. */
final class JobSettingsMode extends DataSlot {
	static final int FIRST_BUTTON = 220;
	private final DeviationEntity companion;
	private int synced;

	JobSettingsMode(final DeviationEntity companion) {
		this.companion = companion;
	}

	@Override
	public int get() {
		return this.companion == null ? this.synced : this.companion.secondaryMode().id();
	}

	@Override
	public void set(final int value) {
		if (this.companion == null) this.synced = value;
	}

	SecondaryWorkMode mode() {
		return SecondaryWorkMode.byId(this.get());
	}

	/** Applies only secondary-work clicks made through the player's open menu. */
	static boolean choose(final DeviationEntity companion, final Player player, final AbstractContainerMenu menu, final int id) {
		// Only ids 220 to 222 are handled, with 220 mapping to mode id 0. A choice equal to the
		// current mode is still reported as handled.
		if (id < FIRST_BUTTON || id >= FIRST_BUTTON + 3
				|| player.containerMenu != menu || !companion.canManage(player)) return false;
		final var choice = SecondaryWorkMode.byId(id - FIRST_BUTTON);
		if (choice != companion.secondaryMode()) companion.configureSecondaryMode(choice);
		return true;
	}
}
