// Stand-in for Minecraft's EntityType: a factory plus the size and settings of one kind of entity.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).noSave());

    private final EntityFactory<T> factory;
    private final float width, height;
    private final boolean canSerialize;
    private final String descriptionId;

    private EntityType(EntityFactory<T> factory, float width, float height, boolean canSerialize, ResourceKey<EntityType<?>> key) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.canSerialize = canSerialize;
        this.descriptionId = "entity." + key.identifier().getNamespace() + "." + key.identifier().getPath();
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    /**
     * Calls the factory directly, unlike Minecraft, which gives null when the type's required
     * features are not enabled in the level.
     */
    public T create(Level level, EntitySpawnReason reason) { return factory.create(this, level); }

    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public boolean canSerialize() { return canSerialize; }
    public String getDescriptionId() { return descriptionId; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F, height = 1.8F;
        private boolean canSerialize = true;

        private Builder(EntityFactory<T> factory) { this.factory = factory; }

        /**
         * The category is dropped in this stub, unlike Minecraft, where the type keeps it.
         */
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory); }
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>((type, level) -> null); }

        public Builder<T> sized(float width, float height) { this.width = width; this.height = height; return this; }
        public Builder<T> noSave() { canSerialize = false; return this; }
        /**
         * Both settings are ignored here, unlike Minecraft, which stores them on the type.
         */
        public Builder<T> clientTrackingRange(int range) { return this; }
        public Builder<T> updateInterval(int interval) { return this; }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, width, height, canSerialize, key);
        }
    }
}
