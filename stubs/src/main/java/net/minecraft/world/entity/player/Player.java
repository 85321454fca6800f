// Stand-in for Minecraft's Player: a living entity with an inventory, abilities, an open menu and a list of the messages it was sent.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final String name;
    public AbstractContainerMenu containerMenu;
    public final List<Component> messages = new ArrayList<>();
    protected int containerCounter;

    public Player(Level level, UUID uuid, String name) {
        super(EntityType.PLAYER, level);
        this.uuid = uuid;
        this.name = name;
    }

    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public boolean mayBuild() { return abilities.mayBuild; }
    /**
     * Ignores the position, face and stack. Minecraft's Player also lets a player who may not
     * build use an item whose adventure-mode rules allow that block.
     */
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) { return abilities.mayBuild; }
    public boolean preventsBlockDrops() { return abilities.instabuild; }
    @Override public Component getName() { return Component.literal(name); }
    /**
     * Fixed at the standing height, whereas in Minecraft it depends on pose and is lower when
     * crouching.
     */
    @Override public float getEyeHeight() { return 1.62F; }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND, stack);
    }

    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (throwRandomly) {
            float strength = random.nextFloat() * 0.5F, angle = random.nextFloat() * Mth.PI * 2.0F;
            item.setDeltaMovement(-Mth.sin(angle) * strength, 0.2, Mth.cos(angle) * strength);
        } else {
            float yaw = getYRot() * (Mth.PI / 180.0F), pitch = getXRot() * (Mth.PI / 180.0F);
            item.setDeltaMovement(-Mth.sin(yaw) * Mth.cos(pitch) * 0.3, -Mth.sin(pitch) * 0.3 + 0.1, Mth.cos(yaw) * Mth.cos(pitch) * 0.3);
        }
        level().addFreshEntity(item);
        return item;
    }

    public void openItemGui(ItemStack stack, InteractionHand hand) {}

    /**
     * Like sendOverlayMessage below, it only adds to messages, whereas Minecraft's server player
     * sends the message to the client.
     */
    public void sendSystemMessage(Component message) { messages.add(message); }

    public void sendOverlayMessage(Component message) { messages.add(message); }

    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != null) containerMenu.removed(this);
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        containerMenu = menu;
        return menu == null ? OptionalInt.empty() : OptionalInt.of(menu.containerId);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Blocks every source while the player is invulnerable, whereas Minecraft still lets
        // sources tagged to bypass invulnerability, such as the void, hurt the player.
        return !abilities.invulnerable && super.hurtServer(level, source, amount);
    }
}
