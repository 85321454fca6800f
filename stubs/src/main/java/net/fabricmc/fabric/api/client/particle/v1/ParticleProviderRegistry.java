// Stand-in for Fabric API's ParticleProviderRegistry: makes each particle type's provider from the sprites its particle JSON names.
package net.fabricmc.fabric.api.client.particle.v1;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Keeps one provider per particle type, made at once in register from the textures listed in the
 * particle's JSON on the classpath; Fabric's registry instead defers creation until particle
 * sprites are loaded during a resource reload.
 */
public final class ParticleProviderRegistry {
    private static final ParticleProviderRegistry INSTANCE = new ParticleProviderRegistry();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();

    private ParticleProviderRegistry() {}

    public static ParticleProviderRegistry getInstance() { return INSTANCE; }

    public <T extends ParticleOptions> void register(ParticleType<T> type, PendingParticleFactory<T> factory) {
        providers.put(type, factory.create(sprites(BuiltInRegistries.PARTICLE_TYPE.getKey(type))));
    }

    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> ParticleProvider<T> get(ParticleType<T> type) { return (ParticleProvider<T>) providers.get(type); }

    // Reads assets/<namespace>/particles/<path>.json and takes one sprite per texture it lists.
    private static SpriteSet sprites(Identifier id) {
        String path = "assets/" + id.getNamespace() + "/particles/" + id.getPath() + ".json";
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        try (InputStream in = ParticleProviderRegistry.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("Missing particle definition " + path);
            for (JsonElement texture : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("textures")) {
                sprites.add(new TextureAtlasSprite(Identifier.parse(texture.getAsString())));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (sprites.isEmpty()) throw new IllegalStateException("Particle definition " + path + " names no textures");
        return random -> sprites.get(random.nextInt(sprites.size()));
    }

    @FunctionalInterface
    public interface PendingParticleFactory<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
