// Stand-in for Minecraft's Identifier: a namespace and a path, done plainly.
package net.minecraft.resources;

import com.mojang.serialization.Codec;

public final class Identifier {
    private static final String DEFAULT_NAMESPACE = "minecraft";
    public static final Codec<Identifier> CODEC = Codec.STRING.xmap(Identifier::parse, Identifier::toString);
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) { this.namespace = namespace; this.path = path; }

    /**
     * Neither factory nor parse checks characters here, while Minecraft throws on a namespace or
     * path with characters it does not allow.
     */
    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }
    public static Identifier withDefaultNamespace(String path) { return new Identifier(DEFAULT_NAMESPACE, path); }
    public static Identifier parse(String text) {
        int i = text.indexOf(':');
        return i < 0 ? withDefaultNamespace(text) : new Identifier(i == 0 ? DEFAULT_NAMESPACE : text.substring(0, i), text.substring(i + 1));
    }
    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof Identifier i && i.namespace.equals(namespace) && i.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
}
