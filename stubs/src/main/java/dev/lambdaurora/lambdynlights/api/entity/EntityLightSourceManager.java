// Stand-in for LambDynamicLights' EntityLightSourceManager: luminance sources per entity type, filled by the register event on each reload.
package dev.lambdaurora.lambdynlights.api.entity;

import dev.lambdaurora.lambdynlights.api.entity.luminance.EntityLuminance;
import dev.lambdaurora.lambdynlights.api.item.ItemLightSourceManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityLightSourceManager {
    private final Event<OnRegister> onRegister = new Event<>(listeners -> manager -> {
        for (OnRegister listener : listeners) listener.onRegister(manager);
    });
    private final Map<EntityType<?>, List<EntityLuminance>> sources = new HashMap<>();
    private final ItemLightSourceManager items = new ItemLightSourceManager();

    public Event<OnRegister> onRegisterEvent() { return onRegister; }

    public void register(EntityType<?> type, EntityLuminance luminance) {
        sources.computeIfAbsent(type, key -> new ArrayList<>()).add(luminance);
    }

    // Drops every source and asks the listeners again, as a resource reload does.
    public void reload() {
        sources.clear();
        onRegister.invoker().onRegister(this);
    }

    // The brightest of the sources registered for the entity's type, 0 to 15.
    public int getLuminance(Entity entity) {
        int luminance = 0;
        for (EntityLuminance source : sources.getOrDefault(entity.getType(), List.of()))
            luminance = Math.max(luminance, source.getLuminance(items, entity));
        return Math.clamp(luminance, 0, 15);
    }

    @FunctionalInterface
    public interface OnRegister {
        void onRegister(EntityLightSourceManager manager);
    }
}
