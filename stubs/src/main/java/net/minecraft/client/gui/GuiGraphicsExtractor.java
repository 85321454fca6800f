// Stand-in for Minecraft's GuiGraphicsExtractor: records the fills, outlines, text, items and tooltip a screen draws, at positions through its 2D pose; no pixels.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    public final List<Fill> fills = new ArrayList<>();
    public final List<Text> texts = new ArrayList<>();
    public final List<Item> items = new ArrayList<>();
    public Tooltip tooltip;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public Matrix3x2fStack pose() { return pose; }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        // Only two corners pass through the pose, so a rotated or flipped pose may record them out
        // of order.
        Vector2f a = at(Math.min(x1, x2), Math.min(y1, y2)), b = at(Math.max(x1, x2), Math.max(y1, y2));
        fills.add(new Fill(a.x, a.y, b.x, b.y, color));
    }

    // An outline is four one-pixel fills along the box's edges.
    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        Vector2f at = at(x, y);
        // The width is the stub Font's, six pixels a character.
        texts.add(new Text(text, at.x, at.y, color, shadow, font.width(text)));
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void item(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        Vector2f at = at(x, y);
        // A copy is kept, so later changes to the stack leave the record as drawn.
        items.add(new Item(stack.copy(), at.x, at.y, false));
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        Vector2f at = at(x, y);
        items.add(new Item(stack.copy(), at.x, at.y, true));
    }

    public void setTooltipForNextFrame(List<FormattedCharSequence> lines, int x, int y) {
        tooltip = new Tooltip(lines.stream().map(FormattedCharSequence::getString).toList(), x, y);
    }

    public void setTooltipForNextFrame(Component text, int x, int y) {
        tooltip = new Tooltip(List.of(text.getString().split("\n", -1)), x, y);
    }

    private Vector2f at(float x, float y) { return pose.transformPosition(x, y, new Vector2f()); }

    public record Fill(float x1, float y1, float x2, float y2, int color) {
    }

    public record Text(String text, float x, float y, int color, boolean shadow, int width) {
    }

    public record Item(ItemStack stack, float x, float y, boolean decorations) {
    }

    public record Tooltip(List<String> lines, int x, int y) {
    }
}
