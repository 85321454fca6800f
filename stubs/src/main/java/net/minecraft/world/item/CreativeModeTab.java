// Stand-in for Minecraft's CreativeModeTab: a named tab of the creative inventory.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final Component displayName;

    public CreativeModeTab(Component displayName) { this.displayName = displayName; }

    public Component getDisplayName() { return displayName; }
}
