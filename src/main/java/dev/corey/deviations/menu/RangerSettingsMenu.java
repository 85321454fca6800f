/*
 * Shows a ranger companion's state on a client screen and applies that screen's button presses on
 * the server. On the server, two anonymous ContainerData views read live values from the entity:
 * eight general slots and thirteen combat and patrol slots, with a JobSettingsMode slot between
 * them. The one-argument client constructor builds plain SimpleContainerData of the same sizes
 * instead, which the menu's data-slot sync fills and the accessor methods read. clickMenuButton
 * sends each button id through job preference, return-to-details, patrol, combat and finally
 * order, pause and high-ground handling, calling broadcastChanges after each change.
 */
package dev.corey.deviations.menu;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.entity.CompanionOrder;
import dev.corey.deviations.entity.DeviationEntity;
import dev.corey.deviations.entity.SecondaryWorkMode;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class RangerSettingsMenu extends AbstractContainerMenu implements JobSettingsControls {
    private final DeviationEntity fox;
    private final ContainerData data;
    private final ContainerData extras;
    private final JobSettingsMode jobPreference;

    public RangerSettingsMenu(int id, Inventory inventory) {
        // With no entity, every value this menu reports comes only from the synced slots, and
        // clickMenuButton refuses all presses.
        this(id, inventory, null);
    }

    public RangerSettingsMenu(int id, Inventory inventory, DeviationEntity fox) {
        super(Deviations.RANGER_SETTINGS, id);
        this.fox = fox;
        // Each get recomputes from the entity, so the client sees current values. Health is
        // rounded up, so 12.2 health reports as 13. Because set does nothing, the entity can only
        // be changed through clickMenuButton.
        this.data = fox == null ? new SimpleContainerData(8) : new ContainerData() {
            @Override public int get(int index) { return switch (index) {
                case 0 -> fox.ranger().mode();
                case 1 -> fox.getEnergy();
                case 2 -> (int) Math.ceil(fox.getHealth());
                case 3 -> fox.isPaused() ? 1 : 0;
                case 4 -> fox.getMaxEnergy();
                case 5 -> (int) Math.ceil(fox.getMaxHealth());
                case 6 -> fox.order().id();
                case 7 -> fox.ranger().highGroundEnabled() ? 1 : 0;
                default -> 0;
            };
            }
            @Override public void set(int ignored, int value) {}
            @Override public int getCount() { return 8; }
        };
        // Slot indexes follow registration order: data first, then the job preference, then
        // extras. Client and server run this same constructor, so the indexes match on both sides.
        addDataSlots(data);
        this.jobPreference = new JobSettingsMode(fox);
        addDataSlot(jobPreference);
        this.extras = fox == null ? new SimpleContainerData(13) : new ContainerData() {
            // Stop coordinates are sent as low and high 16-bit halves.
            @Override public int get(int index) { return switch (index) {
                case 0 -> fox.ranger().volleyEnabled() ? 1 : 0;
                case 1 -> fox.ranger().beeJarEnabled() ? 1 : 0;
                case 2 -> fox.hasPerk(5, 0) ? 1 : 0;
                case 3 -> fox.ranger().patrol().stops().size();
                case 4 -> fox.ranger().patrol().enabled() ? 1 : 0;
                case 5 -> fox.ranger().patrol().index();
                // The low half is masked to 0..65535, and the high half uses an arithmetic shift,
                // which keeps the sign. For X = -5 this gives 65531 and -1.
                case 6 -> fox.ranger().patrol().nextStop().getX() & 0xffff;
                case 7 -> fox.ranger().patrol().nextStop().getX() >> 16;
                case 8 -> fox.ranger().patrol().nextStop().getY() & 0xffff;
                case 9 -> fox.ranger().patrol().nextStop().getY() >> 16;
                case 10 -> fox.ranger().patrol().nextStop().getZ() & 0xffff;
                case 11 -> fox.ranger().patrol().nextStop().getZ() >> 16;
                case 12 -> fox.ranger().patrol().activity();
                default -> 0;
            }; }
            @Override public void set(int ignored, int value) {}
            @Override public int getCount() { return 13; }
        };
        addDataSlots(extras);
    }

    public boolean volley() { return extras.get(0) == 1; }
    public boolean beeJar() { return extras.get(1) == 1; }
    public boolean canVolley() { return extras.get(2) == 1; }
    public int stopCount() { return extras.get(3); }
    public boolean patrolEnabled() { return extras.get(4) == 1; }
    public int patrolIndex() { return extras.get(5); }
    public String nextStop() {
        // Each coordinate is rebuilt as (low & 0xffff) | (high << 16). The mask removes any sign
        // extension the low half picked up in transit. For -5: 65531 | 0xffff0000 = 0xfffffffb =
        // -5.
        return (extras.get(6) & 0xffff | extras.get(7) << 16) + ", " + (extras.get(8) & 0xffff | extras.get(9) << 16)
                + ", " + (extras.get(10) & 0xffff | extras.get(11) << 16);
    }
    public int patrolActivity() { return extras.get(12); }

    /**
     * Ids 0 to 3 are handled as literals at the end of clickMenuButton. Ids that
     * JobSettingsMode.choose claims are consumed before these are checked.
     */
    public static final int VOLLEY_BUTTON = 4;
    public static final int BEE_JAR_BUTTON = 5;
    public static final int PATROL_BUTTON = 6;
    public static final int ADD_STOP = 7;
    public static final int REMOVE_STOP = 8;
    public static final int CLEAR_ROUTE = 9;

    public int mode() { return data.get(0); }
    public int energy() { return data.get(1); }
    public int health() { return data.get(2); }
    public boolean paused() { return data.get(3) == 1; }
    public CompanionOrder order() { return CompanionOrder.byId(data.get(6)); }
    public boolean highGround() { return data.get(7) == 1; }
    /**
     * Until the first sync, the client slots hold 0, so these floors report 100 and 28. A real
     * maximum below a floor is also raised to it.
     */
    public int maxEnergy() { return Math.max(100, data.get(4)); }
    public int maxHealth() { return Math.max(28, data.get(5)); }
    @Override public SecondaryWorkMode secondaryMode() { return jobPreference.mode(); }
    /**
     * Compares by identity, so only the exact entity this menu was opened for matches.
     */
    public boolean controls(DeviationEntity entity) { return fox == entity; }

    @Override
    public boolean stillValid(Player player) {
        // The client copy, which has no entity, always stays open. The server copy closes once the
        // entity stops being a ranger or the player can no longer manage it.
        return fox == null || fox.isRanger() && fox.canManage(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no item slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // These guards reject the client copy and any press from a player who is dead, spectating,
        // or no longer viewing this exact menu.
        if (fox == null || !stillValid(player) || player.containerMenu != this || !player.isAlive() || player.isSpectator()) {
            return false;
        }
        // Job-preference ids are tried first. A matched id never reaches the branches below.
        if (JobSettingsMode.choose(fox, player, this, id)) {
            broadcastChanges();
            return true;
        }
        if (id == CompanionDetailsMenu.RETURN_TO_DETAILS) {
            fox.openDetails(player);
            return true;
        }
        // ADD_STOP shows the message string returned by addStop. PATROL_BUTTON only switches
        // patrol on: it needs at least two stops and also sets the order to WORK. Pressing it
        // again does not switch patrol off.
        if (id == ADD_STOP || id == REMOVE_STOP || id == CLEAR_ROUTE || id == PATROL_BUTTON) {
            var patrol = fox.ranger().patrol();
            if (id == ADD_STOP) player.sendOverlayMessage(Component.literal(patrol.addStop(player)));
            else if (id == REMOVE_STOP) patrol.removeLast();
            else if (id == CLEAR_ROUTE) patrol.clearRoute();
            else if (patrol.stops().size() < 2) {
                player.sendOverlayMessage(Component.literal("Mark at least two patrol stops first."));
            } else {
                fox.setOrder(CompanionOrder.WORK);
                patrol.enable(true);
            }
            broadcastChanges(); return true;
        }
        if (id == VOLLEY_BUTTON || id == BEE_JAR_BUTTON) {
            // Volley needs perk (5, 0), the same check that fills the canVolley slot. The bee jar
            // has no perk requirement.
            if (player.containerMenu != this || id == VOLLEY_BUTTON && !fox.hasPerk(5, 0)) return false;
            // configureCombat always takes both flags, so the pressed one is flipped and the other
            // is passed through unchanged.
            fox.ranger().configureCombat(
                    id == VOLLEY_BUTTON ? !fox.ranger().volleyEnabled() : fox.ranger().volleyEnabled(),
                    id == BEE_JAR_BUTTON ? !fox.ranger().beeJarEnabled() : fox.ranger().beeJarEnabled());
            broadcastChanges();
            return true;
        }
        // Id 0 orders FOLLOW and leaves patrol as it is. Id 1 orders WORK and switches patrol off
        // first.
        if (id == 0 || id == 1) {
            if (id == 1) fox.ranger().patrol().enable(false);
            fox.setOrder(id == 0 ? CompanionOrder.FOLLOW : CompanionOrder.WORK);
        } else if (id == 2) {
            // Toggles pause: a paused companion resumes work, and an active one is recalled.
            if (fox.isPaused()) fox.resumeWork(); else fox.recall();
        } else if (id == 3 && player.containerMenu == this) {
            fox.ranger().configureHighGround(!fox.ranger().highGroundEnabled());
        } else {
            // An unrecognized id changes nothing and skips broadcastChanges.
            return false;
        }
        broadcastChanges();
        return true;
    }
}
