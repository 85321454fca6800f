/*
 * Custom-drawn menu button with a tone, a selected flag and optional checkbox styling.
 * extractContents picks fill and border colors from selected, tone, active state and hover. It
 * then layers rounded rectangles through HearthUi.soft, adds highlight and shadow strips, a corner
 * mark when selected and an outline on hover. A message that starts with "[x] " or "[ ] " is drawn
 * as a checkbox with the prefix stripped. That parse is cached and redone only when the message
 * text changes.
 */
package dev.corey.deviations.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Hearth Folk's rounded menu button.
 */
public class HearthButton extends Button {
    public enum Tone {WOOD, MOSS, DANGER}

    /**
     * WOOD unless tone is called; tone returns this so it can be chained after create.
     */
    private Tone tone = Tone.WOOD;
    private boolean selected;
    /**
     * The raw message last parsed; displayLabel, choice and checked are derived from it and stay
     * valid until the message string changes.
     */
    private String observedLabel = "";
    private String displayLabel = "";
    private boolean choice;
    private boolean checked;

    public HearthButton(Component text, int x, int y, int width, int height,
                        OnPress onPress) {
        super(x, y, width, height, text, onPress, DEFAULT_NARRATION);
    }

    public static HearthButton create(String label, int x, int y, int width, int height,
                                      OnPress onPress) {
        return new HearthButton(Component.literal(label), x, y, width, height, onPress);
    }

    public HearthButton tone(Tone value) {
        tone = value;
        return this;
    }

    /**
     * Kept separate from active: a selected button that is disabled still draws with the selected
     * colors.
     */
    public void selected(boolean value) {
        selected = value;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX,
                                   int mouseY, float delta) {
        int left = getX();
        int top = getY();
        int width = getWidth();
        int height = getHeight();
        boolean hovered = active && isHoveredOrFocused();
        // Selected overrides the tone; a disabled, unselected button gets a grey fill, and
        // hovering lightens whichever fill applies.
        int fill = selected ? 0xFF607A54
                : tone == Tone.MOSS ? 0xFFD9E1BE
                : tone == Tone.DANGER ? 0xFFE8C5AF
                : 0xFFECD9B3;
        if (!active && !selected) {
            fill = 0xFFD6CCB6;
        } else if (hovered) {
            fill = selected ? 0xFF728E62
                    : tone == Tone.MOSS ? 0xFFE7EDCD
                    : tone == Tone.DANGER ? 0xFFF2D3BF : 0xFFFFEDC9;
        }
        int border = selected ? 0xFF435D43
                : tone == Tone.DANGER ? 0xFFAA7862 : 0xFFA0825A;
        // Three layers: a shadow shifted 1 px down, the border on top, then the fill inset by 1
        // px, leaving a darker bottom edge.
        HearthUi.soft(graphics, left, top + 1, width, height - 1, 0xFF94744D);
        HearthUi.soft(graphics, left, top, width, height - 1, border);
        HearthUi.soft(graphics, left + 1, top + 1, width - 2, height - 3, fill);
        graphics.fill(left + 3, top + 2, left + width - 3, top + 3,
                selected ? 0xFF9FB589 : 0xFFFFF3D8);
        graphics.fill(left + 3, top + height - 3, left + width - 3, top + height - 2,
                selected ? 0xFF516B49 : 0xFFC9B38D);
        // Two overlapping fills form a small plus-shaped mark near the top-right corner of a
        // selected button.
        if (selected) {
            graphics.fill(left + width - 6, top + 4, left + width - 3, top + 6, 0xFFDCE5BD);
            graphics.fill(left + width - 5, top + 3, left + width - 4, top + 7, 0xFFDCE5BD);
        }
        if (hovered) {
            // Focused buttons get a teal outline, and ones that are only hovered get a brown one.
            graphics.outline(left, top, width, height, isFocused()
                    ? 0xFF305E52 : 0xFF7B6547);
        }
        String raw = getMessage().getString();
        if (!raw.equals(observedLabel)) {
            observedLabel = raw;
            choice = raw.startsWith("[x] ") || raw.startsWith("[ ] ");
            checked = raw.startsWith("[x] ");
            displayLabel = choice ? raw.substring(4) : raw;
        }
        if (choice) {
            // The 8 px box is centered vertically: a height of 20 puts it at top + 6.
            int box = top + (height - 8) / 2;
            graphics.fill(left + 4, box, left + 12, box + 8,
                    selected ? 0xFFFFF1D6 : 0xFFA28B66);
            graphics.fill(left + 5, box + 1, left + 11, box + 7,
                    selected ? 0xFF4D684A : 0xFFF5EACF);
            if (checked) {
                // Three short fills make the check mark inside the box.
                graphics.fill(left + 5, box + 3, left + 7, box + 5, 0xFFFFF1D6);
                graphics.fill(left + 7, box + 4, left + 9, box + 6, 0xFFFFF1D6);
                graphics.fill(left + 9, box + 1, left + 11, box + 5, 0xFFFFF1D6);
            }
        }
        Font font = Minecraft.getInstance().font;
        // The label is cut to fit the width, less 20 px with a checkbox or 10 px without; an 80 px
        // checkbox button allows 60 px of text.
        String label = font.plainSubstrByWidth(displayLabel, width - (choice ? 20 : 10));
        // With a checkbox, the label centers in the area right of the box, starting at left + 15
        // and width - 19 wide; otherwise it centers across the full width.
        int labelX = choice
                ? left + 15 + (width - 19 - font.width(label)) / 2
                : left + (width - font.width(label)) / 2;
        // Text is light on selected buttons, dark when active, and muted when disabled.
        graphics.text(font, label, labelX, top + (height - 8) / 2,
                selected ? 0xFFFFF1D6
                        : active ? 0xFF493A2D : 0xFF786E5C, false);
    }
}
