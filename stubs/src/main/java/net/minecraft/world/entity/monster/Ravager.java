// Stand-in for Minecraft's Ravager: a plain hostile mob.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Ravager extends PathfinderMob implements Enemy {
    public Ravager(EntityType<? extends Ravager> type, Level level) {
        super(type, level);
    }
}
