// Stand-in for Minecraft's GameEvent: a named world event that levels record.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

public record GameEvent(String name) {
    public static final Holder<GameEvent> BLOCK_OPEN = Holder.direct(new GameEvent("block_open"));
    public static final Holder<GameEvent> BLOCK_CLOSE = Holder.direct(new GameEvent("block_close"));
}
