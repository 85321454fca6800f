/*
 * Mirrors one companion's state to its owner's screen as 50 synced integer values and turns button
 * presses into commands on that companion. On the server the data getter reads the entity live on
 * every sync. On the client the menu holds no entity and reads a plain array that syncing fills.
 * Its accessors decode those values, rejoin 32-bit numbers split into 16-bit halves, and pass
 * level and talent ranks to the progression and talent helpers. Buttons change the order,
 * secondary mode, recall state or feeding, or open the perk, settings or packing flows, each only
 * while the player can still manage the companion.
 */
package dev.corey.deviations.menu;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.CompanionOrder;
import dev.corey.deviations.entity.CompanionPerks;
import dev.corey.deviations.entity.CompanionProgression;
import dev.corey.deviations.entity.CompanionTalents;
import dev.corey.deviations.entity.DeviationEntity;
import dev.corey.deviations.entity.FarmCrop;
import dev.corey.deviations.entity.MiningStaircase;
import dev.corey.deviations.entity.MiningTunnel;
import dev.corey.deviations.entity.SecondaryWorkMode;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/** Companion details synchronized through container data, with the owner's command buttons. */
public final class CompanionDetailsMenu extends AbstractContainerMenu {
    /**
     * Button ids handled by clickMenuButton; 10–12 form a range that maps onto order ids 0–2.
     */
    public static final int FEED_BUTTON = 0;
    public static final int RECALL_BUTTON = 1;
    public static final int SETTINGS_BUTTON = 2;
    public static final int PACK_BUTTON = 3;
    public static final int WORK_BUTTON = 10;
    public static final int FOLLOW_BUTTON = 11;
    public static final int STAY_BUTTON = 12;
    public static final int PERKS_BUTTON = 20;
    public static final int SECONDARY_MODE_BUTTON = 30;
    public static final int RETURN_TO_DETAILS = 200;

    /**
     * Index 49 holds the farm crop, while indices 28–48 hold 21 talent ranks.
     */
    private static final int CROP_INDEX = 49;
    private static final int DATA_COUNT = 50;

    private final DeviationEntity companion;
    private final ContainerData data;

    public CompanionDetailsMenu(int id, Inventory inventory) { this(id, inventory, null); }

    public CompanionDetailsMenu(int id, Inventory inventory, DeviationEntity companion) {
        super(Deviations.COMPANION_DETAILS, id);
        this.companion = companion;
        // The server reads the live entity on each get; the client, built without an entity, keeps
        // a plain array that syncing fills.
        data = companion == null ? new SimpleContainerData(DATA_COUNT) : new ContainerData() {
            @Override public int get(int index) {
                BlockPos home = companion.home();
                return switch (index) {
                    case 0 -> companion.kind().ordinal();
                    case 1 -> tenths(companion.getHealth());
                    case 2 -> tenths(companion.getMaxHealth());
                    case 3 -> companion.getEnergy();
                    case 4 -> companion.getMood();
                    case 5 -> companion.isPaused() ? 1 : 0;
                    case 6 -> companion.activityCode();
                    case 7 -> companion.cargoCount();
                    case 8 -> companion.cargoSlots();
                    case 9 -> companion.reservedSupplies();
                    case 10 -> companion.workRadius();
                    // A missing home sends flag 0 and zero coordinates, and the client's home()
                    // then returns null.
                    case 11 -> home == null ? 0 : 1;
                    case 12 -> companion.homeAvailable() ? 1 : 0;
                    // Coordinates are split into 16-bit halves so full-range values survive
                    // syncing; x = -5 (0xFFFFFFFB) is sent as 0xFFFB and 0xFFFF.
                    case 13 -> low(home == null ? 0 : home.getX());
                    case 14 -> high(home == null ? 0 : home.getX());
                    case 15 -> low(home == null ? 0 : home.getY());
                    case 16 -> high(home == null ? 0 : home.getY());
                    case 17 -> low(home == null ? 0 : home.getZ());
                    case 18 -> high(home == null ? 0 : home.getZ());
                    case 19 -> favoriteFoodCount(inventory, companion);
                    // Sends -1 for a companion that is not a ranger.
                    case 20 -> companion.isRanger() ? companion.ranger().mode() : -1;
                    // The entity id is split the same way and rejoined by entityId().
                    case 21 -> low(companion.getId());
                    case 22 -> high(companion.getId());
                    case 23 -> companion.getExperience();
                    case 24 -> companion.order().id();
                    case 25 -> companion.perkChoices();
                    case 26 -> companion.secondaryMode().id();
                    case 27 -> Math.clamp(companion.secondaryPhase(), 0, 100);
                    // This case is matched before the default, so index 49 is read as the crop and
                    // not as a 22nd talent rank.
                    case CROP_INDEX -> companion.isFarmer() ? companion.farm().cropId() : 0;
                    // Indices 28–48 carry talent ranks 0–20; any index outside 0–49 reads 0.
                    default -> index >= 28 && index < DATA_COUNT ? companion.talentRank(index - 28) : 0;
                };
            }
            @Override public void set(int index, int value) { /* server-authored */ }
            @Override public int getCount() { return DATA_COUNT; }
        };
        addDataSlots(data);
    }

