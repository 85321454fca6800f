// Stand-in for Minecraft's Biome: only its temperature and whether it has precipitation.
package net.minecraft.world.level.biome;

public record Biome(float temperature, boolean hasPrecipitation) {
}
