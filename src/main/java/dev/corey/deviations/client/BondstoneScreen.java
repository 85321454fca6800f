/*
 * Draws the Bondstone container screen with two views chosen by the menu's tab value. Tab 1 shows
 * one recruitment card per CompanionKind, with offering counts and a Summon button, and any other
 * value shows the storage slots. Buttons send integer ids to the server as container button
 * clicks, except the guide button, which opens the field guide locally. refresh reads menu state
 * to set each button's visibility, activity, text and tooltip. It runs on init, on every container
 * tick and on every frame, so the widgets follow the menu's data.
 */
package dev.corey.deviations.client;

import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.menu.BondstoneMenu;
import dev.corey.deviations.recruitment.CompanionRecruitment;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class BondstoneScreen extends AbstractContainerScreen<BondstoneMenu> {
    private static final int CREAM = 0xFFFFF1D6;
    private static final int MUTED = 0xFF70634E;
    private static final int COPPER = 0xFFB78953;
    private static final int CARD_TOP = 36;
    private static final int CARD_SPACING = 33;
    private static final int CARD_HEIGHT = 31;
    /**
     * Indexed by CompanionKind ordinal, so the array length must match the enum's size.
     */
    private final Button[] summon = new Button[CompanionKind.values().length];
    /**
     * Holds the status each summon button's text was last built for, so messages and tooltips are
     * only recreated when a status changes.
     */
    private final int[] lastStatus = new int[CompanionKind.values().length];
    private Button companions;
    private Button storage;
    private Button guide;

    public BondstoneScreen(BondstoneMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 360, 232);
    }

    @Override
    protected void init() {
        super.init();
        // init runs again whenever the screen is rebuilt, which replaces every button; -1 makes
        // the next refresh write text and tooltips onto the new summon buttons for status 0, 1 or
        // 2.
        Arrays.fill(lastStatus, -1);
        guide = addRenderableWidget(HearthButton.create("?", leftPos + 106, topPos + 8, 22, 20, button -> {
            // Opens the guide only while the cursor holds no item; refresh also greys the button
            // out in that case.
            if (menu.getCarried().isEmpty()) minecraft.gui.setScreen(new HearthFieldGuideScreen(this));
        }));
        guide.setTooltip(Tooltip.create(Component.literal("Hearth Folk field guide")));
        // Ids 1 and 0 belong to the two tab buttons, and summon buttons use 10 plus their ordinal,
        // which also picks the MOSS tone in button().
        companions = button("Companions", 139, 8, 106, 1);
        storage = button("Storage", 251, 8, 97, 0);
        for (CompanionKind kind : CompanionKind.values()) {
            // Example: ordinal 2 gets id 12 and y = 36 + 6 + 66 = 108, about centred on its
            // 31-pixel card.
            summon[kind.ordinal()] = button(
                    "Summon",
                    282,
                    CARD_TOP + 6 + kind.ordinal() * CARD_SPACING,
                    66,
                    10 + kind.ordinal()
            );
        }
        refresh();
    }

    /**
     * A click sends only the id through the game mode, and it does nothing while gameMode is null.
     */
    private Button button(String text, int x, int y, int width, int id) {
        return addRenderableWidget(HearthButton.create(
                text,
                leftPos + x,
                topPos + y,
                width,
                20,
                b -> {
                    if (minecraft.gameMode != null) {
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
                    }
                }
        ).tone(id >= 10 ? HearthButton.Tone.MOSS : HearthButton.Tone.WOOD));
    }

    /**
     * While the cursor carries an item, the guide and both tab buttons are inert.
     */
    private void refresh() {
        boolean recruiting = menu.tab() == 1;
        guide.active = menu.getCarried().isEmpty();
        // Each tab button is active only while the other view is shown, so the selected tab's
        // button can't be clicked again.
        companions.active = !recruiting && menu.getCarried().isEmpty();
        storage.active = recruiting && menu.getCarried().isEmpty();
        ((HearthButton) companions).selected(recruiting);
        ((HearthButton) storage).selected(!recruiting);
        for (CompanionKind kind : CompanionKind.values()) {
            Button button = summon[kind.ordinal()];
            button.visible = recruiting;
            button.active = menu.ready(kind);
            int status = menu.status(kind);
            ((HearthButton) button).selected(status == 1);
            if (lastStatus[kind.ordinal()] != status) {
                lastStatus[kind.ordinal()] = status;
                // Status 1 reads Bonded and 2 reads Packed, and any other value reads Summon;
                // status 1 also draws the button as selected.
                button.setMessage(Component.literal(status == 1 ? "Bonded" : status == 2 ? "Packed" : "Summon"));
                button.setTooltip(Tooltip.create(Component.literal(status == 1 ? "Already recruited. Pack your companion to move to another Bondstone."
                        : status == 2 ? "Use the latest packed core on a Bondstone to redeploy without offerings."
                                : "Recruit " + CompanionRecruitment.name(kind) + ". Offerings are taken from your inventory.")));
            }
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        refresh();
    }

    @Override
    public void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Refreshing every frame as well as every tick keeps the buttons in step with menu data
        // between ticks.
        refresh();
        HearthUi.frame(g, leftPos, topPos, imageWidth, imageHeight);
        HearthUi.header(g, leftPos, topPos, imageWidth, 32);
        if (menu.tab() == 1) {
            for (CompanionKind kind : CompanionKind.values()) {
                int y = topPos + CARD_TOP + kind.ordinal() * CARD_SPACING;
                HearthUi.paper(g, leftPos + 10, y, 340, CARD_HEIGHT);
                HearthUi.soft(g, leftPos + 14, y + 5, 21, 21, 0xFFE2DFC0);
                // The edge stripe takes one of three colours: the status 1 colour first, then the
                // ready colour, otherwise the third.
                g.fill(leftPos + 11, y + 1, leftPos + 13, y + CARD_HEIGHT - 1,
                        menu.status(kind) == 1 ? 0xFF8EBEB0 : menu.ready(kind) ? 0xFF7D9665 : 0xFFAB8054);
                g.fill(leftPos + 110, y + 4, leftPos + 111, y + CARD_HEIGHT - 4, 0xFFD5C19A);
                g.item(new ItemStack(CompanionRecruitment.coreItem(kind)), leftPos + 16, y + 7);
                for (int i = 0; i < 2; i++) {
                    int x = leftPos + 125 + i * 76;
                    g.item(new ItemStack(CompanionRecruitment.offering(kind, i)), x, y + 4);
                    // Only the shown count is capped: 1500 held against 8 required reads 999/8,
                    // while the colour test uses the uncapped count.
                    String count = Math.min(menu.count(kind, i), 999) + "/" + CompanionRecruitment.required(kind, i);
                    g.text(font, count, x + 18, y + 8,
                            menu.count(kind, i) >= CompanionRecruitment.required(kind, i)
                                    ? 0xFF476E45 : 0xFF955B35,
                            false);
                    // The hover area spans 70 pixels from the offering icon across the full card
                    // height; for i = 1 it starts 201 pixels into the panel.
                    if (mouseX >= x && mouseX < x + 70 && mouseY >= y && mouseY < y + CARD_HEIGHT) {
                        g.setTooltipForNextFrame(font.split(Component.literal(
                                CompanionRecruitment.required(kind, i) + " "
                                        + CompanionRecruitment.offeringName(kind, i)
                                        + " required\nIn your inventory: "
                                        + menu.count(kind, i)),
                                180), mouseX, mouseY);
                    }
                }
            }
        } else {
            HearthUi.paper(g, leftPos + 10, topPos + 33, 340, 174);
            HearthUi.sprig(g, leftPos + 38, topPos + 57, 0xFF7D9665);
            HearthUi.paw(g, leftPos + 35, topPos + 93, 3, 0xFFD5D9B5);
            for (Slot slot : menu.slots) {
                // Slot positions are relative to the panel, so leftPos and topPos are added, less
                // one pixel for the frame border.
                int x = leftPos + slot.x - 1;
                int y = topPos + slot.y - 1;
                HearthUi.slot(g, x, y);
            }
        }
        // Called last so the inherited drawing lands on top of the backgrounds above.
        super.extractContents(g, mouseX, mouseY, partialTick);
    }

    /**
     * Coordinates here leave out leftPos and topPos, unlike extractContents; y = 40 + 33 × ordinal
     * puts each name 4 pixels below its card's top.
     */
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.text(font, "Bondstone", 12, 14, CREAM, false);
        if (menu.tab() == 1) {
            for (CompanionKind kind : CompanionKind.values()) {
                int y = CARD_TOP + 4 + kind.ordinal() * CARD_SPACING;
                g.text(font, CompanionRecruitment.name(kind), 38, y, 0xFF493A2D, false);
                g.text(font, CompanionRecruitment.role(kind), 38,y + 12, MUTED, false);
            }
            HearthUi.paw(g, 12, 201, 1, 0xFF56795B);
            g.text(font, "Hover offerings to see what you need.", 24, 201, MUTED, false);
            g.text(font, "One of each per player. Packed cores keep their progress.", 12, 215, 0xFF493A2D, false);
        } else {
            g.text(font, "Shared supplies and collected resources", 100, 33, MUTED, false);
            // imageHeight - 114 places this label at y = 118 in the 232-pixel panel.
            g.text(font, "Your inventory", 100, imageHeight - 114, MUTED, false);
            g.text(font, "Clover uses seeds and vegetables stored here.", 12, 215, MUTED, false);
        }
    }
}
