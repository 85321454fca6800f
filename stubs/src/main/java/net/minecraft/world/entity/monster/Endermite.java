// Stand-in for Minecraft's Endermite: a plain hostile mob.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Endermite extends PathfinderMob implements Enemy {
    public Endermite(EntityType<? extends Endermite> type, Level level) {
        super(type, level);
    }
}
