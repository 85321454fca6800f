/*
 * Renders one talent node of the menu's companion as a square medallion button. refresh stores the
 * pending flag on every call. It rebuilds the icon, message and tooltip only when the menu's kind,
 * talent ranks or level differ from the values cached on the last rebuild. Each frame,
 * extractContents calls refresh and then draws 28-pixel art scaled to the size set by nodeSize.
 * The art's colours come from the pending flag, the earned rank and menu.canLearn.
 */
package dev.corey.deviations.client;

import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.CompanionTalents;
import dev.corey.deviations.menu.CompanionPerksMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** One medallion on a talent branch, with its item icon, earned rank and
 * pending ring. Hovering shows what it grants, its rank details and what is
 * needed to learn it. */
public final class HearthTalentNode extends HearthButton {
    private final CompanionPerksMenu menu;
    public final int node;
    private boolean pending;
    /**
     * These three hold the menu values the texts were last built from. lastKind starts null, so
     * the first refresh with a non-null kind rebuilds.
     */
    private CompanionKind lastKind;
    private long lastRanks = -1;
    private int lastLevel = -1;
    /**
     * Stays empty until the first rebuild.
     */
    private ItemStack icon = ItemStack.EMPTY;

    public HearthTalentNode(CompanionPerksMenu menu, int node, int x, int y, Button.OnPress press) {
        super(Component.literal("Talent"), x, y, 28, 28, press);
        this.menu = menu;
        this.node = node;
    }

    /** Resizes the square hit-box; the drawn art is scaled to match. */
    public void nodeSize(int size) { setSize(size, size); }

    public void refresh(boolean selected) {
        pending = selected;
        // Any change to the single talentRanks() value triggers a rebuild, as does a new kind or
        // level.
        if (lastKind == menu.kind() && lastRanks == menu.talentRanks()
                && lastLevel == menu.level()) {
            return;
        }
        lastKind = menu.kind();
        lastRanks = menu.talentRanks();
        lastLevel = menu.level();
        CompanionTalents.Talent t = CompanionTalents.talent(menu.kind(), node);
        icon = new ItemStack(t.icon());
        // Rank 1 of a three-rank talent reads "Name 1/3".
        setMessage(Component.literal(t.name() + " " + menu.rank(node) + "/" + t.maxRank()));
        setTooltip(Tooltip.create(Component.literal(
                t.name() + "  " + menu.rank(node) + "/" + t.maxRank() + "\n"
                        + t.description()
                        + CompanionTalents.rankDetails(menu.kind(), menu.talentRanks(), node) + "\n"
                        + CompanionTalents.requirement(menu.kind(), menu.talentRanks(),
                        menu.level(), node))));
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
        // Passing the current flag keeps pending as it is but picks up any menu change every
        // frame.
        refresh(pending);
        // Must be paired with the popMatrix at the end, or the scale leaks into later drawing.
        g.pose().pushMatrix();
        // Scale the 28-pixel art to the node's current size.
        g.pose().translate(getX(), getY())
                .scale(getWidth() / 28.0F)
                .translate(-getX(), -getY());
        int x = getX();
        int y = getY();
        int r = menu.rank(node);
        boolean ready = menu.canLearn(node);
        // The rank, readiness and talent are read straight from the menu each frame rather than
        // from the cache.
        CompanionTalents.Talent t = CompanionTalents.talent(menu.kind(), node);
        // Pending wins over an earned rank, and an earned rank wins over readiness.
        int edge = pending ? 0xFF527C71 : r > 0 ? 0xFFC89E52
                : ready ? 0xFF80945F : 0xFF9B9D94;
        int paper = r > 0 ? 0xFFF5E3B6
                : ready ? 0xFFE5EBCF : 0xFFD8D8CB;
        int clear = 0xFF725D43;
        // Shadow and border reach past 28 pixels, so they draw outside the hit-box.
        g.fill(x - 1, y + 1, x + 31, y + 31, 0x774D3B28); // one dropped shadow
        // Rounded medallion border.
        g.fill(x - 2, y, x + 30, y + 28, clear);
        g.fill(x, y - 2, x + 28, y + 30, clear);
        g.fill(x, y, x + 28, y + 28, edge);
        g.fill(x + 2, y + 2, x + 26, y + 26, paper);
        g.fill(x + 3, y + 3, x + 25, y + 4, 0xFFFFF4D8);
        g.fill(x + 3, y + 24, x + 25, y + 25, 0xFFC0B18D);
        g.item(icon, x + 6, y + 5);
        // The grey wash and padlock show only on an unearned node the menu says cannot be learned.
        if (!ready && r == 0) {
            g.fill(x + 3, y + 3, x + 25, y + 24, 0x665D665C);
            HearthUi.lock(g, x + 19, y + 5, 0xFF566053);
        }
        if (pending) {
            g.outline(x + 1, y + 1, 26, 26, 0xFFBDD5C1);
        }
        if (isHoveredOrFocused()) {
            g.outline(x - 3, y - 3, 34, 34, isFocused() ? 0xFF42695E : 0xFF896844);
        }
        Font font = Minecraft.getInstance().font;
        String rank = r + "/" + t.maxRank();
        // The badge is right-aligned at x + 27 with 2 pixels of padding. For "1/3" of width w, it
        // spans from x + 25 - w to x + 29.
        int w = font.width(rank);
        g.fill(x + 27 - w - 2, y + 20, x + 29, y + 30,
                r > 0 ? 0xFFEAD49F : ready ? 0xFFD2DFB3 : 0xFFC3C7BB);
        g.outline(x + 27 - w - 2, y + 20, w + 4, 10, edge);
        // A full rank, a partial rank, a learnable node and a locked node each get their own text
        // colour.
        g.text(font, rank, x + 27 - w, y + 21, r == t.maxRank() ? 0xFF4D6538
                : r > 0 ? 0xFF795424 : ready ? HearthUi.INK : 0xFF596052, false);
        g.pose().popMatrix();
    }
}
