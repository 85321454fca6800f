// Stand-in for Minecraft's MutableComponent: a Component that can be styled and appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final Contents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(Contents contents) { this.contents = contents; }

    @Override public Contents getContents() { return contents; }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style style) { this.style = style; return this; }
    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent withStyle(UnaryOperator<Style> f) { return setStyle(f.apply(style)); }
    public MutableComponent withStyle(Style s) { return setStyle(s.applyTo(style)); }
    public MutableComponent withStyle(ChatFormatting... fs) { return setStyle(style.applyFormats(fs)); }
    public MutableComponent withStyle(ChatFormatting f) { return setStyle(style.applyFormat(f)); }
    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }
    /**
     * Compares rendered text rather than contents, so a literal and a translation that render
     * alike are equal here, unlike the game.
     */
    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && m.contents.text().equals(contents.text()) && m.style.equals(style) && m.siblings.equals(siblings);
    }
    @Override public int hashCode() { return java.util.Objects.hash(contents.text(), style, siblings); }
    @Override public String toString() { return getString(); }
}
