// Stand-in for Minecraft's MobEffects: the effects this mod names, registered in BuiltInRegistries.MOB_EFFECT.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Only four effects exist here, and each is built only from one attribute modifier, whereas
 * Minecraft's MobEffects defines many more.
 */
public final class MobEffects {
    public static final Holder<MobEffect> SPEED = register("speed", Attributes.MOVEMENT_SPEED, 0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    public static final Holder<MobEffect> SLOWNESS = register("slowness", Attributes.MOVEMENT_SPEED, -0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    public static final Holder<MobEffect> WEAKNESS = register("weakness", Attributes.ATTACK_DAMAGE, -4.0, AttributeModifier.Operation.ADD_VALUE);
    public static final Holder<MobEffect> GLOWING = register("glowing", null, 0.0, AttributeModifier.Operation.ADD_VALUE);

    private MobEffects() {}

    private static Holder<MobEffect> register(String name, Holder<Attribute> attribute, double amount, AttributeModifier.Operation operation) {
        Identifier id = Identifier.withDefaultNamespace(name);
        MobEffect effect = Registry.register(BuiltInRegistries.MOB_EFFECT, id, new MobEffect(attribute, Identifier.withDefaultNamespace("effect." + name), amount, operation));
        return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect);
    }
}
