// Stand-in for Minecraft's TooltipDisplay: whether an item's tooltip is shown, done plainly.
package net.minecraft.world.item.component;

public record TooltipDisplay(boolean hideTooltip) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false);
}
