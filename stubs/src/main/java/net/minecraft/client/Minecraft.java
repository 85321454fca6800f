// Stand-in for Minecraft's client: holds the client player, level, screen, game mode and sounds; ticks the client and records what a frame draws.
package net.minecraft.client;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;

public class Minecraft {
    private static Minecraft instance;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    private final SoundManager soundManager = new SoundManager();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    private ClientPacketListener connection;
    private boolean paused;
    private Map<EntityType<?>, EntityRenderer<?, ?>> renderers;

    /**
     * This stub creates the client on first use, whereas Minecraft's getInstance only returns the
     * instance its constructor set and never creates one.
     */
    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public SoundManager getSoundManager() { return soundManager; }

    public boolean isPaused() { return paused; }

    public void setPaused(boolean paused) { this.paused = paused; }

    /**
     * This stub always returns the player, so it is null before join; Minecraft keeps a separate
     * camera entity that can be another entity, as when spectating.
     */
    public Entity getCameraEntity() { return player; }

    public ClientPacketListener getConnection() { return connection; }

    // Joins the level of the given server player as its client: a client level mirroring that level, and a client player for it.
    public void join(ServerPlayer serverPlayer) {
        level = new ClientLevel(serverPlayer.level());
        player = new LocalPlayer(level, serverPlayer.getUUID(), serverPlayer.getName().getString());
        player.setId(serverPlayer.getId());
        player.setPos(serverPlayer.position());
        level.addPlayer(player, serverPlayer);
        gameMode = new MultiPlayerGameMode(serverPlayer);
        connection = new ClientPacketListener(this);
        // What the server would send this client: the menus its player opens, and the books it reads.
        ServerPlayer.clientHooks = new ServerPlayer.ClientHooks() {
            @Override public void openMenu(AbstractContainerMenu serverMenu, Component title) {
                if (serverMenu == serverPlayer.containerMenu) Minecraft.this.openMenu(serverMenu, title);
            }
            @Override public void openBook(InteractionHand hand) { connection.handleOpenBook(new ClientboundOpenBookPacket(hand)); }
        };
    }

    // The client half of opening a menu: its client copy and screen, kept in step with the server menu from now on.
    public void openMenu(AbstractContainerMenu serverMenu, Component title) {
        AbstractContainerMenu menu = MenuScreens.create(serverMenu.getType(), this, serverMenu.containerId, title);
        serverMenu.setSynchronizer(new ContainerSynchronizer() {
            @Override public void sendInitialData(AbstractContainerMenu source, java.util.List<ItemStack> items, ItemStack carried, int[] data) {
                menu.initializeContents(source.getStateId(), items, carried);
                for (int i = 0; i < data.length; i++) menu.setData(i, (short) data[i]);
            }
            @Override public void sendSlotChange(AbstractContainerMenu source, int slot, ItemStack stack) { menu.setItem(slot, source.getStateId(), stack); }
            @Override public void sendCarriedChange(AbstractContainerMenu source, ItemStack stack) { menu.setCarried(stack); }
            @Override public void sendDataChange(AbstractContainerMenu source, int id, int value) { menu.setData(id, (short) value); }
        });
        serverMenu.sendAllDataToRemote();
    }

    // One client tick: the level (unless paused), the open screen, then the end-of-tick event.
    public void tick() {
        if (level != null && !paused) level.tick();
        if (gui.screen != null) gui.screen.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    // Records one frame of the level: every entity with a renderer near the camera, then the particles.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public SubmitNodeCollector renderLevel(float partialTick) {
        if (renderers == null) {
            renderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(
                    ModelLayerRegistry.createLayerDefinitions(), new ItemModelResolver(), font));
        }
        SubmitNodeCollector collector = new SubmitNodeCollector();
        if (level == null) return collector;
        CameraRenderState camera = new CameraRenderState();
        Entity cameraEntity = getCameraEntity();
        if (cameraEntity != null) {
            camera.x = cameraEntity.getPosition(partialTick).x;
            camera.y = cameraEntity.getPosition(partialTick).y + cameraEntity.getEyeHeight();
            camera.z = cameraEntity.getPosition(partialTick).z;
        }
        for (Entity entity : level.entitiesForRendering()) {
            EntityRenderer renderer = renderers.get(entity.getType());
            if (renderer == null || !renderer.shouldRender(entity, camera)) continue;
            EntityRenderState state = renderer.createRenderState(entity, partialTick);
            PoseStack poses = new PoseStack();
            poses.translate(state.x - camera.x, state.y - camera.y, state.z - camera.z);
            renderer.submit(state, poses, collector, camera);
        }
        for (Particle particle : level.particles) particle.submit(collector, camera, partialTick);
        return collector;
    }

    // Records one frame of the open screen with the mouse at the given place.
    public GuiGraphicsExtractor renderScreen(int mouseX, int mouseY, float partialTick) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        if (gui.screen != null) gui.screen.extractRenderState(graphics, mouseX, mouseY, partialTick);
        return graphics;
    }
}
