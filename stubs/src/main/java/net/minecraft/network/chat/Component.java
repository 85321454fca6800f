// Stand-in for Minecraft's Component: a text tree of contents, style and siblings, done plainly.
package net.minecraft.network.chat;

import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    Contents getContents();
    Style getStyle();
    List<Component> getSiblings();

    static MutableComponent literal(String text) { return new MutableComponent(new Contents(text, null, new Object[0])); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(new Contents(null, key, args)); }
    static MutableComponent empty() { return literal(""); }

    default MutableComponent plainCopy() { return new MutableComponent(getContents()); }
    default MutableComponent copy() {
        MutableComponent c = plainCopy().setStyle(getStyle());
        for (Component s : getSiblings()) c.append(s.copy());
        return c;
    }
    default void visit(Style parent, BiConsumer<Style, String> out) {
        Style style = getStyle().applyTo(parent);
        out.accept(style, getContents().text());
        for (Component s : getSiblings()) s.visit(style, out);
    }
    @Override default String getString() { StringBuilder b = new StringBuilder(); visit(Style.EMPTY, (s, t) -> b.append(t)); return b.toString(); }
    /**
     * Builds left-to-right pieces only, while the game goes through Language, which can reorder
     * bidirectional text.
     */
    default FormattedCharSequence getVisualOrderText() {
        java.util.ArrayList<FormattedCharSequence> parts = new java.util.ArrayList<>();
        visit(Style.EMPTY, (s, t) -> { if (!t.isEmpty()) parts.add(FormattedCharSequence.forward(t, s)); });
        return FormattedCharSequence.composite(parts);
    }

    record Contents(String literal, String key, Object[] args) {
        public String text() {
            if (literal != null) return literal;
            String pattern = Translations.get(key);
            if (pattern == null) return key;
            StringBuilder out = new StringBuilder();
            int next = 0;
            for (int i = 0; i < pattern.length(); i++) {
                char c = pattern.charAt(i);
                if (c == '%' && i + 1 < pattern.length()) {
                    int j = i + 1, index = -1;
                    if (pattern.charAt(j) == '%') { out.append('%'); i = j; continue; }
                    int d = j; while (d < pattern.length() && Character.isDigit(pattern.charAt(d))) d++;
                    if (d > j && d + 1 < pattern.length() && pattern.charAt(d) == '$' && pattern.charAt(d + 1) == 's') { index = Integer.parseInt(pattern.substring(j, d)) - 1; i = d + 1; }
                    else if (pattern.charAt(j) == 's') { index = next++; i = j; }
                    if (index >= 0) { Object a = index < args.length ? args[index] : ""; out.append(a instanceof Component comp ? comp.getString() : String.valueOf(a)); continue; }
                }
                out.append(c);
            }
            return out.toString();
        }
    }

    /**
     * Serves English only, from assets/<namespace>/lang/en_us.json on the classpath, whereas the
     * game uses the chosen language from resource packs.
     */
    final class Translations {
        private static final java.util.Map<String, String> TEXT = new java.util.concurrent.ConcurrentHashMap<>();
        private static final java.util.Set<String> LOADED = java.util.concurrent.ConcurrentHashMap.newKeySet();
        private Translations() {}

        static String get(String key) {
            // Tries each dot-separated part of the key as a namespace, and the first file loaded
            // wins a duplicate key.
            for (String part : key.split("\\.")) load(part);
            load("minecraft");
            return TEXT.get(key);
        }
        private static void load(String namespace) {
            if (!LOADED.add(namespace)) return;
            try (java.io.InputStream in = Component.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
                if (in == null) return;
                com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
                for (var e : json.entrySet()) TEXT.putIfAbsent(e.getKey(), e.getValue().getAsString());
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
    }
}
