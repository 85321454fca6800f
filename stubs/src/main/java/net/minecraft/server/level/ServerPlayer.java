// Stand-in for Minecraft's ServerPlayer: a player on the server with advancement progress; menus and books reach the client through a hook.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public interface ClientHooks {
        void openMenu(AbstractContainerMenu serverMenu, Component title);

        void openBook(InteractionHand hand);
    }

    public static ClientHooks clientHooks;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);

    public ServerPlayer(ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        OptionalInt opened = super.openMenu(provider);
        if (opened.isPresent() && clientHooks != null) clientHooks.openMenu(containerMenu, provider.getDisplayName());
        return opened;
    }

    @Override
    public void openItemGui(ItemStack stack, InteractionHand hand) {
        // Any held item opens the book here, while Minecraft opens it only for a written book.
        if (clientHooks != null) clientHooks.openBook(hand);
    }

    // Each tick the open menu sends what changed to the client copy.
    @Override
    public void tick() {
        super.tick();
        if (containerMenu != null) containerMenu.broadcastChanges();
    }

    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        // Closing leaves no menu here, while Minecraft falls back to the player's inventory menu
        // instead of null.
        containerMenu = null;
    }
}
