// Stand-in for Minecraft's loot context set: which values a kind of loot roll must be given.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public record LootContextParamSet(String name, Set<LootContextParam<?>> required) {
}
