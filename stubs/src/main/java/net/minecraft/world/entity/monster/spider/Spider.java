// Stand-in for Minecraft's Spider: a plain hostile mob.
package net.minecraft.world.entity.monster.spider;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/**
 * Minecraft's Spider also climbs walls; this one has no behaviour of its own.
 */
public class Spider extends PathfinderMob implements Enemy {
    public Spider(EntityType<? extends Spider> type, Level level) {
        super(type, level);
    }
}
