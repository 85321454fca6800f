// Stand-in for Minecraft's NeutralMob: marks mobs that only fight when provoked.
package net.minecraft.world.entity;

public interface NeutralMob {
}
