// Stand-in for Minecraft's Salmon: a plain fish mob.
package net.minecraft.world.entity.animal.fish;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Salmon extends PathfinderMob {
    public Salmon(EntityType<? extends Salmon> type, Level level) {
        super(type, level);
    }
}
