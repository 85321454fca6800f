/*
 * Shows the hearth field guide in the vanilla book screen and draws each recipe's crafting grid,
 * arrow and result over its page. visualBook rewrites every recipe page so its title is bold and
 * six blank lines hold the space the grid later covers. setPage copies each page the book accepts
 * into displayedPage, and paging, grid drawing and narration all read that copy. When
 * recipes.get(displayedPage) gives null, the grid and the narration extras are skipped. Closing
 * returns to the bondstone screen only while its menu is still the player's open container.
 */
package dev.corey.deviations.client;

import dev.corey.deviations.guide.HearthFieldGuide;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/** The hearth field guide shown as a book, with each crafting recipe drawn as a
 * three-by-three grid on its page. */
public final class HearthFieldGuideScreen extends BookViewScreen {
    /**
     * May be null; onClose then clears the screen instead of reopening it.
     */
    private final BondstoneScreen parent;
    private final GuideCraftingPages recipes = new GuideCraftingPages();
    /**
     * Starts at 0 and changes only in setPage, so it follows the page the book actually accepted.
     */
    private int displayedPage;

    public HearthFieldGuideScreen(BondstoneScreen parent) {
        super(visualBook());
        this.parent = parent;
    }

    private static BookAccess visualBook() {
        var pages = new ArrayList<>(HearthFieldGuide.content().getPages(false));
        for (int page = 0; page < pages.size(); page++) {
            if (HearthFieldGuide.recipeForPage(page) != null) {
                // A limit of 3 gives the title, a middle section that is dropped, and the rest.
                // For example, "T\n\nG\n\nA\n\nB" becomes "T", "G" and "A\n\nB". A recipe page
                // needs at least two "\n\n" breaks, or sections[2] does not exist.
                String[] sections = pages.get(page).getString().split("\n\n", 3);
                // Leave blank lines where the crafting grid is drawn over the page.
                pages.set(page, Component.empty()
                        .append(Component.literal(sections[0]).withStyle(ChatFormatting.BOLD))
                        .append("\n\n" + "\n".repeat(6) + sections[2]));
            }
        }
        return new BookAccess(List.copyOf(pages));
    }

    @Override
    public boolean setPage(int page) {
        // The super call reports whether the page changed, so a refused index leaves displayedPage
        // where it was.
        boolean changed = super.setPage(page);
        if (changed) {
            displayedPage = page;
        }
        return changed;
    }

    /**
     * Bounds are left to setPage. Asking for page -1 moves displayedPage only if the book accepts
     * it.
     */
    protected void pageBack() {
        setPage(displayedPage - 1);
    }

    protected void pageForward() {
        setPage(displayedPage + 1);
    }

    /**
     * Overridden without a super call, so only this centred 200-wide Done button is added.
     */
    protected void createMenuControls() {
        addRenderableWidget(HearthButton.create("Done", (width - 200) / 2, menuControlsTop(),
                200, 20, button -> onClose()));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float tick) {
        super.extractBackground(g, mx, my, tick);
        int x = (width - 192) / 2;
        HearthUi.frame(g, x + 17, 2, 148, 188);
        HearthUi.paper(g, x + 29, 12, 127, 164);
        g.fill(x + 22, 12, x + 25, 176, 0xFF627B55);
        // Binding stitches every 23 pixels, at y = 22, 45 and so on up to 160, which is seven in
        // all.
        for (int y = 22; y < 170; y += 23) {
            g.fill(x + 20, y, x + 29, y + 2, 0xFF8D744E);
            g.fill(x + 21, y, x + 28, y + 1, 0xFFFFF1D6);
        }
        HearthUi.sprig(g, x + 31, 17, HearthUi.MOSS);
        g.fill(x + 148, 4, x + 157, 13, 0xFFCC9B71);
        g.fill(x + 150, 13, x + 155, 15, 0xFFCC9B71);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float tick) {
        // Drawn after super so the grid lands over the blank lines visualBook left on the page.
        super.extractRenderState(g, mx, my, tick);
        GuideCraftingPages.Recipe recipe = recipes.get(displayedPage);
        if (recipe == null) {
            return;
        }
        int x = (width - 192) / 2 + 36;
        int y = 48;
        // Advances once every 1.2 seconds; shown(cycle) uses it so an ingredient with several
        // options can rotate through them.
        long cycle = System.nanoTime() / 1_200_000_000L;
        for (int slot = 0; slot < 9; slot++) {
            // Row-major placement: slot 5 is column 2, row 1, so it sits at x + 36, y + 18.
            int sx = x + slot % 3 * 18;
            int sy = y + slot / 3 * 18;
            HearthUi.slot(g, sx, sy);
            var ingredient = recipe.grid().get(slot);
            ItemStack stack = ingredient.shown(cycle);
            g.item(stack, sx + 1, sy + 1);
            // A tooltip appears only for a non-empty slot whose 18-pixel square holds the mouse.
            if (!stack.isEmpty() && mx >= sx && mx < sx + 18 && my >= sy && my < sy + 18) {
                Component label = ingredient.tag()
                        ? Component.literal("Any sapling")
                        : stack.getHoverName();
                g.setTooltipForNextFrame(font.split(label, 160), mx, my);
            }
        }
        int ax = x + 60;
        int ay = y + 25;
        g.fill(ax, ay, ax + 11, ay + 3, 0xFF70634E);
        for (int i = 0; i < 4; i++) {
            g.fill(ax + 8 + i, ay - 3 + i, ax + 9 + i, ay + 6 - i, 0xFF70634E);
        }
        int ox = x + 84;
        int oy = y + 17;
        HearthUi.paper(g, ox - 1, oy - 1, 22, 22);
        g.item(recipe.result(), ox + 2, oy + 2);
        // The count is drawn only when more than one item is made.
        if (recipe.result().getCount() > 1) {
            g.itemDecorations(font, recipe.result(), ox + 2, oy + 2);
        }
        // The hover area is the whole 22-pixel paper square, not just the item.
        if (mx >= ox - 1 && mx < ox + 21 && my >= oy - 1 && my < oy + 21) {
            g.setTooltipForNextFrame(font.split(recipe.result().getHoverName(), 160), mx, my);
        }
    }

    @Override
    public Component getNarrationMessage() {
        MutableComponent result = Component.empty().append(super.getNarrationMessage());
        GuideCraftingPages.Recipe recipe = recipes.get(displayedPage);
        if (recipe == null) {
            return result;
        }
        result.append(recipe.shapeless()
                ? "\nShapeless recipe: "
                : "\nCrafting grid, read by row: ");
        for (var ingredient : recipe.grid()) {
            // Cycle 0 is used so the narration does not change as the grid rotates.
            ItemStack item = ingredient.shown(0L);
            result.append(ingredient.tag()
                    ? "Any sapling, "
                    : item.isEmpty() ? "Empty, " : item.getHoverName().getString() + ", ");
        }
        return result.append("makes ").append(recipe.result().getHoverName());
    }

    public void onClose() {
        if (minecraft != null) {
            // Return to the bondstone screen only while its menu is still open.
            minecraft.gui.setScreen(parent != null && minecraft.player != null
                    && minecraft.player.containerMenu == parent.getMenu() ? parent : null);
        }
    }
}
