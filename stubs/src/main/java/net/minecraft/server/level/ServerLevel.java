// Stand-in for Minecraft's ServerLevel: the server's level; ticks entities, block entities and block ticks.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.DimensionDataStorage;

public class ServerLevel extends Level {
    public record SentParticles(ParticleOptions options, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {}

    public final List<SentParticles> particles = new ArrayList<>();
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public GameRules getGameRules() { return server.getGameRules(); }

    public long getOverworldClockTime() { return server.overworld().getDayTime(); }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof ServerPlayer player && !player.isRemoved()) players.add(player);
        return players;
    }

    public <T extends ParticleOptions> int sendParticles(T options, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        particles.add(new SentParticles(options, x, y, z, count, dx, dy, dz, speed));
        // This returns every player in the level, while Minecraft counts only players close enough
        // to be sent the particles.
        return players().size();
    }

    @Override protected void onEntityAdded(Entity entity) { ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this); }

    @Override protected void onEntityRemoved(Entity entity) { ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this); }

    public void tick() {
        gameTime++;
        // The day time advances every tick here, unlike Minecraft, where a game rule can stop the
        // day cycle.
        dayTime++;
        tickEntities();
        tickBlockEntities();
        for (ScheduledTick tick : List.copyOf(scheduledTicks)) {
            if (tick.due() > gameTime) continue;
            scheduledTicks.remove(tick);
            BlockState state = getBlockState(tick.pos());
            if (state.is(tick.block())) state.tick(this, tick.pos(), random);
        }
        ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(this);
    }
}
