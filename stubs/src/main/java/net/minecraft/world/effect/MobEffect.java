// Stand-in for Minecraft's MobEffect: an effect that may change one attribute while it lasts.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    /**
     * At most one attribute is changed here, while Minecraft's MobEffect holds any number of
     * attribute modifiers, each scaled by amplifier plus one.
     */
    private final Holder<Attribute> attribute;
    private final Identifier modifierId;
    private final double amountPerLevel;
    private final AttributeModifier.Operation operation;

    public MobEffect(Holder<Attribute> attribute, Identifier modifierId, double amountPerLevel, AttributeModifier.Operation operation) {
        this.attribute = attribute;
        this.modifierId = modifierId;
        this.amountPerLevel = amountPerLevel;
        this.operation = operation;
    }

    public void addAttributeModifiers(AttributeMap attributes, int amplifier) {
        AttributeInstance instance = attribute == null ? null : attributes.getInstance(attribute);
        if (instance == null) return;
        instance.removeModifier(modifierId);
        instance.addTransientModifier(new AttributeModifier(modifierId, amountPerLevel * (amplifier + 1), operation));
    }

    public void removeAttributeModifiers(AttributeMap attributes) {
        AttributeInstance instance = attribute == null ? null : attributes.getInstance(attribute);
        if (instance != null) instance.removeModifier(modifierId);
    }
}
