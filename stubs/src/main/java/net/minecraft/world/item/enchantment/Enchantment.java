// Stand-in for Minecraft's Enchantment: an enchantment kind, known by its registry key.
package net.minecraft.world.item.enchantment;

public record Enchantment(int maxLevel) {
    public int getMaxLevel() { return maxLevel; }
}
