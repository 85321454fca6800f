// Stand-in for Minecraft's SoundInstance: one sound to be played, by the sound event it names.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public interface SoundInstance {
    Identifier getIdentifier();
}
