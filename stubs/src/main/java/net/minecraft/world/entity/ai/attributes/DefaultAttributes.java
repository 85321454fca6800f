// Stand-in for Minecraft's DefaultAttributes: each living entity type's attribute supplier (filled by FabricDefaultAttributeRegistry).
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();
    private static AttributeSupplier fallback;

    private DefaultAttributes() {}

    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }

    /**
     * A type with no supplier put here gets a shared fallback of Mob's attributes plus attack
     * damage, where Minecraft's DefaultAttributes returns null.
     */
    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier != null) return supplier;
        if (fallback == null) fallback = Mob.createMobAttributes().add(Attributes.ATTACK_DAMAGE).build();
        return fallback;
    }
}
