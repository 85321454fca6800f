// Stand-in for Minecraft's OwnableEntity: marks entities that can have an owner.
package net.minecraft.world.entity;

public interface OwnableEntity {
}
