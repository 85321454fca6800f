/*
 * Draws one companion perk option as a 164 by 40 paper button, chosen by kind, tier and option.
 * configure can point an existing card at another choice, rebuilding its message, icon and
 * tooltip. The caller sets the card's State through state(value), and that state picks the paper
 * and edge colours, the side stripe, the mark and the ink. Rendering draws a shadow, the paper,
 * the icon, the clipped name and at most two wrapped description lines.
 */
package dev.corey.deviations.client;

import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.CompanionPerks;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** A perk choice drawn as a paper card: its icon, name, wrapped description and
 * a mark showing whether it is chosen, pending or locked. */
public final class HearthPerkCard extends HearthButton {
    /**
     * Equals 164 - 12, which is what descriptionWidth() returns at the card's built width.
     */
    public static final int DESCRIPTION_WIDTH = 152;

    /**
     * PENDING and CHOSEN get a coloured left stripe. LOCKED and PASSED get grey paper and faded
     * ink. Only CHOSEN shows a check, and only LOCKED shows a padlock.
     */
    public enum State { AVAILABLE, PENDING, CHOSEN, LOCKED, PASSED }

    private CompanionPerks.Perk perk;
    private ItemStack icon;
    /**
     * The card draws as locked until the caller sets a state.
     */
    private State state = State.LOCKED;

    public HearthPerkCard(CompanionKind kind, int tier, int option, int x, int y, Button.OnPress press) {
        // The choice is looked up here for the super message, then looked up again in configure.
        super(Component.literal(CompanionPerks.choice(kind, tier, option).name()), x, y, 164, 40,
                press);
        configure(kind, tier, option);
    }

    public void configure(CompanionKind kind, int tier, int option) {
        perk = CompanionPerks.choice(kind, tier, option);
        setMessage(Component.literal(perk.name()));
        // The switch has no default, so it compiles only while it names every CompanionKind
        // constant. Within a kind, earlier conditions win. For MINER, tier 5 option 0 gives a
        // diamond, tier 5 option 1 gives iron ore, tier 3 option 1 gives stone, and anything else
        // gives an iron pickaxe.
        Item item = switch (kind) {
            case MINER -> tier == 5 ? option == 0 ? Items.DIAMOND : Items.IRON_ORE
                    : tier == 3 && option == 1 ? Items.STONE : Items.IRON_PICKAXE;
            case FARMER -> tier == 4 && option == 1 ? Items.BONE_MEAL
                    : tier == 3 && option == 0 || tier == 5 && option == 1 ? Items.WHEAT_SEEDS
                    : Items.IRON_HOE;
            case BEAVER -> tier == 5 && option == 0 ? Items.OAK_PLANKS
                    : tier == 3 && option == 1 ? Items.WHEAT
                    : tier == 4 && option == 0 ? Items.APPLE : Items.OAK_LOG;
            case RANGER -> tier == 4 && option == 0 ? Items.SPYGLASS
                    : tier == 5 && option == 1 ? Items.SHIELD : Items.BOW;
            // Both FISHER options at tier 3 share the clock icon.
            case FISHER -> tier == 3 ? Items.CLOCK : tier == 5 && option == 0 ? Items.COD
                    : Items.FISHING_ROD;
        };
        icon = new ItemStack(item);
        // The tooltip uses tooltipDescription(), while the card face shows description().
        setTooltip(Tooltip.create(
                Component.literal(perk.name() + ": " + perk.tooltipDescription())));
    }

    public void state(State value) { state = value; }

    public State state() { return state; }

    /**
     * Text starts at x + 6, so this leaves a 6-pixel margin on each side.
     */
    public int descriptionWidth() { return getWidth() - 12; }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        boolean hover = active && isHoveredOrFocused();
        // States are checked in order: PENDING, then CHOSEN, then LOCKED or PASSED. Only an
        // AVAILABLE card changes colour on hover.
        int paper = state == State.PENDING ? 0xFFF1E0B9
                : state == State.CHOSEN ? 0xFFD6DCB5
                : state == State.LOCKED || state == State.PASSED ? 0xFFCABD9F
                : hover ? 0xFFF0DFBA : HearthUi.PAPER;
        // LOCKED and PASSED have no edge colour of their own, so they share AVAILABLE's edge,
        // hover tint included.
        int edge = state == State.PENDING ? 0xFFB78335
                : state == State.CHOSEN ? 0xFF72864A
                : hover ? 0xFFB49D63 : 0xFFAB9470;
        // The shadow sits 1 pixel right and 2 pixels down.
        g.fill(x + 1, y + 2, x + w + 1, y + h + 2, 0xFF261F19);
        g.fill(x, y, x + w, y + h, paper);
        g.outline(x, y, w, h, edge);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0xFFF4E7CC);
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFFBBA77F);
        if (state == State.PENDING || state == State.CHOSEN) {
            g.fill(x + 1, y + 2, x + 3, y + h - 2, edge);
        }
        if (isFocused() && active) {
            g.outline(x - 1, y - 1, w + 2, h + 2, HearthUi.CYAN);
        }
        g.fill(x + 5, y + 4, x + 23, y + 22, 0xFFD3BD92);
        g.item(icon, x + 6, y + 5);
        Font font = Minecraft.getInstance().font;
        int ink = state == State.LOCKED || state == State.PASSED ? 0xFF70634E : HearthUi.INK;
        // The name starts at x + 27 and is clipped to w - 39 pixels, so it stops short of the mark
        // drawn at w - 11.
        g.text(font, font.plainSubstrByWidth(perk.name(), w - 39), x + 27, y + 6, ink, false);
        if (state == State.CHOSEN) {
            HearthUi.check(g, x + w - 11, y + 5, 0xFF536B37);
        } else if (state == State.LOCKED) {
            HearthUi.lock(g, x + w - 11, y + 5, 0xFF887B60);
        }
        List<FormattedCharSequence> lines = font.split(Component.literal(perk.description()), descriptionWidth());
        // Lines past the second are dropped; the two lines sit at y + 21 and y + 30.
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            g.text(font, lines.get(i), x + 6, y + 21 + i * 9, ink, false);
        }
    }
}
