// Stand-in for Minecraft's SoundEvent: a sound id with its hearing range rule.
package net.minecraft.sounds;

import java.util.Optional;
import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
    public static SoundEvent createVariableRangeEvent(Identifier id) { return new SoundEvent(id, Optional.empty()); }
}
