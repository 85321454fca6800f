// Stand-in for Minecraft's BuiltInLootTables: keys of the vanilla loot tables this mod rolls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class BuiltInLootTables {
    public static final ResourceKey<LootTable> FISHING_TREASURE =
            ResourceKey.create(Registries.LOOT_TABLE, Identifier.withDefaultNamespace("gameplay/fishing/treasure"));

    private BuiltInLootTables() {}
}
