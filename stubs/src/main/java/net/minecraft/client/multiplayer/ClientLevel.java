// Stand-in for Minecraft's ClientLevel: the client's view of a server level; blocks are read through, entities are client copies updated every tick as the network would, particles are kept in a list.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {
    private static final AABB EVERYWHERE = new AABB(-3.0E7, MIN_Y - 64, -3.0E7, 3.0E7, MAX_Y + 64, 3.0E7);
    public final List<Particle> particles = new ArrayList<>();
    private final Level server;
    private final Map<Entity, Entity> copies = new IdentityHashMap<>();
    private int entityEventsSeen;

    public ClientLevel(Level server) {
        super(server.dimension(), true);
        this.server = server;
        this.entityEventsSeen = server.entityEvents.size();
    }

    // Chunks are always in step with the server's.
    @Override public BlockState getBlockState(BlockPos pos) { return server.getBlockState(pos); }

    public Iterable<Entity> entitiesForRendering() { return List.copyOf(entities); }

    // The client's own player stands in for its server player.
    public void addPlayer(Player player, Entity serverPlayer) {
        copies.put(serverPlayer, player);
        entities.add(player);
    }

    public void addParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<ParticleOptions> provider = provider(options);
        if (provider == null) return;
        Particle particle = provider.createParticle(options, this, x, y, z, xd, yd, zd, random);
        if (particle != null) particles.add(particle);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ParticleProvider<ParticleOptions> provider(ParticleOptions options) {
        return (ParticleProvider) ParticleProviderRegistry.getInstance().get(options.getType());
    }

    // Takes over the server's time, entities and entity events, then ticks the copies and particles.
    public void tick() {
        gameTime = server.getGameTime();
        dayTime = server.getDayTime();
        Set<Entity> current = Collections.newSetFromMap(new IdentityHashMap<>());
        current.addAll(server.getEntities(null, EVERYWHERE, entity -> true));
        for (Entity source : current) {
            Entity copy = copies.get(source);
            if (copy == null) {
                // Server players never paired through addPlayer get no copy, while Minecraft shows
                // them as remote players spawned by the server.
                if (source instanceof Player) continue;
                copy = source.getType().create(this, EntitySpawnReason.LOAD);
                if (copy == null) continue;
                copy.setId(source.getId());
                copy.setUUID(source.getUUID());
                copy.setPos(source.position());
                copy.setYRot(source.getYRot());
                copy.setXRot(source.getXRot());
                copy.xo = source.getX(); copy.yo = source.getY(); copy.zo = source.getZ();
                if (copy instanceof LivingEntity living) living.yBodyRot = living.yBodyRotO = ((LivingEntity) source).yBodyRot;
                copies.put(source, copy);
                entities.add(copy);
            } else if (!(copy instanceof Player)) {
                copy.moveOrInterpolateTo(source.position(), source.getYRot(), source.getXRot());
            }
            copy.getEntityData().assignValues(source.getEntityData().packAll());
            copy.setDeltaMovement(source.getDeltaMovement());
            copy.setOnGround(source.onGround());
            if (copy instanceof LivingEntity living && source instanceof LivingEntity origin) {
                living.setHealth(origin.getHealth());
                living.hurtTime = origin.hurtTime;
            }
            if (copy instanceof Player player && source instanceof Player origin) {
                player.setPos(origin.position());
                // Every inventory slot is copied from the server player each tick, instead of
                // arriving as the slot updates the server sends.
                for (int slot = 0; slot < origin.getInventory().getContainerSize(); slot++)
                    player.getInventory().setItem(slot, origin.getInventory().getItem(slot).copy());
                player.getInventory().setSelectedSlot(origin.getInventory().getSelectedSlot());
            }
        }
        copies.entrySet().removeIf(entry -> {
            if (!entry.getKey().isRemoved() && (current.contains(entry.getKey()) || entry.getValue() instanceof Player)) return false;
            entry.getValue().discard();
            return true;
        });
        List<EntityEvent> events = server.entityEvents;
        for (; entityEventsSeen < events.size(); entityEventsSeen++) {
            Entity copy = copies.get(events.get(entityEventsSeen).entity());
            if (copy != null) copy.handleEntityEvent(events.get(entityEventsSeen).event());
        }
        for (Entity entity : List.copyOf(entities)) if (!entity.isRemoved()) entity.tick();
        // Head turns arrive after the tick, so the tick keeps the previous one as the old value.
        copies.forEach((source, copy) -> copy.setYHeadRot(source.getYHeadRot()));
        entities.removeIf(Entity::isRemoved);
        // Particles are ticked here in the level, while Minecraft ticks them in its particle
        // engine.
        for (Particle particle : List.copyOf(particles)) particle.tick();
        particles.removeIf(particle -> !particle.isAlive());
    }
}
