// Stand-in for Fabric Loader's launcher: starts the mod in the game class loader and runs the server for some ticks.
package net.fabricmc.loader.launch;

public final class StandInLauncher {
    private static final String GAME = "net.fabricmc.loader.impl.StandInGame";

    private StandInLauncher() {}

    public record Game(ClassLoader loader, Object server) {
        public void run(int ticks) throws ReflectiveOperationException {
            loader.loadClass(GAME).getMethod("run", server.getClass(), int.class).invoke(null, server, ticks);
        }

        public String modId() throws ReflectiveOperationException {
            return (String) loader.loadClass(GAME).getMethod("modId").invoke(null);
        }

        public int tickCount() throws ReflectiveOperationException {
            return (int) server.getClass().getMethod("getTickCount").invoke(server);
        }
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        // No argument gives 20 ticks; a non-numeric one throws NumberFormatException.
        int ticks = args.length > 0 ? Integer.parseInt(args[0]) : 20;
        Game game = start();
        game.run(ticks);
        System.out.println("Loaded mod " + game.modId() + " and ran " + game.tickCount() + " ticks");
    }

    public static Game start() throws ReflectiveOperationException {
        ClassLoader loader = new GameClassLoader(StandInLauncher.class.getClassLoader());
        // The calling thread keeps the game loader as its context loader afterwards.
        Thread.currentThread().setContextClassLoader(loader);
        return new Game(loader, loader.loadClass(GAME).getMethod("start").invoke(null));
    }
}
