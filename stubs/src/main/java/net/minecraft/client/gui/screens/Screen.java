// Stand-in for Minecraft's Screen: a titled layer of widgets that is laid out, ticked, drawn into a recorder and clicked.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<Button> widgets = new ArrayList<>();
    private Button focused;

    protected Screen(Component title) { this.title = title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        widgets.clear();
        focused = null;
        init();
    }

    protected void init() {}

    protected <T extends Button> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public void setFocused(Button widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    public void tick() {}

    // Background, then contents, then the tooltip of the widget under the mouse.
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        extractContents(graphics, mouseX, mouseY, partialTick);
        for (Button widget : widgets) {
            if (widget.getTooltip() != null && widget.isMouseOver(mouseX, mouseY)) {
                graphics.setTooltipForNextFrame(font.split(widget.getTooltip().message(), 170), mouseX, mouseY);
            }
        }
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xC0101010);
    }

    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (Button widget : List.copyOf(widgets)) widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    // A click presses the first visible, active widget under the mouse and focuses it.
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (Button widget : List.copyOf(widgets)) {
            // Any mouse button presses a button here, while the game's buttons react only to the
            // left button.
            if (widget.active && widget.isMouseOver(mouseX, mouseY)) {
                setFocused(widget);
                widget.onPress();
                return true;
            }
        }
        return false;
    }

    public void onClose() { minecraft.gui.setScreen(null); }

    public Component getNarrationMessage() {
        MutableComponent narration = Component.empty().append(title);
        return focused == null ? narration : narration.append(". ").append(focused.createNarrationMessage());
    }
}
