/*
 * Forestry job settings screen: a toggle for each tree type, laid out in a three-column grid, plus
 * buttons for replanting, all or none, log or plank output and bone meal. createControls builds
 * the buttons, and refreshControls rewrites their labels, selection and active state from the menu
 * each time it runs. Tooltips for output and bone meal are re-applied only when their text
 * changes, using cached copies of the last text set. labels and items draw the full grid only when
 * more is set, and a short summary otherwise.
 */
package dev.corey.deviations.client;

import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.ForestryTarget;
import dev.corey.deviations.menu.ForestrySettingsMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Detailed Forestry controls, using shared overview controls for the radius. */
public final class ForestrySettingsScreen extends JobSettingsScreen<ForestrySettingsMenu> {
    /**
     * Indexed by ForestryTarget ordinal and sized to the enum, so every target has exactly one
     * slot.
     */
    private final HearthButton[] trees = new HearthButton[ForestryTarget.values().length];
    private HearthButton replant;
    private HearthButton output;
    private HearthButton boneMeal;
    /**
     * Cache of the last tooltip text applied, so refreshControls can skip re-setting an unchanged
     * tooltip.
     */
    private String lastOutputTooltip = "";
    private String lastBoneMealTooltip = "";

    public ForestrySettingsScreen(ForestrySettingsMenu menu, Inventory inventory,
                                 Component title) {
        super(menu, inventory, title, CompanionKind.BEAVER, menu::radius, 100);
    }

    @Override
    protected void createControls() {
        // Clearing the caches makes the next refresh apply tooltips to the newly built buttons
        // even when the text is the same as before.
        lastBoneMealTooltip = "";
        lastOutputTooltip = "";
        // The replant tooltip never changes, so it is set once here instead of in refreshControls.
        replant = button(false, "", 12, 128, 296, 112);
        tip(replant, "Uses matching Bondstone saplings. Sapling Pouch also allows "
                + "carried saplings when home lacks a full batch. Some trees need "
                + "four saplings and enough space.");
        for (ForestryTarget t : ForestryTarget.values()) {
            int index = t.ordinal();
            // Column is index % 3 with 99 px spacing, row is index / 3 with 33 px spacing; index 4
            // lands at x 129, y 81, and the ordinal is passed as the last argument.
            trees[index] = button(true, "", 30 + index % 3 * 99,
                    48 + index / 3 * 33, 80, index);
        }
        // All trees and None are not stored, because refreshControls never relabels them.
        button(true, "All trees", 12, 156, 144, 110);
        button(true, "None", 164, 156, 144, 111);
        output = button(true, "", 12, 181, 144, 113);
        boneMeal = button(true, "", 164, 181, 144, 114);
    }

    @Override
    protected void refreshControls() {
        replant.setMessage(Component.literal("Replant trees: "
                + (menu.replant() ? "On" : "Off")));
        replant.selected(menu.replant());
        for (ForestryTarget t : ForestryTarget.values()) {
            HearthButton b = trees[t.ordinal()];
            // The "[x] " or "[ ] " prefix is what HearthButton parses to draw a checkbox and strip
            // from the shown text.
            b.setMessage(Component.literal((t.enabled(menu.filter()) ? "[x] " : "[ ] ")
                    + t.label));
            b.selected(t.enabled(menu.filter()));
        }
        // Plank output and bone meal count as on only when the skill is also unlocked, so a saved
        // plank choice still shows Logs while milling is unavailable.
        boolean planks = menu.canMill() && menu.planks();
        boolean tending = menu.canTend() && menu.boneMeal();
        output.setMessage(Component.literal("Output: " + (planks ? "Planks" : "Logs")));
        output.selected(planks);
        // Disabled without milling, while selected still reflects the effective choice.
        output.active = menu.canMill();
        String outputTooltip = menu.canMill()
                ? "Choose whole logs or four matching planks per harvested log. "
                + "The complete batch must fit in Chipper's pack."
                : "Learn Millwright to choose between whole logs and matching planks.";
        // setMessage runs on every refresh, but tip runs only when the text differs from the
        // cached copy.
        if (!outputTooltip.equals(lastOutputTooltip)) {
            tip(output, outputTooltip);
            lastOutputTooltip = outputTooltip;
        }
        boneMeal.setMessage(Component.literal("Use bone meal: "
                + (tending ? "On" : "Off")));
        boneMeal.selected(tending);
        boneMeal.active = menu.canTend();
        String boneMealTooltip = menu.canTend()
                ? "After a successful enabled replant, use up to two actual bone meal "
                + "from the Bondstone. Each successful use costs one base energy; "
                + "growth is not guaranteed."
                : "Learn Forest Renewal to tend replanted saplings with bone meal from "
                + "the Bondstone.";
        if (!boneMealTooltip.equals(lastBoneMealTooltip)) {
            tip(boneMeal, boneMealTooltip);
            lastBoneMealTooltip = boneMealTooltip;
        }
    }

    @Override
    protected void labels(GuiGraphicsExtractor graphics) {
        if (!more) {
            // The filter is a bitmask of tree types: 0 means none, DEFAULT_MASK means all, and
            // anything else is counted with bitCount, so a mask of 0b1011 reads as 3 tree types.
            text(graphics, menu.filter() == 0
                    ? "No trees selected - Chipper will wait."
                    : menu.filter() == ForestryTarget.DEFAULT_MASK
                    ? "Cut: all tree types"
                    : "Cut: custom (" + Integer.bitCount(menu.filter()) + " tree types)",
                    12, 158);
            muted(graphics, "Choose tree types under More options.", 12, 175);
            muted(graphics, menu.replant()
                    ? "Keep matching saplings in the Bondstone."
                    : "Replanting is off; felled roots stay empty.", 12, 191);
            return;
        }
        text(graphics, "Trees to cut", 12, 35);
        for (ForestryTarget t : ForestryTarget.values()) {
            int index = t.ordinal();
            // Sapling counts sit in the same grid as the tree buttons but start at x 12 and 23 px
            // lower, under the log icons drawn by items.
            muted(graphics, "Saplings: " + menu.supplyCount(t),
                    12 + index % 3 * 99, 71 + index / 3 * 33);
        }
    }

    @Override
    protected void items(GuiGraphicsExtractor graphics) {
        if (!more) {
            return;
        }
        for (ForestryTarget t : ForestryTarget.values()) {
            int index = t.ordinal();
            // Each log icon sits at x 12 plus the column offset, left of its button at x 30, and
            // is drawn relative to leftPos/topPos so it follows the screen origin.
            graphics.item(new ItemStack(t.log), leftPos + 12 + index % 3 * 99,
                    topPos + 50 + index / 3 * 33);
        }
    }
}
