// Stand-in for Minecraft's PathType: what a path cell is for a walking mob, with its extra cost (negative = not allowed).
package net.minecraft.world.level.pathfinder;

public enum PathType {
    BLOCKED(-1.0F), OPEN(0.0F), WALKABLE(0.0F), WALKABLE_DOOR(0.0F), ON_TOP_OF_TRAPDOOR(0.0F), RAIL(0.0F),
    FENCE(-1.0F), LEAVES(-1.0F), LAVA(-1.0F), WATER(8.0F), WATER_BORDER(8.0F),
    DOOR_OPEN(0.0F), DOOR_WOOD_CLOSED(-1.0F), DOOR_IRON_CLOSED(-1.0F),
    DAMAGE_FIRE(16.0F), FIRE_IN_NEIGHBOR(8.0F), DAMAGE_OTHER(-1.0F), DAMAGING_IN_NEIGHBOR(8.0F);

    private final float malus;

    PathType(float malus) { this.malus = malus; }

    public float getMalus() { return malus; }
}
