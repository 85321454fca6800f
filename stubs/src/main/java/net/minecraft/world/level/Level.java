// Stand-in for Minecraft's Level: only what this mod calls, done plainly (blocks in a map, absent = air).
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final int MIN_Y = -64, MAX_Y = 320, LOADED_CHUNK_RADIUS = 64;

    public record PlayedSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch) {}
    public record WorldEvent(Entity source, int type, BlockPos pos, int data) {}
    public record GameEventRecord(Entity source, Holder<GameEvent> event, BlockPos pos) {}
    public record EntityEvent(Entity entity, byte event) {}
    public record ScheduledTick(BlockPos pos, Block block, long due) {}

    public final RandomSource random = RandomSource.create();
    /**
     * Sounds and events are only recorded in these lists here; in the game they reach clients and
     * listeners.
     */
    public final List<PlayedSound> sounds = new ArrayList<>();
    public final List<WorldEvent> levelEvents = new ArrayList<>();
    public final List<GameEventRecord> gameEvents = new ArrayList<>();
    public final List<EntityEvent> entityEvents = new ArrayList<>();
    protected final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    protected final Long2ObjectOpenHashMap<BlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
    protected final Long2ObjectOpenHashMap<ResourceKey<Biome>> biomes = new Long2ObjectOpenHashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final WorldBorder worldBorder = new WorldBorder();
    protected long gameTime, dayTime;
    private boolean raining;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    @Override public boolean isClientSide() { return clientSide; }

    public ResourceKey<Level> dimension() { return dimension; }

    /**
     * Always the overworld type here, whatever the dimension key; the game returns the type of
     * this level's dimension.
     */
    public DimensionType dimensionType() { return DimensionType.OVERWORLD; }

    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    @Override public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    public void setDayTime(long dayTime) { this.dayTime = dayTime; }

    public boolean isRaining() { return raining; }

    public void setRaining(boolean raining) { this.raining = raining; }

    /**
     * Any non-air block at or above the position stops rain here, using the biome's base
     * temperature; the game uses sky access, the motion-blocking heightmap and height-adjusted
     * temperature.
     */
    public boolean isRainingAt(BlockPos pos) {
        if (!raining) return false;
        for (int y = pos.getY(); y < MAX_Y; y++) if (!getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isAir()) return false;
        Biome biome = getBiome(pos).value();
        return biome.hasPrecipitation() && biome.temperature() >= 0.15F;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        ResourceKey<Biome> key = biomes.get(column(pos));
        return Biomes.holder(key == null ? Biomes.PLAINS : key);
    }

    public void setBiome(BlockPos pos, ResourceKey<Biome> biome) { biomes.put(column(pos), biome); }

    private static long column(BlockPos pos) { return ((long) pos.getX() << 32) | (pos.getZ() & 0xFFFFFFFFL); }

    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < MIN_Y || pos.getY() >= MAX_Y; }

    /**
     * Chunks within 64 of the origin on both axes count as loaded; the game asks its chunk source.
     */
    @Override public boolean hasChunk(int chunkX, int chunkZ) {
        return Math.abs(chunkX) <= LOADED_CHUNK_RADIUS && Math.abs(chunkZ) <= LOADED_CHUNK_RADIUS;
    }

    @Override public BlockGetter getChunkForCollisions(int chunkX, int chunkZ) { return hasChunk(chunkX, chunkZ) ? this : null; }

    /**
     * Outside build height this gives plain air; the game returns void air there.
     */
    @Override public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.asLong()); }

    /**
     * Only shape updates reach neighbours here; the game also calls onPlace, notifies neighbours
     * through neighborChanged when asked by the flags and sends the change to clients.
     */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        pos = pos.immutable();
        if (state.isAir()) blocks.remove(pos.asLong()); else blocks.put(pos.asLong(), state);
        BlockEntity existing = getBlockEntity(pos);
        if (existing != null && old.getBlock() != state.getBlock()) {
            existing.preRemoveSideEffects(pos, old);
            blockEntities.remove(pos.asLong());
            existing.setRemoved();
            existing = null;
        }
        if (existing == null && state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(pos, state);
            if (created != null) {
                created.setLevel(this);
                blockEntities.put(pos.asLong(), created);
            }
        } else if (existing != null) existing.setBlockState(state);
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) {
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = pos.relative(direction);
                BlockState neighbor = getBlockState(neighborPos);
                if (neighbor.isAir()) continue;
                BlockState updated = neighbor.updateShape(this, this, neighborPos, direction.getOpposite(), pos, state, random);
                if (updated == neighbor) continue;
                if (updated.isAir()) destroyBlock(neighborPos, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0);
                else setBlock(neighborPos, updated, flags & ~Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return true;
    }

    /**
     * Always sets air and ignores moving; the game leaves the block's fluid behind and adds the
     * moving flag.
     */
    public boolean removeBlock(BlockPos pos, boolean moving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    /**
     * Always leaves air and sends level event 2001 for fire too; the game leaves any fluid behind
     * and skips that event for fire.
     */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        levelEvent(2001, pos, Block.getId(state));
        if (drop && this instanceof ServerLevel server) {
            for (ItemStack stack : Block.getDrops(state, server, pos, getBlockEntity(pos), breaker, ItemStack.EMPTY)) Block.popResource(this, pos, stack);
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Override public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    /**
     * Only living entities block here and the context is ignored; the game checks every entity
     * that blocks building, boats included.
     */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos);
        if (shape.isEmpty()) return true;
        for (AABB part : shape.toAabbs()) {
            AABB box = new AABB(part.minX + pos.getX(), part.minY + pos.getY(), part.minZ + pos.getZ(),
                    part.maxX + pos.getX(), part.maxY + pos.getY(), part.maxZ + pos.getZ());
            if (!getEntitiesOfClass(LivingEntity.class, box).isEmpty()) return false;
        }
        return true;
    }

    /**
     * Only the world border counts here; on a server the game also keeps players out of spawn
     * protection.
     */
    public boolean mayInteract(Entity entity, BlockPos pos) { return worldBorder.isWithinBounds(pos); }

    public void levelEvent(int type, BlockPos pos, int data) { levelEvent(null, type, pos, data); }

    public void levelEvent(Entity source, int type, BlockPos pos, int data) { levelEvents.add(new WorldEvent(source, type, pos.immutable(), data)); }

    public void gameEvent(Entity source, Holder<GameEvent> event, BlockPos pos) { gameEvents.add(new GameEventRecord(source, event, pos.immutable())); }

    public void broadcastEntityEvent(Entity entity, byte event) { entityEvents.add(new EntityEvent(entity, event)); }

    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
        playSound(source, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, category, volume, pitch);
    }

    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch) {
        sounds.add(new PlayedSound(source, x, y, z, sound, category, volume, pitch));
    }

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) return false;
        entities.add(entity);
        onEntityAdded(entity);
        return true;
    }

    protected void onEntityAdded(Entity entity) {}

    protected void onEntityRemoved(Entity entity) {}

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities)
            if (entity != except && !entity.isRemoved() && intersects(entity.getBoundingBox(), box) && filter.test(entity)) found.add(entity);
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities)
            if (type.isInstance(entity) && !entity.isRemoved() && intersects(entity.getBoundingBox(), box) && filter.test(type.cast(entity)))
                found.add(type.cast(entity));
        return found;
    }

    private static boolean intersects(AABB a, AABB b) {
        return a.minX < b.maxX && a.maxX > b.minX && a.minY < b.maxY && a.maxY > b.minY && a.minZ < b.maxZ && a.maxZ > b.minZ;
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities) if (entity.getId() == id && !entity.isRemoved()) return entity;
        return null;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entities) if (entity.getUUID().equals(uuid) && !entity.isRemoved()) return entity;
        return null;
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof Player player && !player.isRemoved()) players.add(player);
        return players;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) if (player.getUUID().equals(uuid)) return player;
        return null;
    }

    protected void tickEntities() {
        removeRemovedEntities();
        for (Entity entity : List.copyOf(entities)) if (!entity.isRemoved()) entity.tick();
        removeRemovedEntities();
    }

    private void removeRemovedEntities() {
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved()) continue;
            entities.remove(entity);
            onEntityRemoved(entity);
        }
    }

    @SuppressWarnings("unchecked")
    protected void tickBlockEntities() {
        for (BlockEntity blockEntity : List.copyOf(blockEntities.values())) {
            if (blockEntity.isRemoved()) continue;
            BlockPos pos = blockEntity.getBlockPos();
            BlockState state = getBlockState(pos);
            if (!(state.getBlock() instanceof EntityBlock block)) continue;
            BlockEntityTicker<BlockEntity> ticker = block.getTicker(this, state, (BlockEntityType<BlockEntity>) blockEntity.getType());
            if (ticker != null) ticker.tick(this, pos, state, blockEntity);
        }
    }
}
