// Stand-in for Minecraft's DamageSource: a damage type plus the entity that caused it.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    /**
     * Unlike Minecraft, no direct entity or source position is kept.
     */
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, Entity causingEntity) {
        this.type = type;
        this.causingEntity = causingEntity;
    }

    public Entity getEntity() { return causingEntity; }
    public boolean is(ResourceKey<DamageType> key) { return type.is(key); }
    public boolean is(TagKey<DamageType> tag) { return type.is(tag); }
}
