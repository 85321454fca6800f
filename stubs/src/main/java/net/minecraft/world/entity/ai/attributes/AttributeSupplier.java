// Stand-in for Minecraft's AttributeSupplier: the attributes an entity type starts with and their base values.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> baseValues;

    private AttributeSupplier(Map<Holder<Attribute>, Double> baseValues) { this.baseValues = Map.copyOf(baseValues); }

    public static Builder builder() { return new Builder(); }

    /**
     * An attribute missing from the supplier gives null in this stub, unlike Minecraft's
     * AttributeSupplier, which throws an IllegalArgumentException.
     */
    public AttributeInstance createInstance(Holder<Attribute> attribute) {
        Double base = baseValues.get(attribute);
        return base == null ? null : new AttributeInstance(attribute, base);
    }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> baseValues = new LinkedHashMap<>();

        public Builder add(Holder<Attribute> attribute) { return add(attribute, attribute.value().getDefaultValue()); }
        public Builder add(Holder<Attribute> attribute, double baseValue) { baseValues.put(attribute, baseValue); return this; }
        public AttributeSupplier build() { return new AttributeSupplier(baseValues); }
    }
}
