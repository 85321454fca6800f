// Stand-in for Minecraft's Gui: holds the open screen and the size screens are laid out in.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final int width = 480, height = 270;
    public Screen screen;
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    // A screen is laid out anew each time it is shown.
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(minecraft, width, height);
    }
}
