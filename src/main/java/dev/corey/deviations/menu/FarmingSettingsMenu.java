/*
 * Exposes a farmer companion's area, crop choices, supply counts and water state to the job
 * settings screen, and applies that screen's button clicks to the entity's FarmingWork. With an
 * entity, three groups of data slots read live from it: the main eleven, one job-preference slot
 * and four extras. The null-entity constructor instead gets plain stores that sync fills by slot
 * position. Clicks go first to the shared job-preference handler and are then matched against this
 * class's id ranges. Each change that is applied is followed by broadcastChanges.
 */
package dev.corey.deviations.menu;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.entity.DeviationEntity;
import dev.corey.deviations.entity.FarmCrop;
import dev.corey.deviations.entity.FarmingWork;
import dev.corey.deviations.entity.SecondaryWorkMode;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/** Lightweight real-entity gateway for Clover's area and crop settings. */
public final class FarmingSettingsMenu extends AbstractContainerMenu implements JobSettingsControls {
    public static final int CROP_BUTTON = 10;
    public static final int MODE_BUTTON = 20;
    public static final int WATERING_BUTTON = 40;
    public static final int COMPOSTING_BUTTON = 41;
    public static final int BONE_MEAL_BUTTON = 42;
    public static final int RADIUS_BUTTON = 100;

    private final DeviationEntity rabbit;
    private final ContainerData data; // 0 radius, 1 crop, 2 mask, 3 mode, 4..7 supplies, 8 watering, 9 charges, 10 capacity
    private final ContainerData extras; // 0 composting, 1 bone meal, 2 composter talent, 3 bone-meal perk
    private final JobSettingsMode jobPreference;

    public FarmingSettingsMenu(int id, Inventory inventory) { this(id, inventory, null); }

    public FarmingSettingsMenu(int id, Inventory inventory, DeviationEntity rabbit) {
        super(Deviations.FARMING_SETTINGS, id);
        this.rabbit = rabbit;
        this.data = rabbit == null ? new SimpleContainerData(11) : new ContainerData() {
            @Override public int get(int index) {
                return switch (index) {
                    case 0 -> rabbit.farm().radius();
                    case 1 -> rabbit.farm().cropId();
                    case 2 -> rabbit.farm().mask();
                    case 3 -> rabbit.farm().mode();
                    case 8 -> rabbit.farm().wateringEnabled() ? 1 : 0;
                    case 9 -> rabbit.farm().waterCharges();
                    // Capacity is 8 plus 4 per rank of talent 4, e.g. rank 2 gives 16.
                    case 10 -> 8 + rabbit.talentRank(4) * 4;
                    // Indices 4 to 7 fall through to here and report the stock of FarmCrop.byId(0)
                    // to byId(3).
                    default -> rabbit.farm().supplyCount(FarmCrop.byId(index - 4));
                };
            }
            @Override public void set(int index, int value) { }
            @Override public int getCount() { return 11; }
        };
        // Slots are registered as main data, then job preference, then extras, and both
        // constructors follow this order, which matters because synced values are matched by slot
        // position.
        addDataSlots(data);
        this.jobPreference = new JobSettingsMode(rabbit);
        addDataSlot(jobPreference);
        this.extras = rabbit == null ? new SimpleContainerData(4) : new ContainerData() {
            @Override public int get(int index) {
                return switch (index) {
                    case 0 -> rabbit.farm().compostingEnabled() ? 1 : 0;
                    case 1 -> rabbit.farm().boneMealEnabled() ? 1 : 0;
                    // Composting is offered when the companion has either talent 7 or talent 10.
                    case 2 -> rabbit.hasTalent(7)
                            || rabbit.hasTalent(10) ? 1 : 0;
                    case 3 -> rabbit.hasPerk(4, 1) ? 1 : 0;
                    default -> 0;
                };
            }
            @Override public void set(int index, int value) { }
            @Override public int getCount() { return 4; }
        };
        addDataSlots(extras);
    }

    public boolean compostingEnabled() { return extras.get(0) == 1; }

    public boolean boneMealEnabled() { return extras.get(1) == 1; }

    public boolean canCompost() { return extras.get(2) == 1; }

    public boolean canFertilize() { return extras.get(3) == 1; }

    public int radius() { return data.get(0); }

    public int cropId() { return data.get(1); }

    public int mask() { return data.get(2); }

    public int mode() { return data.get(3); }

    public boolean wateringEnabled() { return data.get(8) == 1; }

    /**
     * Clamped to 8..16, so a synced 20 would read as 16.
     */
    public int waterCapacity() { return Math.clamp(data.get(10), 8, 16); }

    public int waterCharges() { return data.get(9); }

    public int supplyCount(FarmCrop crop) { return data.get(4 + crop.ordinal()); }

    @Override public SecondaryWorkMode secondaryMode() { return jobPreference.mode(); }

    public boolean controls(DeviationEntity entity) { return rabbit == entity; }

    public boolean stillValid(Player player) {
        // Validity needs isFarmer() to hold as well as the player's management rights.
        return rabbit == null || rabbit.isFarmer() && rabbit.canManage(player);
    }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (rabbit == null || !stillValid(player)) return false;
        // Job-preference ids are tried before any farming id, so a handled preference click never
        // reaches the farming ranges.
        if (JobSettingsMode.choose(rabbit, player, this, id)) {
            broadcastChanges();
            return true;
        }
        if (id == CompanionDetailsMenu.RETURN_TO_DETAILS) { rabbit.openDetails(player); return true; }
        FarmingWork farm = rabbit.farm();
        if (id == COMPOSTING_BUTTON || id == BONE_MEAL_BUTTON) {
            // Only these two toggles also require this menu to be open for the player and the
            // matching talent or perk to be unlocked.
            if (player.containerMenu != this || (id == COMPOSTING_BUTTON ? !canCompost() : !canFertilize())) return false;
            // configureExtras always takes both flags, so the toggle that was not clicked is
            // passed back at its current value.
            farm.configureExtras(id == COMPOSTING_BUTTON ? !farm.compostingEnabled() : farm.compostingEnabled(),
                    id == BONE_MEAL_BUTTON ? !farm.boneMealEnabled() : farm.boneMealEnabled());
            broadcastChanges();
            return true;
        }
        if (id == WATERING_BUTTON) {
            farm.configureWatering(!farm.wateringEnabled());
            broadcastChanges();
            return true;
        }
        // All four settings are read first and passed back together, so each branch below changes
        // exactly one of them.
        int radius = farm.radius(), crop = farm.cropId(), mask = farm.mask(), mode = farm.mode();
        // Ids 0 to 3 flip one mask bit (id 2 XORs in 4), 10 to 13 pick a crop, and 20 to 22 pick a
        // mode. Ids 100 to 103 set a radius of 16, 32, 48 or 64, e.g. 102 gives 16 * 3 = 48. Any
        // other id is refused before configure runs.
        if (id >= 0 && id < 4) mask ^= 1 << id;
        else if (id >= CROP_BUTTON && id < CROP_BUTTON + 4) crop = id - CROP_BUTTON;
        else if (id >= MODE_BUTTON && id <= MODE_BUTTON + 2) mode = id - MODE_BUTTON;
        else if (id >= RADIUS_BUTTON && id <= RADIUS_BUTTON + 3) radius = 16 * (id - RADIUS_BUTTON + 1);
        else return false;
        farm.configure(radius, crop, mask, mode);
        broadcastChanges();
        return true;
    }
}
