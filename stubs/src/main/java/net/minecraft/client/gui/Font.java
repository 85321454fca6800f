// Stand-in for Minecraft's Font: a fixed-advance font (6 pixels a character) that measures, cuts and wraps text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int ADVANCE = 6;

    public int width(String text) { return text.codePointCount(0, text.length()) * ADVANCE; }

    public int width(FormattedCharSequence text) { return width(text.getString()); }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = 0, width = 0;
        while (end < text.length()) {
            int next = text.offsetByCodePoints(end, 1);
            if (width + ADVANCE > maxWidth) break;
            width += ADVANCE;
            end = next;
        }
        return text.substring(0, end);
    }

    // Breaks at line breaks, then before the last word that would pass the width; a word wider than a line is cut.
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            do {
                String line = plainSubstrByWidth(rest, maxWidth);
                if (line.isEmpty() && !rest.isEmpty()) line = rest.substring(0, rest.offsetByCodePoints(0, 1));
                if (line.length() < rest.length()) {
                    int space = line.lastIndexOf(' ');
                    if (rest.charAt(line.length()) == ' ') space = line.length();
                    if (space > 0) line = line.substring(0, space);
                }
                lines.add(FormattedCharSequence.forward(line, Style.EMPTY));
                rest = rest.substring(line.length());
                if (rest.startsWith(" ")) rest = rest.substring(1);
            } while (!rest.isEmpty());
        }
        return lines;
    }

    public enum DisplayMode {
        POLYGON_OFFSET
    }
}
