// Stand-in for Minecraft's MenuScreens: the screen constructor registered for each menu type, used to open a menu's screen on the client.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {}

    public static <M extends AbstractContainerMenu, U extends AbstractContainerScreen<M>> void register(MenuType<? extends M> type,
                                                                                                         ScreenConstructor<M, U> constructor) {
        if (SCREENS.putIfAbsent(type, constructor) != null) throw new IllegalStateException("Duplicate screen registration for " + type);
    }

    // Builds the client's copy of the menu, makes it the player's open menu, shows its screen, and returns the menu.
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> M create(MenuType<M> type, Minecraft minecraft, int containerId, Component title) {
        ScreenConstructor<M, ?> constructor = (ScreenConstructor<M, ?>) SCREENS.get(type);
        if (constructor == null) throw new IllegalStateException("No screen registered for menu type " + type);
        Inventory inventory = minecraft.player.getInventory();
        M menu = type.create(containerId, inventory);
        minecraft.player.containerMenu = menu;
        minecraft.gui.setScreen(constructor.create(menu, inventory, title));
        return menu;
    }

    @FunctionalInterface
    public interface ScreenConstructor<M extends AbstractContainerMenu, U extends AbstractContainerScreen<M>> {
        U create(M menu, Inventory inventory, Component title);
    }
}
