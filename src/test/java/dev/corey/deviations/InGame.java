package dev.corey.deviations;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.fabricmc.loader.launch.StandInLauncher;

/**
 * Runs a test body inside the stand-in launcher's game class loader, where the mod started as the
 * launcher starts it. The body is a static method of the test class, loaded again by that loader.
 */
public final class InGame {
    private static StandInLauncher.Game game;

    private InGame() {
    }

    public static synchronized void run(Class<?> test, String body) throws Throwable {
        if (game == null) game = StandInLauncher.start();
        Method method = game.loader().loadClass(test.getName()).getDeclaredMethod(body);
        method.setAccessible(true);
        try {
            method.invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
