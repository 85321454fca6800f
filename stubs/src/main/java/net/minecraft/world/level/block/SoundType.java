// Stand-in for Minecraft's SoundType: a named block sound group.
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType SAND = new SoundType("sand");
    public static final SoundType WOOL = new SoundType("wool");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType CROP = new SoundType("crop");

    /**
     * Only a name is kept here; Minecraft's SoundType also carries volume, pitch and its sound
     * events.
     */
    private final String name;

    public SoundType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
