// Stand-in for Minecraft's ClickEvent: what clicking a piece of text does.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    record ChangePage(int page) implements ClickEvent {}
    record OpenUrl(URI uri) implements ClickEvent {}
    record RunCommand(String command) implements ClickEvent {}
    record SuggestCommand(String command) implements ClickEvent {}
    record CopyToClipboard(String value) implements ClickEvent {}
}
