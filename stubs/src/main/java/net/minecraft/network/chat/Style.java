// Stand-in for Minecraft's Style: color, formats and click action of a text piece.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated, ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null);


    public Style withColor(TextColor c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent); }
    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }
    public Style withColor(ChatFormatting f) { return withColor(TextColor.fromLegacyFormat(f)); }
    public Style withUnderlined(Boolean b) { return new Style(color, bold, italic, b, strikethrough, obfuscated, clickEvent); }
    public Style withClickEvent(ClickEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e); }
    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case UNDERLINE -> withUnderlined(true);
            case RESET -> EMPTY;
            default -> withColor(f);
        };
    }
    public Style applyFormats(ChatFormatting... fs) { Style s = this; for (ChatFormatting f : fs) s = s.applyFormat(f); return s; }
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold, italic != null ? italic : parent.italic,
                underlined != null ? underlined : parent.underlined, strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated, clickEvent != null ? clickEvent : parent.clickEvent);
    }
}
