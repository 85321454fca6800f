// Stand-in for Minecraft's Attribute: a named number with a default and a valid range.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final double defaultValue, minValue, maxValue;

    public Attribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public double getDefaultValue() { return defaultValue; }
    public double sanitizeValue(double value) { return Double.isNaN(value) ? minValue : Math.clamp(value, minValue, maxValue); }
}
