/*
 * Fishing job settings screen that hands the FISHER kind, the menu's radius getter and a fixed 100
 * to JobSettingsScreen. It adds no controls of its own, so only the labels step draws anything.
 * That step switches between a short summary and numbered water-setup steps, depending on the
 * inherited more flag.
 */
package dev.corey.deviations.client;

import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.menu.FishingSettingsMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Pond-radius quick view plus the explicit fishing-water setup. */
public final class FishingSettingsScreen extends JobSettingsScreen<FishingSettingsMenu> {
    public FishingSettingsScreen(FishingSettingsMenu menu, Inventory inventory,
                                 Component title) {
        super(menu, inventory, title, CompanionKind.FISHER, menu::radius, 100);
    }

    /**
     * No fishing-specific buttons exist, so both control hooks are left empty.
     */
    @Override
    protected void createControls() {
    }

    @Override
    protected void refreshControls() {
    }

    @Override
    protected void labels(GuiGraphicsExtractor graphics) {
        // Summary mode draws four lines and returns, so the setup steps below appear only once
        // More options is open.
        if (!more) {
            text(graphics, "Choose Work on the overview to start.", 12, 135);
            muted(graphics, "No bait needed.", 12, 154);
            muted(graphics, "Fish go back to the Bondstone.", 12, 174);
            muted(graphics, "Water setup help is under More options.", 12, 192);
            return;
        }
        text(graphics, "Fishing setup", 12, 35);
        text(graphics, "1. Still water, at least 3 x 3 wide.", 12, 57);
        text(graphics, "2. The center needs to be 2 blocks deep.", 12, 76);
        text(graphics, "3. Leave a dry bank or dock beside it.", 12, 95);
        muted(graphics, "Brook stays on land while fishing.", 12, 120);
        muted(graphics, "Keep his return path and storage clear.", 12, 139);
        muted(graphics, "Side job: gather clay beside shallow water.", 12, 164);
        muted(graphics, "Side gathering stays within 16 blocks of home.", 12, 183);
    }
}
