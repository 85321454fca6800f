// Stand-in for Minecraft's AbstractIllager: the base of the plain hostile illagers.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public abstract class AbstractIllager extends PathfinderMob implements Enemy {
    protected AbstractIllager(EntityType<? extends AbstractIllager> type, Level level) {
        super(type, level);
    }
}
