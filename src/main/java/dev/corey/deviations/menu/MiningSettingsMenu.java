/*
 * Runs the mining settings screen for a rat companion. It syncs the radius, mineral filter, dig
 * mode, staircase depth, step, status, entrance position and facing, plus the shared secondary
 * mode, and applies button clicks to the entity. With a companion, the fourteen slots read live
 * from the entity and its mining plan. Without one, they hold synced values that the getters
 * decode. Clicks pass through validity, secondary-mode, return, mode, entrance, depth and finally
 * filter and radius buttons.
 */
package dev.corey.deviations.menu;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.entity.DeviationEntity;
import dev.corey.deviations.entity.MiningStaircase;
import dev.corey.deviations.entity.MiningTarget;
import dev.corey.deviations.entity.SecondaryWorkMode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/** Rat mining settings. */
public final class MiningSettingsMenu extends AbstractContainerMenu implements JobSettingsControls {
	/** Buttons are the range in chunks, one through four. */
	public static final int RADIUS_BUTTON = 100;
	/** Buttons from 0 toggle the mineral targets by index. */
	public static final int ORES_ONLY_BUTTON = 110;
	public static final int CLEAR_BUTTON = 111;
	public static final int GATHER_BUTTON = 120;
	public static final int STAIRCASE_BUTTON = 121;
	public static final int ENTRANCE_BUTTON = 122;
	public static final int DEPTH_BUTTON = 130;
	public static final int TUNNEL_BUTTON = 123;

	private final DeviationEntity rat;
	private final ContainerData data;
	private final JobSettingsMode jobPreference;

	public MiningSettingsMenu(final int id, final Inventory playerInventory) {
		this(id, playerInventory, null);
	}

	public MiningSettingsMenu(final int id, final Inventory playerInventory, final DeviationEntity rat) {
		super(Deviations.MINING_SETTINGS, id);
		this.rat = rat;
		this.data = rat == null ? new SimpleContainerData(14) : new ContainerData() {
			@Override public int get(final int slot) {
				final var plan = rat.miningPlan();
				final var origin = plan.origin();
				return switch (slot) {
					case 0 -> rat.miningRadius();
					case 1 -> rat.miningFilter();
					// The mode is encoded as 2 for tunnel, 1 for an enabled staircase plan and 0
					// otherwise. Tunnel wins when both are on.
					case 2 -> rat.tunnel().enabled() ? 2 : plan.enabled() ? 1 : 0;
					case 3 -> plan.depth();
					case 4 -> plan.step();
					case 5 -> plan.status();
					case 6 -> origin == null ? 0 : 1;
					// Slot 6 flags whether an entrance exists. Each coordinate is then sent as its
					// low 16 bits plus its high bits from an arithmetic shift, so every piece fits
					// one synced data value.
					case 7 -> origin == null ? 0 : origin.getX() & 0xFFFF;
					case 8 -> origin == null ? 0 : origin.getX() >> 16;
					case 9 -> origin == null ? 0 : origin.getY() & 0xFFFF;
					case 10 -> origin == null ? 0 : origin.getY() >> 16;
					case 11 -> origin == null ? 0 : origin.getZ() & 0xFFFF;
					case 12 -> origin == null ? 0 : origin.getZ() >> 16;
					case 13 -> plan.facing().get2DDataValue();
					default -> 0;
				};
			}
			@Override public void set(final int slot, final int value) { }
			@Override public int getCount() { return 14; }
		};
		this.addDataSlots(this.data);
		this.jobPreference = new JobSettingsMode(rat);
		this.addDataSlot(this.jobPreference);
	}

	public int radius() {
		return this.data.get(0);
	}

	public int filter() {
		return this.data.get(1);
	}

	public boolean staircase() {
		return this.data.get(2) == 1;
	}

	public boolean tunnel() {
		return this.data.get(2) == 2;
	}

	public boolean planned() {
		return this.data.get(2) != 0;
	}

	public int depth() {
		return this.data.get(3);
	}

	public int step() {
		return this.data.get(4);
	}

	public int status() {
		return this.data.get(5);
	}

	public boolean hasEntrance() {
		return this.data.get(6) == 1;
	}

