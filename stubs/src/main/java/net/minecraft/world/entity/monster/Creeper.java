// Stand-in for Minecraft's Creeper: a plain hostile mob that can be ignited, swell and be powered.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Creeper extends PathfinderMob implements Enemy {
    private int swellDir = -1;
    private boolean ignited, powered;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public int getSwellDir() { return swellDir; }
    public void setSwellDir(int swellDir) { this.swellDir = swellDir; }
    public boolean isIgnited() { return ignited; }
    public void ignite() { ignited = true; }
    public boolean isPowered() { return powered; }
    public void setPowered(boolean powered) { this.powered = powered; }
}
