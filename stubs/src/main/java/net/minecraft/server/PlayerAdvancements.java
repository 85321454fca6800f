// Stand-in for Minecraft's PlayerAdvancements: one player's progress on each advancement.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.Identifier;

public class PlayerAdvancements {
    private final Map<Identifier, AdvancementProgress> progress = new HashMap<>();

    public boolean award(AdvancementHolder advancement, String criterion) {
        // This only marks the criterion, while Minecraft also grants rewards and announces a
        // finished advancement.
        return getOrStartProgress(advancement).grantProgress(criterion);
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement.id(), id -> new AdvancementProgress(advancement.value()));
    }
}
