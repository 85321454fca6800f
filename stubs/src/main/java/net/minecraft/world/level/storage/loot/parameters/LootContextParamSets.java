// Stand-in for Minecraft's LootContextParamSets: the kinds of loot roll this mod makes.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public final class LootContextParamSets {
    public static final LootContextParamSet CHEST = new LootContextParamSet("chest", Set.of(LootContextParams.ORIGIN));
    public static final LootContextParamSet FISHING = new LootContextParamSet("fishing",
            Set.of(LootContextParams.ORIGIN, LootContextParams.TOOL));

    private LootContextParamSets() {}
}
