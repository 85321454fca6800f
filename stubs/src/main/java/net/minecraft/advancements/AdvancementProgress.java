// Stand-in for Minecraft's AdvancementProgress: which criteria of one advancement a player has.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Advancement advancement;
    /**
     * Only names are kept, without the game's grant times or revoking.
     */
    private final Set<String> completed = new LinkedHashSet<>();

    public AdvancementProgress(Advancement advancement) {
        this.advancement = advancement;
    }

    public boolean grantProgress(String criterion) {
        return advancement.criteria().contains(criterion) && completed.add(criterion);
    }

    public boolean isDone() {
        if (advancement.requirements().isEmpty()) return false;
        for (var group : advancement.requirements()) if (group.stream().noneMatch(completed::contains)) return false;
        return true;
    }

    public Iterable<String> getCompletedCriteria() {
        return completed;
    }
}
