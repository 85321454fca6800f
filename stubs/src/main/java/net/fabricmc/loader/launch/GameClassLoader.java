// Stand-in for Fabric Loader's game class loader: defines game and mod classes child-first, each passed through the mod's mixins.
package net.fabricmc.loader.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public class GameClassLoader extends ClassLoader {
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.",
            "net.fabricmc.loader.launch.", "com.google.", "it.unimi.", "org.joml.", "org.junit.", "org.opentest4j.", "org.apiguardian."};

    private static IMixinTransformer mixins;

    static {
        registerAsParallelCapable();
    }

    public GameClassLoader(ClassLoader parent) {
        super("game", parent);
        StandInMixinService.gameLoader = this;
        startMixin(parent);
    }

    // Sets Mixin up once, on the client side, with the mixin configs that fabric.mod.json names.
    private static synchronized void startMixin(ClassLoader parent) {
        if (mixins != null) return;
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        try (InputStream in = parent.getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("No fabric.mod.json on the classpath");
            var mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (mod.has("mixins")) for (JsonElement config : mod.getAsJsonArray("mixins"))
                Mixins.addConfiguration(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        StandInMixinService.gotoPhase(MixinEnvironment.Phase.DEFAULT);
        // The side is always CLIENT in this stub, whereas Fabric Loader sets it from the
        // environment the game actually runs in.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        mixins = ((StandInMixinService) MixinService.getService()).createTransformer();
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = parentFirst(name) ? null : read(name);
                if (bytes == null) return super.loadClass(name, resolve);
                bytes = transform(name, bytes);
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    protected byte[] transform(String name, byte[] bytes) {
        return mixins.transformClassBytes(name, name, bytes);
    }

    private static boolean parentFirst(String name) {
        for (String prefix : PARENT_FIRST) if (name.startsWith(prefix)) return true;
        return false;
    }

    private byte[] read(String name) {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
