package dev.corey.deviations.menu;

import dev.corey.deviations.entity.SecondaryWorkMode;

/** Settings whose player-selected secondary work is under the player's control. */
public interface JobSettingsControls {
	/**
	 * A common read of the synced secondary mode across the job settings menus.
	 */
	SecondaryWorkMode secondaryMode();
}
