// Stand-in for Minecraft's LootParams: the level and named values a loot roll is made with.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;

    private LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params) {
        this.level = level;
        this.params = params;
    }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public <T> Builder withParameter(LootContextParam<T> param, T value) {
            params.put(param, value);
            return this;
        }

        /**
         * Only the required parameters are checked here; unlike Minecraft, which also throws for a
         * parameter outside the set's allowed ones, extra parameters pass.
         */
        public LootParams create(LootContextParamSet set) {
            for (LootContextParam<?> param : set.required())
                if (!params.containsKey(param)) throw new IllegalArgumentException("Missing loot parameter " + param.name() + " for " + set.name());
            return new LootParams(level, params);
        }
    }
}