    /**
     * Health is sent as rounded tenths clamped to 0–32767, so 19.96 becomes 200 and reads back as
     * 20.0; negative health reads as 0.
     */
    private static int tenths(float value) { return Math.clamp(Math.round(value * 10f), 0, Short.MAX_VALUE); }
    private static int low(int value) { return value & 0xFFFF; }
    /**
     * The unsigned shift keeps the high half within 0–65535 even for negative values.
     */
    private static int high(int value) { return value >>> 16; }
    /**
     * Masks the low half so a sign-extended value cannot spill into the high bits, then shifts the
     * high half back; 0xFFFB and 0xFFFF rebuild -5.
     */
    private int whole(int lowIndex) { return (data.get(lowIndex) & 0xFFFF) | (data.get(lowIndex + 1) << 16); }

    private static int favoriteFoodCount(Inventory inventory, DeviationEntity companion) {
        int count = 0;
        // Counts slots 0–35 of the player inventory, the same range the feed button searches.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (companion.acceptsFood(stack)) count += stack.getCount();
        }
        return count;
    }

    /**
     * Clamps an out-of-range ordinal to a valid kind instead of throwing.
     */
    public CompanionKind kind() { return CompanionKind.values()[Math.clamp(data.get(0), 0, CompanionKind.values().length - 1)]; }
    public float health() { return data.get(1) / 10f; }
    public float maxHealth() { return data.get(2) / 10f; }
    public int energy() { return data.get(3); }
    public int mood() { return data.get(4); }
    public boolean paused() { return data.get(5) == 1; }
    public int activityId() { return data.get(6); }
    public FarmCrop plantingCrop() { return FarmCrop.byId(data.get(CROP_INDEX)); }
    public CompanionJobFeedback feedback() { return CompanionJobFeedback.forMenu(this); }

    /**
     * Maps the activity code at index 6 to a label; codes with no case, such as 14 or 59, show
     * "Searching".
     */
    public String activity() {
        return switch (data.get(6)) {
            case 0 -> "Bondstone unavailable";
            case 1 -> "Paused";
            case 2 -> "Returning home";
            case 3 -> "Recovering";
            case 4 -> "Gathering";
            case 5 -> "Drawing bow";
            case 6 -> "Engaging target";
            case 7 -> "Guarding";
            case 8 -> "Following";
            case 9 -> "Planting";
            case 10 -> "Harvesting";
            case 11 -> "Chewing";
            case 12 -> "Mining";
            case 13 -> "Heading to work";
            case 15 -> "Cargo waiting at the Bondstone";
            case 16 -> "Staying here";
            case 17 -> "Casting";
            case 18 -> "Fishing";
            case 19 -> "Reeling in";
            case 20 -> "Roasting marshmallows";
            case 21 -> "Heading to campfire";
            case 22 -> "Heading to forage";
            case 23 -> "Foraging";
            case 24 -> "Watering crops";
            case 25 -> "Refilling bucket";
            case 26 -> "Climbing to lookout";
            case 27 -> "Watching from high ground";
            case 28 -> "Waiting for entrance";
            case 29 -> "Entrance blocked";
            case 30 -> "Enemy at entrance";
            case 31 -> "Waiting for Bondstone";
            case 32 -> "Path blocked; trying other jobs";
            case 33 -> "Another companion is working here";
            case 34 -> "Trying another approach";
            case 35 -> "Waiting for planting supplies";
            case 36 -> "Finding a safer fishing spot";
            case 37 -> "Finding cover and a clear shot";
            case 38 -> "Return path blocked";
            case 39 -> "Fleeing danger";
            case 40 -> "Waiting for danger to pass";
            case 41 -> "Fleeing creeper";
            case 42 -> "Heading inside to rest";
            case 43 -> "Indoor rest spot blocked";
            case 44 -> "Waiting to enter rest room";
            case 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55 ->
                    MiningStaircase.label(data.get(6) - 45);
            case 56 -> "No mining blocks selected";
            case 57 -> "Mob griefing is disabled";
            case 58 -> "Owner cannot modify blocks";
            case 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70 ->
                    MiningTunnel.tunnelLabel(data.get(6) - 60);
            case 71 -> "Looking for nearby work";
            case 72 -> "No matching work found yet";
            case 73 -> "No work types selected";
            case 74 -> "Waiting for planting supplies";
            case 75 -> "Waiting for active owner";
            case 80 -> "Walking patrol route";
            case 81 -> "Watching at patrol stop";
            case 82 -> "Patrol stop blocked; retrying";
            case 83 -> "Patrol needs at least two stops";
            case 84 -> "Looking for side-job supplies";
            case 85 -> "Side job: pausing between searches";
            case 86 -> "Side job: no spot selected yet";
            default -> "Searching";
        };
    }

    /**
     * Gives an extra hint only for entrance codes 28–31; every other code yields an empty string.
     */
    public String entranceHint() {
        return switch (data.get(6)) {
            case 28 -> "Letting a companion pass";
            case 29 -> "Clear the doorway; retrying route";
            case 30 -> "Waiting for a safe crossing";
            case 31 -> "Place your bonded stone again";
            default -> "";
        };
    }

    public int cargoCount() { return data.get(7); }
    public int cargoSlots() { return data.get(8); }
    public int reservedSupplies() { return data.get(9); }
    public int radius() { return data.get(10); }
    /**
     * Rebuilds the block position from the three split coordinates only when flag 11 says a home
     * exists.
     */
    public BlockPos home() { return data.get(11) == 1 ? new BlockPos(whole(13), whole(15), whole(17)) : null; }
    public boolean homeAvailable() { return data.get(12) == 1; }
    public int foodCount() { return data.get(19); }
    public int rangerMode() { return data.get(20); }
    public int orderId() { return data.get(24); }
    public CompanionOrder order() { return CompanionOrder.byId(orderId()); }
    public SecondaryWorkMode secondaryMode() { return SecondaryWorkMode.byId(data.get(26)); }
    public int secondaryProgress() { return Math.clamp(data.get(27), 0, 100); }
    /**
     * Codes 22 and 23 are heading to forage and foraging.
     */
    public boolean secondaryBusy() { return data.get(6) == 22
            || data.get(6) == 23; }
    public int entityId() { return whole(21); }
    /**
     * Clamps to 0 through the experience at level 20, so the derived level never uses more than
     * that amount.
     */
    public int experience() { return Math.clamp(data.get(23), 0, CompanionProgression.experienceAtLevel(20)); }
    public int level() { return CompanionProgression.level(experience()); }

    public long talentRanks() {
        long ranks = 0L;
        // Packs 21 ranks into two bits each, clamping each rank to 0–3; rank 2 for talent 3 adds 2
        // << 6 = 128.
        for (int i = 0; i < 21; i++) ranks |= ((long) Math.clamp(data.get(28 + i), 0, 3)) << (i * 2);
        return ranks;
    }

    public int perkChoices() { return CompanionPerks.sanitize(data.get(25), level()); }
    public int availablePerks() { return CompanionTalents.available(talentRanks(), level()); }
    public int maxEnergy() { return CompanionTalents.maxEnergy(kind(), talentRanks(), level()); }
    /**
     * Reports the bonus over a base of 100, so a maxEnergy of 130 shows 30.
     */
    public int energyCapacityBonus() { return maxEnergy() - 100; }
    public int recoverySpeedBonusPercent() {
        return CompanionTalents.recoveryBonus(kind(), talentRanks(), level());
    }
    public int experienceInLevel() { return CompanionProgression.experienceInLevel(experience()); }
    public int experienceToNextLevel() { return CompanionProgression.experienceToNextLevel(experience()); }
    public int healthBonus() { return CompanionProgression.healthBonus(level()) + CompanionTalents.healthBonus(talentRanks()); }
    public int workSpeedBonusPercent() { return CompanionTalents.workBonus(kind(), talentRanks(), level()); }
    /**
     * A 25 percent bonus gives a work rate of 125.
     */
    public int workRatePercent() { return 100 + workSpeedBonusPercent(); }
    public int arrowDamageBonusPercent() { return CompanionTalents.arrowBonus(talentRanks(), level()); }
    public boolean settingsAvailable() { return true; }

    /**
     * Compares by identity; a client menu with no entity controls nothing.
     */
    public boolean controls(DeviationEntity companion) { return this.companion != null && this.companion == companion; }
    /**
     * A client copy without a companion is always valid.
     */
    @Override public boolean stillValid(Player player) { return companion == null || companion.canManage(player); }

    @Override public boolean clickMenuButton(Player player, int id) {
        // Client copies, and players who can no longer manage the companion, get false with no
        // side effects.
        if (companion == null || !stillValid(player)) return false;
        if (id == SECONDARY_MODE_BUTTON) {
            // Advances to the next secondary work mode on each press.
            companion.configureSecondaryMode(companion.secondaryMode().next());
            broadcastChanges();
            return true;
        } else if (id == PERKS_BUTTON) {
            companion.openPerks(player);
            return true;
        }
        if (id >= WORK_BUTTON && id <= STAY_BUTTON) {
            // Button 11, for example, sets order id 1.
            companion.setOrder(CompanionOrder.byId(id - WORK_BUTTON));
            broadcastChanges();
            return true;
        }
        if (id == FEED_BUTTON) {
            // Feeds from the first accepted, non-empty stack in slots 0–35. A refused feed returns
            // false without trying later stacks, and finding no match falls through to false.
            for (int i = 0; i < 36; i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (!companion.acceptsFood(stack) || stack.isEmpty()) {
                    continue;
                }
                if (!companion.feed(player, stack)) {
                    return false;
                }
                // Marks the inventory changed after its stack was handed to feed so any change to
                // it gets synced.
                player.getInventory().setChanged();
                broadcastChanges();
                return true;
            }
        } else if (id == RECALL_BUTTON) {
            // Recall doubles as resume: a paused companion resumes work instead of being recalled.
            if (companion.isPaused()) companion.resumeWork(); else companion.recall();
            broadcastChanges();
            return true;
        } else if (id == SETTINGS_BUTTON && settingsAvailable()) {
            openSettings(player);
            return true;
        } else if (id == PACK_BUTTON) {
            // Packing runs only on the server, and the menu is closed before it starts; on the
            // client this button returns false.
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.closeContainer();
                return companion.packIntoCore(player);
            }
        }
        return false;
    }

    /**
     * Chooses the settings menu by the first matching role, checked in the order miner, farmer,
     * beaver, ranger, fisher, and opens nothing for a companion with none of them. Each provider
     * builds its menu against this same companion, with a title made from its display name.
     */
    private void openSettings(Player player) {
        String name = companion.getDisplayName().getString();
        if (companion.isMiner()) {
            player.openMenu(new SimpleMenuProvider(
                    (syncId, playerInventory, ignored) -> new MiningSettingsMenu(syncId, playerInventory, companion),
                    Component.literal(name + "'s mining settings")));
        } else if (companion.isFarmer()) {
            player.openMenu(new SimpleMenuProvider(
                    (syncId, playerInventory, ignored) -> new FarmingSettingsMenu(syncId, playerInventory, companion),
                    Component.literal(name + "'s farming settings")));
        } else if (companion.isBeaver()) {
            player.openMenu(new SimpleMenuProvider(
                    (syncId, playerInventory, ignored) -> new ForestrySettingsMenu(syncId, playerInventory, companion),
                    Component.literal(name + "'s forestry settings")));
        } else if (companion.isRanger()) {
            player.openMenu(new SimpleMenuProvider(
                    (syncId, playerInventory, ignored) -> new RangerSettingsMenu(syncId, playerInventory, companion),
                    Component.literal(name + "'s ranger settings")));
        } else if (companion.isFisher()) {
            player.openMenu(new SimpleMenuProvider(
                    (syncId, playerInventory, ignored) -> new FishingSettingsMenu(syncId, playerInventory, companion),
                    Component.literal(name + "'s fishing settings")));
        }
    }

    /**
     * The menu has no slots, so a shift-click never moves anything.
     */
    @Override public net.minecraft.world.item.ItemStack quickMoveStack(Player player, int index) {
        return net.minecraft.world.item.ItemStack.EMPTY;
    }
}
