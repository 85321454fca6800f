// Stand-in for Minecraft's Attributes: the attributes this mod names, registered in BuiltInRegistries.ATTRIBUTE.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Attributes {
    public static final Holder<Attribute> ARMOR = register("armor", 0.0, 0.0, 30.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", 2.0, 0.0, 2048.0);
    public static final Holder<Attribute> FOLLOW_RANGE = register("follow_range", 32.0, 0.0, 2048.0);
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20.0, 1.0, 1024.0);
    /**
     * Minecraft's movement_speed attribute defaults to 0.7; this stub defaults it to 0.25.
     */
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0.25, 0.0, 1024.0);
    public static final Holder<Attribute> STEP_HEIGHT = register("step_height", 0.6, 0.0, 10.0);

    private Attributes() {}

    private static Holder<Attribute> register(String name, double defaultValue, double min, double max) {
        Attribute attribute = Registry.register(BuiltInRegistries.ATTRIBUTE, Identifier.withDefaultNamespace(name),
                new Attribute("attribute.name." + name, defaultValue, min, max));
        return BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute);
    }
}
