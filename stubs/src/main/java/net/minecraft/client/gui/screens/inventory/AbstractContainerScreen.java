// Stand-in for Minecraft's AbstractContainerScreen: a centred panel over a client menu; draws slot items and labels, sends slot clicks to the server menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth, imageHeight, leftPos, topPos;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    public T getMenu() { return menu; }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override public void tick() { containerTick(); }

    protected void containerTick() {}

    // Widgets, then the items in active slots, then the labels relative to the panel, then the carried item at the mouse.
    @Override
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractContents(graphics, mouseX, mouseY, partialTick);
        for (Slot slot : menu.slots) {
            if (!slot.isActive()) continue;
            graphics.item(slot.getItem(), leftPos + slot.x, topPos + slot.y);
            graphics.itemDecorations(font, slot.getItem(), leftPos + slot.x, topPos + slot.y);
        }
        graphics.pose().pushMatrix();
        graphics.pose().translate(leftPos, topPos);
        extractLabels(graphics, mouseX, mouseY);
        graphics.pose().popMatrix();
        ItemStack carried = menu.getCarried();
        if (!carried.isEmpty()) graphics.item(carried, mouseX - 8, mouseY - 8);
        Slot hovered = slotAt(mouseX, mouseY);
        if (carried.isEmpty() && hovered != null && hovered.hasItem()) {
            // Only the hover name is shown; the game shows the item's full tooltip lines.
            graphics.setTooltipForNextFrame(hovered.getItem().getHoverName(), mouseX, mouseY);
        }
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Only the title is drawn here; the game's container screens also draw the player
        // inventory's label.
        graphics.text(font, title.getString(), 8, 6, 0xFF404040, false);
    }

    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top) {
        return mouseX < left || mouseY < top || mouseX >= left + imageWidth || mouseY >= top + imageHeight;
    }

    // Widgets first; otherwise a click on a slot, or outside the panel (slot -999), goes to the server menu.
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        Slot slot = slotAt(mouseX, mouseY);
        int index = slot != null ? slot.index : hasClickedOutside(mouseX, mouseY, leftPos, topPos) ? -999 : -1;
        if (index == -1 || minecraft.gameMode == null) return false;
        // Every click goes to the server as a plain click with just the mouse button. The game
        // also tells apart shift-clicks, double-clicks and drags.
        minecraft.gameMode.handleSlotClick(menu.containerId, index, button);
        return true;
    }

    @Override
    public void onClose() {
        if (minecraft.gameMode != null) minecraft.gameMode.handleContainerClose(menu.containerId);
        if (minecraft.player != null) minecraft.player.containerMenu = null;
        super.onClose();
    }

    private Slot slotAt(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) {
            int x = leftPos + slot.x, y = topPos + slot.y;
            if (slot.isActive() && mouseX >= x - 1 && mouseX < x + 17 && mouseY >= y - 1 && mouseY < y + 17) return slot;
        }
        return null;
    }
}
