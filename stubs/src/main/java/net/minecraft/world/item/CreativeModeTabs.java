// Stand-in for Minecraft's CreativeModeTabs: keys of the vanilla tabs the mod adds to, registered here.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = register("functional_blocks");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = register("tools_and_utilities");

    private CreativeModeTabs() {}

    private static ResourceKey<CreativeModeTab> register(String name) {
        ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(name));
        // Unlike Minecraft's tabs, built with an icon and item list, this tab holds only its
        // title.
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, key, new CreativeModeTab(Component.translatable("itemGroup." + name)));
        return key;
    }
}
