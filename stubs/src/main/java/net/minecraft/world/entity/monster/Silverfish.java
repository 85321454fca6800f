// Stand-in for Minecraft's Silverfish: a plain hostile mob.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Silverfish extends PathfinderMob implements Enemy {
    public Silverfish(EntityType<? extends Silverfish> type, Level level) {
        super(type, level);
    }
}
