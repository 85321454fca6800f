/*
 * Draws a companion's talent-tree screen and turns clicks into container button ids for the
 * server. There are 21 talent nodes in three branches, with connector lines, branch panels and an
 * info strip. init sizes the panel to the window and then creates the nodes and buttons. refresh
 * recomputes visibility, enabled state and labels from selected, branch and confirmReset. It runs
 * after each click and each container tick. In compact mode only the current branch is shown, and
 * the arrow buttons move between branches. Pressing Reset arms confirmReset, and the Learn button
 * then sends the reset id instead of learning a rank.
 */
package dev.corey.deviations.client;

import dev.corey.deviations.entity.CompanionTalents;
import dev.corey.deviations.menu.CompanionPerksMenu;
import dev.corey.deviations.recruitment.CompanionRecruitment;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class CompanionPerksScreen extends AbstractContainerScreen<CompanionPerksMenu> {
    /**
     * Indexed by talent id 0..20, so the position in the array is the id used for layout and for
     * the button id sent to the server.
     */
    private final HearthTalentNode[] nodes = new HearthTalentNode[21];
    private HearthButton confirm;
    private HearthButton reset;
    private HearthButton previous;
    private HearthButton next;
    /**
     * Defaults match the size passed to the constructor; init shrinks them to leave a 4px margin
     * on each side of the window.
     */
    private int panelWidth = 450;
    private int panelHeight = 292;
    /**
     * A value of -1 means no talent is selected. Branch switches, resets and toggling reset mode
     * all return it to -1.
     */
    private int selected = -1;
    /**
     * Only used in compact mode. The arrow buttons keep it within 0..2.
     */
    private int branch;
    private boolean compact;
    /**
     * Also set when the panel is shorter than 270. This pulls the bottom edge of the trees and the
     * info text 6 to 8 pixels closer to the buttons.
     */
    private boolean compressed;
    private boolean confirmReset;

    public CompanionPerksScreen(CompanionPerksMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 450, 292);
    }

    @Override protected void init() {
        // For example, a 400-wide window gives a 392-wide panel, which is below 410 and so
        // switches to compact mode.
        panelWidth = Math.min(450, width - 8);
        panelHeight = Math.min(292, height - 8);
        compact = panelWidth < 410;
        compressed = compact || panelHeight < 270;
        // super.init centres on the fixed 450x292 image size, so leftPos and topPos are recomputed
        // here from the shrunk panel. The node loop depends on them and must come after.
        super.init();
        leftPos = (width - panelWidth) / 2; topPos = (height - panelHeight) / 2;
        for (int i = 0; i < 21; i++) {
            // Copy of the loop index so each node's click handler captures its own id.
            int id = i;
            nodes[i] = addRenderableWidget(new HearthTalentNode(menu, id, nodeX(id), nodeY(id), button -> {
                // Picking a node cancels a pending reset confirmation.
                selected = id; confirmReset = false; refresh();
            }));
            nodes[i].nodeSize(nodeSize());
        }
        previous = addRenderableWidget(HearthButton.create("<", leftPos + 12, topPos + 37, 22, 17, button -> {
            // Changing branch drops the selection, since the selected node may no longer be
            // visible.
            branch = Math.max(0, branch - 1); selected = -1; refresh();
        }));
        next = addRenderableWidget(HearthButton.create(">", leftPos + panelWidth - 34, topPos + 37, 22, 17, button -> {
            branch = Math.min(2, branch + 1); selected = -1; refresh();
        }));
        int y = topPos + panelHeight - 22;
        // Menu button ids: 500 resets talents, 300 + id learns a talent rank, 200 goes back
        confirm = addRenderableWidget(HearthButton.create("Learn rank", leftPos + 12, y, 104, 17, button -> {
            // While reset is armed, this button confirms the reset instead of learning a rank. It
            // then disarms reset mode and clears the selection.
            if (confirmReset) {
                send(CompanionPerksMenu.RESET_BUTTON);
                confirmReset = false;
                selected = -1;
            } else if (menu.canLearn(selected)) send(CompanionPerksMenu.TALENT_BUTTON + selected);
            refresh();
        }).tone(HearthButton.Tone.MOSS));
        reset = addRenderableWidget(HearthButton.create("Reset talents", leftPos + 122, y, 104, 17, button -> {
            // A second press cancels the confirmation.
            confirmReset = !confirmReset; selected = -1; refresh();
        }).tone(HearthButton.Tone.DANGER));
        addRenderableWidget(HearthButton.create("Back", leftPos + panelWidth - 66, y, 54, 17, button -> send(CompanionPerksMenu.BACK_BUTTON)));
        // Sets the initial enabled and visible state before the first frame.
        refresh();
    }

    /**
     * In wide mode, three columns share the panel with 4px gaps. At 450 wide each tree is
     * (450-32)/3 = 139 pixels.
     */
    private int treeWidth() { return compact ? panelWidth - 24 : (panelWidth - 32) / 3; }
    private int treeX(int branchIndex) { return leftPos + 12 + (compact ? 0 : branchIndex * (treeWidth() + 4)); }
    /**
     * Nodes shrink to 22 pixels when the panel is shorter than 250.
     */
    private int nodeSize() { return panelHeight < 250 ? 22 : 28; }
    /**
     * Spaces four rows between the tree top (58) and the info area, capped at 43. At 292 high with
     * 28px nodes, (292-57-58-28-3)/3 = 48, so 43 is used. At 240 high with 22px nodes the gap is
     * 33.
     */
    private int rowGap() { return Math.min(43, (panelHeight - 57 - 58 - nodeSize() - 3) / 3); }

    private int nodeX(int id) {
        int local = id % 6, w = treeWidth(), x = treeX(CompanionTalents.branchOf(id));
        // Even positions within each block of six ids go to the left quarter and odd positions to
        // the right quarter; ids 18 and above are centred. For example, id 7 has local 1, so it
        // sits at 3w/4. Half the node size is subtracted to centre the icon on that point.
        return x + (id >= 18 ? w / 2 : local % 2 == 0 ? w / 4 : 3 * w / 4) - nodeSize() / 2;
    }

    private int nodeY(int id) {
        // Each block of six forms three rows of two. For example, id 10 gives 10%6 = 4, so row 2.
        // Ids 18 and above go in row 3.
        int row = id >= 18 ? 3 : id % 6 / 2;
        return topPos + 58 + row * rowGap();
    }

    private void refresh() {
        for (int i = 0; i < 21; i++) {
            // In wide mode every node is visible; in compact mode only nodes of the current branch
            // are.
            nodes[i].visible = !compact || CompanionTalents.branchOf(i) == branch;
            nodes[i].refresh(selected == i);
        }
        previous.visible = next.visible = compact;
        previous.active = branch > 0; next.active = branch < 2;
        // In reset mode the button is enabled only when some points are spent. Otherwise it
        // follows whether the selected talent can be learned.
        confirm.active = confirmReset
                ? CompanionTalents.spent(menu.talentRanks()) > 0
                : menu.canLearn(selected);
        confirm.setMessage(Component.literal(confirmReset ? "Confirm reset" : "Learn rank"));
        reset.selected(confirmReset);
    }

    /**
     * Refreshing every tick lets rank and point changes from the server re-enable or disable the
     * buttons without a click.
     */
    @Override protected void containerTick() { super.containerTick(); refresh(); }

    /**
     * Uses the shrunk panel bounds rather than the inherited image size; the left and top
     * arguments are ignored.
     */
    protected boolean hasClickedOutside(double mx, double my, int left, int top) {
        return mx < leftPos || my < topPos || mx >= leftPos + panelWidth || my >= topPos + panelHeight;
    }

    private void send(int id) {
        // Sends the id to the open container through the game mode. Nothing is sent when there is
        // no game mode.
        if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    @Override public void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
        HearthUi.frame(g, leftPos, topPos, panelWidth, panelHeight);
        HearthUi.header(g, leftPos, topPos, panelWidth, 33);
        HearthUi.paw(g, leftPos + 12, topPos + 10, 2, 0xFF8EBEB0);
        for (int branchIndex = 0; branchIndex < 3; branchIndex++) {
            if (compact && branchIndex != branch) continue;
            // Bottom of the branch panel, kept above the info strip.
            int x = treeX(branchIndex), w = treeWidth(), bottom = topPos + panelHeight - (compressed ? 57 : 65);
            int tint = switch (branchIndex) { case 0 -> 0xFFE0E6CB; case 1 -> 0xFFF0DFC0; default -> 0xFFD9E4DE; };
            int accent = switch (branchIndex) { case 0 -> 0xFF80945F; case 1 -> 0xFFC69B52; default -> 0xFF799B9B; };
            HearthUi.paper(g, x, topPos + 36, w, bottom - topPos - 36);
            g.fill(x + 2, topPos + 38, x + w - 2, bottom - 2, tint);
            g.fill(x + 2, topPos + 38, x + w - 2, topPos + 54, 0x66FFF3D8);
            // Dashed accent line under the header: 3px dashes every 7px, with the last dash
            // clipped at the panel edge.
            for (int stitch = x + 6; stitch < x + w - 5; stitch += 7) {
                g.fill(stitch, topPos + 54, Math.min(stitch + 3, x + w - 4), topPos + 55, accent);
            }
            // Small accent marks in both lower corners of each branch panel.
            for (int side = 0; side < 2; side++) {
                int lx = side == 0 ? x + 5 : x + w - 10;
                g.fill(lx, bottom - 10, lx + 5, bottom - 9, accent);
                g.fill(lx + 1, bottom - 12, lx + 3, bottom - 10, accent);
                g.fill(lx + 3, bottom - 8, lx + 5, bottom - 6, accent);
            }
            String label = CompanionTalents.branchName(menu.kind(), branchIndex);
            // The label is clipped to w-8 and centred by its clipped width, so long names stay
            // inside the panel.
            g.text(font, font.plainSubstrByWidth(label, w - 8), x + (w - Math.min(w - 8, font.width(label))) / 2, topPos + 42, 0xFF493A2D, false);
            // Hovering the header band (y 36 to 54) shows the branch name and summary, wrapped at
            // 190 pixels.
            if (mx >= x && mx < x + w && my >= topPos + 36 && my < topPos + 54) {
                g.setTooltipForNextFrame(font.split(Component.literal(label + "\n" +
                        CompanionTalents.branchSummary(menu.kind(), branchIndex)), 190), mx, my);
            }
            for (int id = 0; id < 21; id++) {
                if (CompanionTalents.branchOf(id) != branchIndex) continue;
                for (int parent : CompanionTalents.talent(menu.kind(), id).parents()) {
                    int ax = nodeX(parent) + nodeSize() / 2, ay = nodeY(parent) + nodeSize() + 1;
                    int bx = nodeX(id) + nodeSize() / 2, by = nodeY(id) - 3, mid = (ay + by) / 2;
                    // Parent and child on the same row get a horizontal bar between their edges.
                    // Otherwise an elbow is drawn: down from the parent, across at the vertical
                    // midpoint, down to the child, with a 7px cap above it. The line is amber once
                    // the parent has a rank and grey before that.
                    if (nodeY(id) == nodeY(parent)) {
                        g.fill(nodeX(parent) + nodeSize() + 2, nodeY(id) + nodeSize() / 2 - 1,
                                nodeX(id) - 3, nodeY(id) + nodeSize() / 2 + 1,
                                menu.rank(parent) > 0 ? 0xFFAF7D39 : 0xFFB7AA8E);
                    } else {
                        int color = menu.rank(parent) > 0 ? 0xFFAF7D39 : 0xFFB7AA8E;
                        g.fill(ax - 1, ay, ax + 1, mid + 1, color);
                        g.fill(Math.min(ax, bx) - 1, mid - 1, Math.max(ax, bx) + 1, mid + 1, color);
                        g.fill(bx - 1, mid, bx + 1, by, color);
                        g.fill(bx - 3, by - 2, bx + 4, by, color);
                    }
                }
            }
        }
        int iy = topPos + panelHeight - (compressed ? 53 : 59);
        HearthUi.paper(g, leftPos + 12, iy - 3, panelWidth - 24, 25);
        // Inherited drawing runs last, after the panels and connector lines.
        super.extractContents(g, mx, my, partial);
    }

    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        // Removes the possessive suffix from the menu title to get the companion name.
        String name = title.getString().replace("'s perks", "").replace("'s talents", "");
        String heading = compact ? CompanionRecruitment.name(menu.kind()) + " / Talents" : name + " / TALENTS";
        // Coordinates here are panel-relative, unlike extractContents, which adds leftPos and
        // topPos itself.
        g.text(font, font.plainSubstrByWidth(heading, panelWidth - 174), 36, 10, 0xFFFFF1D6, false);
        g.text(font, "Lv. " + menu.level() + "  |  " + menu.availablePerks() + " points", panelWidth - 133, 11, 0xFFE7CB77, false);
        // Same vertical position as the info strip drawn in extractContents, expressed relative to
        // the panel.
        int y = panelHeight - (compressed ? 53 : 59);
        if (confirmReset) {
            smallHelp(g, "Reset all talents and refund spent points?", y, 0xFF493A2D);
            smallHelp(g, "Level, XP and carried items stay the same.", y + 11, 0xFF70634E);
        } else if (selected >= 0) {
            CompanionTalents.Talent t = CompanionTalents.talent(menu.kind(), selected);
            g.text(font, t.name() + "  " + menu.rank(selected) + "/" + t.maxRank(), 15, y, 0xFF493A2D, false);
            // The second line shows what the selected talent still needs, based on current ranks
            // and level.
            smallHelp(g, CompanionTalents.requirement(menu.kind(), menu.talentRanks(), menu.level(), selected), y + 11, 0xFF70634E);
        } else {
            smallHelp(g, "Choose an icon. Hover for talent details.", y, 0xFF493A2D);
            smallHelp(g, "One point per level. Connect paths to unlock skills.", y + 11, 0xFF70634E);
        }
    }

    private void smallHelp(GuiGraphicsExtractor g, String text, int y, int color) {
        g.pose().pushMatrix(); g.pose().translate(15, y).scale(0.8f);
        // Text is scaled to 0.8, so the width limit is divided by 0.8. A 450 panel allows 420/0.8
        // = 525 unscaled pixels.
        g.text(font, font.plainSubstrByWidth(text, (int) ((panelWidth - 30) / 0.8f)), 0, 0, color, false);
        g.pose().popMatrix();
    }
}
