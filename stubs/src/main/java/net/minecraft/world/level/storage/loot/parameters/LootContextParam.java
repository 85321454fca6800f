// Stand-in for Minecraft's loot context key: names one value a loot roll may be given.
package net.minecraft.world.level.storage.loot.parameters;

public record LootContextParam<T>(String name) {
}
