/*
 * Runs the forestry settings screen for a beaver companion. It syncs the radius, the target
 * filter, the replant flag, one supply count per ForestryTarget and four talent-dependent flags,
 * and it turns button ids into configureForestry or configureForestryExtras calls. With a
 * companion, every slot reads live from the entity and ignores writes. Without one,
 * SimpleContainerData blocks of the same sizes receive the synced values. A click is checked for
 * validity, offered to the secondary-mode buttons, then matched against details, the talent extras
 * and finally the filter, radius and replant buttons.
 */
package dev.corey.deviations.menu;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.entity.DeviationEntity;
import dev.corey.deviations.entity.ForestryTarget;
import dev.corey.deviations.entity.SecondaryWorkMode;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/** Beaver forestry settings. */
public final class ForestrySettingsMenu extends AbstractContainerMenu implements JobSettingsControls {
	public static final int RADIUS_BUTTON = 100;
	public static final int ALL_TREES_BUTTON = 110;
	public static final int CLEAR_BUTTON = 111;
	public static final int REPLANT_BUTTON = 112;
	public static final int OUTPUT_BUTTON = 113;
	public static final int BONE_MEAL_BUTTON = 114;

	/**
	 * Slots 0 to 2 hold radius, filter and replant. From slot 3 on there is one supply count per
	 * ForestryTarget in ordinal order, so N targets make the block 3 + N slots long.
	 */
	private static final int STOCK_START = 3;
	private static final int DATA_COUNT = STOCK_START + ForestryTarget.values().length;

	private final DeviationEntity beaver;
	private final ContainerData data;
	private final ContainerData extras;
	private final JobSettingsMode jobPreference;

	public ForestrySettingsMenu(final int id, final Inventory playerInventory) {
		this(id, playerInventory, null);
	}

	public ForestrySettingsMenu(final int id, final Inventory playerInventory, final DeviationEntity beaver) {
		super(Deviations.FORESTRY_SETTINGS, id);
		this.beaver = beaver;
		this.data = beaver == null ? new SimpleContainerData(DATA_COUNT) : new ContainerData() {
			@Override
			public int get(final int slot) {
				return switch (slot) {
					case 0 -> ForestrySettingsMenu.this.beaver.forestryRadius();
					case 1 -> ForestrySettingsMenu.this.beaver.forestryFilter();
					case 2 -> ForestrySettingsMenu.this.beaver.forestryReplant() ? 1 : 0;
					// Any slot past the supply range reads 0 instead of indexing outside the
					// target array.
					default -> slot >= STOCK_START && slot < DATA_COUNT
							? ForestrySettingsMenu.this.beaver.forestrySupplyCount(ForestryTarget.values()[slot - STOCK_START])
							: 0;
				};
			}

			@Override
			public void set(final int slot, final int value) {
			}

			@Override
			public int getCount() {
				return DATA_COUNT;
			}
		};
		// Slot blocks are added as main data, secondary mode, then extras. Both constructors
		// follow this order, so indices agree on both sides.
		this.addDataSlots(this.data);
		this.jobPreference = new JobSettingsMode(beaver);
		this.addDataSlot(this.jobPreference);
		// Talent-dependent settings: planks, bone meal and the two talent flags.
		this.extras = beaver == null ? new SimpleContainerData(4) : new ContainerData() {
			@Override
			public int get(final int slot) {
				return switch (slot) {
					case 0 -> ForestrySettingsMenu.this.beaver.forestryPlanks() ? 1 : 0;
					case 1 -> ForestrySettingsMenu.this.beaver.forestryBoneMeal() ? 1 : 0;
					// Slots 2 and 3 feed canMill and canTend. They use the same talent checks that
					// gate OUTPUT_BUTTON and BONE_MEAL_BUTTON in clickMenuButton.
					case 2 -> ForestrySettingsMenu.this.beaver.hasTalent(5) ? 1 : 0;
					case 3 -> ForestrySettingsMenu.this.beaver.hasTalent(17) ? 1 : 0;
					default -> 0;
				};
			}

			@Override
			public void set(final int slot, final int value) {
			}

			@Override
			public int getCount() {
				return 4;
			}
		};
		this.addDataSlots(this.extras);
	}

	public int radius() {
		return this.data.get(0);
	}

	public int filter() {
		return this.data.get(1);
	}

	public boolean replant() {
		return this.data.get(2) == 1;
	}

	public int supplyCount(final ForestryTarget target) {
		// This depends on the slot layout following enum order: the target with ordinal 0 reads
		// slot 3.
		return this.data.get(STOCK_START + target.ordinal());
	}

	public boolean planks() {
		return this.extras.get(0) == 1;
	}

	public boolean boneMeal() {
		return this.extras.get(1) == 1;
	}

	public boolean canMill() {
		return this.extras.get(2) == 1;
	}

	public boolean canTend() {
		return this.extras.get(3) == 1;
	}

	@Override
	public SecondaryWorkMode secondaryMode() {
		return this.jobPreference.mode();
	}

	public boolean controls(final DeviationEntity candidate) {
		return this.beaver == candidate;
	}

	@Override
	public boolean stillValid(final Player player) {
		return this.beaver == null || (this.beaver.isBeaver() && this.beaver.canManage(player));
	}

	@Override
	public boolean clickMenuButton(final Player player, final int id) {
		if (this.beaver == null || !this.stillValid(player)) {
			return false;
		}
		if (JobSettingsMode.choose(this.beaver, player, this, id)) {
			this.broadcastChanges();
			return true;
		}
		if (id == CompanionDetailsMenu.RETURN_TO_DETAILS) {
			this.beaver.openDetails(player);
			return true;
		} else if (id == OUTPUT_BUTTON || id == BONE_MEAL_BUTTON) {
			// Only the open menu may change these, and only with the matching talent.
			if (player.containerMenu != this || !this.beaver.hasTalent(id == OUTPUT_BUTTON ? 5 : 17)) {
				return false;
			}
			// Only the setting named by the button is flipped; the other is passed through
			// unchanged.
			this.beaver.configureForestryExtras(
					id == OUTPUT_BUTTON ? !this.beaver.forestryPlanks() : this.beaver.forestryPlanks(),
					id == BONE_MEAL_BUTTON ? !this.beaver.forestryBoneMeal() : this.beaver.forestryBoneMeal()
			);
			this.broadcastChanges();
			return true;
		}
		// Starting from the current values means each remaining button changes exactly one setting
		// before all three are written back together.
		int radius = this.beaver.forestryRadius();
		int filter = this.beaver.forestryFilter();
		boolean replant = this.beaver.forestryReplant();
		// Ids below the target count toggle that target's bit, so pressing the same one twice
		// restores the filter. Radius buttons give 16 blocks per step; id 101 gives 32. Unknown
		// ids return false without touching the beaver.
		if (id >= 0 && id < ForestryTarget.values().length) filter ^= ForestryTarget.values()[id].bit();
		else if (id >= RADIUS_BUTTON && id < RADIUS_BUTTON + 4) radius = 16 * (id - RADIUS_BUTTON + 1);
		else if (id == ALL_TREES_BUTTON) filter = ForestryTarget.DEFAULT_MASK;
		else if (id == CLEAR_BUTTON) filter = 0;
		else if (id == REPLANT_BUTTON) replant = !replant;
		else return false;
		this.beaver.configureForestry(radius, filter, replant);
		this.broadcastChanges();
		return true;
	}

	@Override
	public ItemStack quickMoveStack(final Player player, final int index) {
		return ItemStack.EMPTY;
	}
}