	public BlockPos entrance() {
		// Each coordinate is reassembled with the low half masked again, so a value that arrives
		// sign-extended still gives the right bits. For x = -5 the halves are 65531 and -1, and
		// 65531 | (-1 << 16) gives -5 again. Without an entrance, every part is 0.
		return new BlockPos(
				this.data.get(7) & 0xFFFF | (this.data.get(8) << 16),
				this.data.get(9) & 0xFFFF | (this.data.get(10) << 16),
				this.data.get(11) & 0xFFFF | (this.data.get(12) << 16)
		);
	}

	public Direction facing() {
		// The facing round-trips through its 2D data value.
		return Direction.from2DDataValue(this.data.get(13));
	}

	@Override
	public SecondaryWorkMode secondaryMode() {
		return this.jobPreference.mode();
	}

	public boolean controls(final DeviationEntity candidate) {
		return this.rat == candidate;
	}

	@Override
	public boolean stillValid(final Player player) {
		return this.rat == null || (this.rat.isMiner() && this.rat.canManage(player));
	}

	@Override
	public boolean clickMenuButton(final Player player, final int id) {
		if (this.rat == null || !this.stillValid(player)) return false;
		if (JobSettingsMode.choose(this.rat, player, this, id)) {
			this.broadcastChanges();
			return true;
		}
		if (id == CompanionDetailsMenu.RETURN_TO_DETAILS) {
			this.rat.openDetails(player);
			return true;
		}
		if (id == GATHER_BUTTON || id == STAIRCASE_BUTTON || id == TUNNEL_BUTTON) {
			// The gather, staircase and tunnel buttons map to modes 0, 1 and 2, the same values
			// slot 2 reports.
			this.rat.configureMiningMode(id == TUNNEL_BUTTON ? 2 : id == STAIRCASE_BUTTON ? 1 : 0);
			this.broadcastChanges();
			return true;
		}
		if (id == ENTRANCE_BUTTON) {
			// Setting an entrance needs a server level and a successful setEntrance. On success
			// the mode becomes tunnel if a tunnel is already on, otherwise staircase. Changes are
			// broadcast and the click counts as handled either way.
			if (player.level() instanceof ServerLevel level && this.rat.miningPlan().setEntrance(level, player)) {
				this.rat.configureMiningMode(this.rat.tunnel().enabled() ? 2 : 1);
				player.sendOverlayMessage(Component.literal(
						(this.rat.tunnel().enabled() ? "Tunnel" : "Staircase") + " entrance set here, facing "
								+ this.rat.miningPlan().facing().getName() + ". Digging uses the Work order."));
			} else {
				player.sendOverlayMessage(Component.literal("Stand on a dry solid floor with three clear blocks, inside Rivet's home range."));
			}
			this.broadcastChanges();
			return true;
		}
		if (id >= DEPTH_BUTTON && id < DEPTH_BUTTON + 4) {
			// Depth buttons 130 to 133 pick entries 0 to 3 of MiningStaircase.DEPTHS. The current
			// mode is then re-applied: tunnel first, then staircase, else gathering.
			this.rat.miningPlan().depth(MiningStaircase.DEPTHS[id - DEPTH_BUTTON]);
			this.rat.configureMiningMode(this.rat.tunnel().enabled() ? 2 : this.rat.staircase().enabled() ? 1 : 0);
			this.broadcastChanges();
			return true;
		}
		// The remaining buttons edit filter or radius starting from the current values. Ids below
		// the target count toggle that target's bit, and radius buttons give 16 blocks per step,
		// so id 103 gives 64. ORES_ONLY_BUTTON and CLEAR_BUTTON replace the whole filter. Unknown
		// ids return false without touching the rat.
		int radius = this.rat.miningRadius();
		int filter = this.rat.miningFilter();
		if (id >= 0 && id < MiningTarget.values().length) filter ^= MiningTarget.values()[id].bit();
		else if (id >= RADIUS_BUTTON && id < RADIUS_BUTTON + 4) radius = 16 * (id - RADIUS_BUTTON + 1);
		else if (id == ORES_ONLY_BUTTON) filter = 511;
		else if (id == CLEAR_BUTTON) filter = 0;
		else return false;
		this.rat.configureMining(radius, filter);
		this.broadcastChanges();
		return true;
	}

	@Override
	public ItemStack quickMoveStack(final Player player, final int index) {
		return ItemStack.EMPTY;
	}
}
