// Stand-in for Minecraft's Button: a clickable box with a label and tooltip, drawn as a fill and centred text.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button {
    public static final CreateNarration DEFAULT_NARRATION = Supplier::get;
    public boolean active = true;
    public boolean visible = true;
    private int x, y, width, height;
    private Component message;
    private Tooltip tooltip;
    private boolean hovered, focused;
    private final OnPress onPress;
    private final CreateNarration narration;

    public Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        this.x = x; this.y = y; this.width = width; this.height = height;
        this.message = message; this.onPress = onPress; this.narration = narration;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setSize(int width, int height) { this.width = width; this.height = height; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public Tooltip getTooltip() { return tooltip; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }
    public boolean isHoveredOrFocused() { return hovered || focused; }

    public boolean isMouseOver(double mouseX, double mouseY) {
        // Unlike the game's widgets, which also require the widget to be active, this check looks
        // only at visible, so an inactive button still counts as under the mouse.
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public void onPress() { onPress.onPress(this); }

    public MutableComponent createNarrationMessage() {
        // The default narration here is fixed English text; the game builds it from a translatable
        // key.
        return narration.createNarrationMessage(() -> Component.literal("Button: ").append(message.getString()));
    }

    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        hovered = isMouseOver(mouseX, mouseY);
        extractContents(graphics, mouseX, mouseY, partialTick);
    }

    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(x, y, x + width, y + height, !active ? 0xFF555555 : isHoveredOrFocused() ? 0xFF8080A0 : 0xFF6F6F6F);
        Font font = Minecraft.getInstance().font;
        String label = font.plainSubstrByWidth(message.getString(), width - 4);
        graphics.text(font, label, x + (width - font.width(label)) / 2, y + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    @FunctionalInterface
    public interface CreateNarration {
        MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultNarration);
    }
}
