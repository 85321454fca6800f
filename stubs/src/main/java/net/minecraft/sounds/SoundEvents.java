// Stand-in for Minecraft's SoundEvents: the vanilla sounds this mod names, registered plainly.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only the sounds listed are registered; Minecraft's SoundEvents holds several hundred more.
 */
public final class SoundEvents {
    /**
     * Minecraft's id for this sound is block.amethyst_block.chime, with a block prefix that this
     * id lacks.
     */
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("amethyst_block.chime");
    public static final SoundEvent BEE_LOOP_AGGRESSIVE = register("entity.bee.loop_aggressive");
    public static final SoundEvent BOOK_PAGE_TURN = register("item.book.page_turn");
    public static final SoundEvent BUCKET_EMPTY = register("item.bucket.empty");
    public static final SoundEvent BUCKET_FILL = register("item.bucket.fill");
    public static final SoundEvent BUNDLE_DROP_CONTENTS = register("item.bundle.drop_contents");
    public static final SoundEvent COMPOSTER_EMPTY = register("block.composter.empty");
    public static final SoundEvent COMPOSTER_FILL = register("block.composter.fill");
    public static final SoundEvent CROP_PLANTED = register("item.crop.plant");
    public static final SoundEvent EXPERIENCE_BOTTLE_THROW = register("entity.experience_bottle.throw");
    public static final SoundEvent FENCE_GATE_CLOSE = register("block.fence_gate.close");
    public static final SoundEvent FENCE_GATE_OPEN = register("block.fence_gate.open");
    public static final SoundEvent FISHING_BOBBER_RETRIEVE = register("entity.fishing_bobber.retrieve");
    public static final SoundEvent FISHING_BOBBER_SPLASH = register("entity.fishing_bobber.splash");
    public static final SoundEvent FISHING_BOBBER_THROW = register("entity.fishing_bobber.throw");
    public static final SoundEvent GLASS_BREAK = register("block.glass.break");
    public static final SoundEvent GRASS_STEP = register("block.grass.step");
    public static final SoundEvent PLAYER_LEVELUP = register("entity.player.levelup");
    public static final SoundEvent SKELETON_SHOOT = register("entity.skeleton.shoot");
    public static final SoundEvent SNOWBALL_THROW = register("entity.snowball.throw");
    public static final SoundEvent WOOL_PLACE = register("block.wool.place");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_CHIME = registerForHolder("block.note_block.chime");

    private SoundEvents() {}

    private static SoundEvent register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
    private static Holder.Reference<SoundEvent> registerForHolder(String name) {
        return BuiltInRegistries.SOUND_EVENT.createIntrusiveHolder(register(name));
    }
}
