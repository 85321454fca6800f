/*
 * Provides the shared base for a companion's job settings window: a 320 by 240 container screen
 * whose buttons send numeric ids to the server menu and whose display is rebuilt from menu state
 * every tick and every frame. init builds the shared job-preference row, an optional work-radius
 * row, the page toggle and Back, then lets a subclass add its own controls through createControls.
 * Buttons are filed into basic, details or extra lists. refreshPage shows one list according to
 * the more and extraPage flags, marks the chosen preference and radius, and then calls
 * refreshControls so a subclass can adjust its own buttons last.
 */
package dev.corey.deviations.client;

import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.SecondaryJob;
import dev.corey.deviations.entity.SecondaryWorkMode;
import dev.corey.deviations.menu.CompanionDetailsMenu;
import dev.corey.deviations.menu.JobSettingsControls;
import dev.corey.deviations.menu.RangerSettingsMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class JobSettingsScreen<M extends AbstractContainerMenu & JobSettingsControls>
        extends AbstractContainerScreen<M> {
    protected final CompanionKind kind;
    /**
     * more selects the details page and extraPage the extra page; when both are false the basic
     * page shows, and extraPage wins over more.
     */
    protected boolean more;
    protected boolean extraPage;
    /**
     * Reads the current main-job search radius in blocks; when null, the range row is not built
     * and the basic page shows guard or side-job text instead.
     */
    private final IntSupplier radius;
    /**
     * First button id of the range row; the four range buttons send this plus 0 to 3.
     */
    private final int radiusButton;
    private final List<Button> basic = new ArrayList<>();
    private final List<Button> details = new ArrayList<>();
    private final List<Button> extra = new ArrayList<>();
    private final HearthButton[] preferences = new HearthButton[3];
    private final HearthButton[] ranges = new HearthButton[4];
    private HearthButton moreButton;

    protected JobSettingsScreen(
            M menu, Inventory inventory, Component title, CompanionKind kind, IntSupplier radius, int radiusButton) {
        super(menu, inventory, title, 320, 240);
        this.kind = kind;
        this.radius = radius;
        this.radiusButton = radiusButton;
    }

    @Override
    protected void init() {
        super.init();
        // init can run again on the same screen, so the lists are emptied first; otherwise buttons
        // from the previous layout would stay in them and keep being toggled.
        basic.clear();
        details.clear();
        extra.clear();
        String[] labels = {"Main only", "Side only", "Automatic"};
        for (int i = 0; i < 3; i++) {
            final int id = i;
            // Preference buttons send ids 220, 221 and 222, sit 100 pixels apart from x 12, and go
            // into the basic list.
            preferences[i] = button(false, labels[i], 12 + i * 100, 46, 96, () -> send(220 + id));
            tip(preferences[i], switch (i) {
                case 0 -> "Do the main job using the settings below.";
                case 1 -> SecondaryJob.forKind(kind).description()
                        + " Side jobs stay within 16 blocks of home.";
                default -> "Do the main job first, then gather side-job supplies when no main work is available.";
            } + " Choose Work on the overview to gather; these choices do not change your order.");
        }
        if (radius != null) {
            for (int i = 0; i < 4; i++) {
                final int id = i;
                // Labels read 16, 32, 48 and 64 blocks; for example i = 2 gives x 162 and sends
                // radiusButton + 2.
                ranges[i] = button(false, 16 * (i + 1) + " blocks", 12 + i * 75, 98, 71, () -> send(radiusButton + id));
                tip(ranges[i], "Main-job search distance from the Bondstone. Side jobs use at most 16 blocks.");
            }
        }
        // Not filed in any list, so it stays visible on every page; from the extra page it returns
        // to the page chosen by more, otherwise it flips between basic and details. Focus is put
        // back on this button before the refresh hides other widgets.
        moreButton = addRenderableWidget(HearthButton.create("More options", leftPos + 12, topPos + 214, 144, 20, b -> {
            if (extraPage) extraPage = false;
            else more = !more;
            setFocused(moreButton);
            refreshPage();
        }));
        // Back also stays on every page and asks the server menu to return to the companion
        // details view.
        addRenderableWidget(HearthButton.create("Back", leftPos + 164, topPos + 214, 144, 20, b -> send(CompanionDetailsMenu.RETURN_TO_DETAILS)));
        // Subclass controls are created after the shared rows and before the first refreshPage,
        // which calls refreshControls and so needs those fields set.
        createControls();
        refreshPage();
    }

    protected abstract void createControls();

    protected abstract void refreshControls();

    protected abstract void labels(GuiGraphicsExtractor g);

    protected void items(GuiGraphicsExtractor g) {}

    protected String mainJob() {
        return switch (kind) {
            case MINER -> "Mine the selected blocks.";
            case BEAVER -> "Cut trees and gather logs.";
            case FARMER -> "Care for your selected crops.";
            case RANGER -> "Protect you or guard home.";
            case FISHER -> "Fish from a safe bank or dock.";
        };
    }

    /**
     * Text under the preference row, chosen by the menu's current secondary mode; subclasses
     * change the main-job line by overriding mainJob.
     */
    protected String summary() {
        return switch (menu.secondaryMode()) {
            case PRIMARY -> mainJob();
            case SECONDARY -> SecondaryJob.forKind(kind).title() + " (within 16 blocks).";
            case AUTO -> "Main job first; side job when idle.";
        };
    }

    /**
     * Overload that sends a fixed id; detail true files the button on the details page, false on
     * the basic page.
     */
    protected final HearthButton button(boolean detail, String text, int x, int y, int w, int id) {
        return button(detail, text, x, y, w, () -> send(id));
    }

    /**
     * Coordinates are relative to the panel's top-left corner, and every button is 20 pixels high.
     */
    protected final HearthButton button(boolean detail, String text, int x, int y, int w, Runnable action) {
        HearthButton b = addRenderableWidget(HearthButton.create(
                text, leftPos + x, topPos + y, w, 20, event -> action.run()));
        (detail ? details : basic).add(b);
        return b;
    }

    protected final HearthButton extraButton(String text, int x, int y, int w, int id) {
        HearthButton b = addRenderableWidget(HearthButton.create(
                text, leftPos + x, topPos + y, w, 20, event -> send(id)));
        extra.add(b);
        return b;
    }

    /**
     * Forwards the id to the server-side menu as a container button click; nothing is sent while
     * gameMode is null.
     */
    protected final void send(int id) {
        if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    protected final void tip(Button button, String text) {
        button.setTooltip(Tooltip.create(Component.literal(text)));
    }

    /**
     * A selected button is also disabled, so clicking the current choice again sends nothing.
     */
    protected final void chosen(HearthButton button, boolean selected) {
        button.selected(selected);
        button.active = !selected;
    }

    protected final void text(GuiGraphicsExtractor g, String value, int x, int y) {
        // Cuts the string to 308 - x pixels so it ends 12 pixels inside the 320-wide panel; at x
        // 12 that leaves 296 pixels.
        g.text(font, font.plainSubstrByWidth(value, 308 - x), x, y, 0xFF493A2D, false);
    }

    protected final void muted(GuiGraphicsExtractor g, String value, int x, int y) {
        g.text(font, font.plainSubstrByWidth(value, 308 - x), x, y, 0xFF70634E, false);
    }

    /**
     * Visibility comes first from the page lists; refreshControls runs after it so a subclass can
     * hide or show its own buttons on top of that.
     */
    private void refreshPage() {
        for (Button b : basic) b.visible = !more && !extraPage;
        for (Button b : details) b.visible = more && !extraPage;
        for (Button b : extra) b.visible = extraPage;
        // Index i is marked chosen when the current mode's id equals i.
        for (int i = 0; i < 3; i++) chosen(preferences[i], menu.secondaryMode().id() == i);
        if (radius != null) {
            // A radius of 48 marks only the third button; a value that is not one of 16, 32, 48 or
            // 64 leaves none chosen.
            for (int i = 0; i < 4; i++) chosen(ranges[i], radius.getAsInt() == 16 * (i + 1));
        }
        moreButton.setMessage(Component.literal(more || extraPage ? "Main controls" : "More options"));
        refreshControls();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Rerun each tick so buttons follow menu data synced from the server, not only local
        // clicks.
        refreshPage();
    }

    @Override
    public void extractContents(GuiGraphicsExtractor g, int mx, int my, float tick) {
        // Refreshed again each frame before anything is drawn, so visibility and selection match
        // the state drawn this frame.
        refreshPage();
        HearthUi.frame(g, leftPos, topPos, imageWidth, imageHeight);
        HearthUi.header(g, leftPos, topPos, imageWidth, 29);
        HearthUi.paper(g, leftPos + 9, topPos + 31, 302, 177);
        HearthUi.paw(g, leftPos + 13, topPos + 11, 1, 0xFFDCE2C7);
        HearthUi.sprig(g, leftPos + 296, topPos + 11, 0xFFDCE2C7);
        // Background pieces are drawn before super so widgets and labels appear on top; items
        // draws after all of them.
        super.extractContents(g, mx, my, tick);
        items(g);
    }

    /**
     * The title is cut to 264 pixels starting at x 28, the shared text is drawn only on the basic
     * page, and subclass labels follow on every page.
     */
    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        g.text(font, font.plainSubstrByWidth(title.getString(), 264), 28, 12, 0xFFFFF1D6, false);
        if (!more && !extraPage) {
            text(g, "Job preference", 12, 35);
            muted(g, summary(), 12, 73);
            // With a radius the heading sits above the range row at y 98; otherwise guard or
            // side-job text fills that space.
            if (radius != null) {
                text(g, "Work area from Bondstone", 12, 86);
            } else if (menu.secondaryMode() == SecondaryWorkMode.PRIMARY) {
                text(
                        g,
                        menu instanceof RangerSettingsMenu r && r.patrolEnabled()
                                ? "Patrol stops: within 32 blocks of home."
                                : "Guard area: 16 blocks from Bondstone.",
                        12,
                        89);
                muted(g, "Lookouts need stairs and an open firing edge.", 12, 102);
            } else {
                text(g, "Side job: gather arrow supplies", 12, 89);
                muted(g, "Side gathering stays within 16 blocks of home.", 12, 102);
            }
        }
        labels(g);
    }
}
