// Stand-in for Minecraft's FormattedCharSequence: styled text pieces laid out for drawing.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Style;

/**
 * Minecraft's version pushes characters to a sink through accept instead of exposing a list of
 * pieces.
 */
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = List::of;

    List<Piece> pieces();

    static FormattedCharSequence forward(String text, Style style) { List<Piece> p = List.of(new Piece(text, style)); return () -> p; }
    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        List<Piece> all = new ArrayList<>();
        for (FormattedCharSequence s : parts) all.addAll(s.pieces());
        List<Piece> fixed = List.copyOf(all);
        return () -> fixed;
    }
    default String getString() { StringBuilder b = new StringBuilder(); for (Piece p : pieces()) b.append(p.text()); return b.toString(); }

    record Piece(String text, Style style) {}
}
