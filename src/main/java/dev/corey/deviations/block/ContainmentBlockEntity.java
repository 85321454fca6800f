/*
 * Holds a 27-slot inventory plus a bondstone UUID, an optional owner UUID and a tall flag, all
 * persisted through saveAdditional and loadAdditional. While an owner is set, publishHome
 * registers the block's position under that id and owner in BondstoneHomes, and the server ticker
 * calls it on every tick, so the entry is re-asserted continuously. preRemoveSideEffects withdraws
 * the entry when the block goes. relocationItem writes the id and owner into an item stack, and
 * restoreIdentity reads them back, so a moved block keeps its identity. claim, canOpen and ownedBy
 * share one rule: a block with no owner admits anyone.
 */
package dev.corey.deviations.block;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.menu.BondstoneMenu;
import dev.corey.deviations.recruitment.CompanionCoreReturns;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.shapes.CollisionContext;

// 27-slot container that carries a bondstone identity and an optional owner, and publishes
// its position as that owner's home.
public final class ContainmentBlockEntity extends BaseContainerBlockEntity {
    /**
     * Fixed at 27 slots to match getContainerSize; loadAdditional swaps in a fresh 27-slot list
     * before reading.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
    /**
     * Null means unowned: ownedBy then accepts any player, and publishHome, relocationItem and
     * saveAdditional skip the owner.
     */
    private UUID owner;
    /**
     * Random for each new block entity; loadAdditional or restoreIdentity overwrite it with a
     * stored id, and publishHome replaces it when publishing is refused.
     */
    private UUID bondstoneId = UUID.randomUUID();
    /**
     * Never cleared in this class, so once true the ticker stops trying to grow the block.
     */
    private boolean tallBondstone;

    public UUID bondstoneId() {
        return bondstoneId;
    }

    public UUID ownerId() {
        return owner;
    }

    /**
     * Does nothing unless the block is owned and on the server. When BondstoneHomes reports false
     * for the current id, a new random id is generated and published instead, and setChanged makes
     * sure the new id is saved.
     */
    public void publishHome() {
        if (owner != null && level instanceof ServerLevel server) {
            BondstoneHomes homes = BondstoneHomes.get(server);
            if (!homes.publish(bondstoneId, owner, server, worldPosition)) {
                bondstoneId = UUID.randomUUID();
                homes.publish(bondstoneId, owner, server, worldPosition);
                setChanged();
            }
        }
    }

    /**
     * Reads the keys that relocationItem writes, with absent keys read as empty strings. The
     * entity changes only when a usable id is found; the owner is then taken as parsed, so it may
     * become null.
     */
    public void restoreIdentity(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        UUID restoredId = BondstoneHomes.uuid(tag.getStringOr("BondstoneId", ""));
        UUID restoredOwner = BondstoneHomes.uuid(tag.getStringOr("Owner", ""));
        if (restoredId != null) {
            bondstoneId = restoredId;
            owner = restoredOwner;
            setChanged();
        }
    }

    // Item form of this block that carries its identity, owner and dimension.
    public ItemStack relocationItem() {
        ItemStack stack = new ItemStack(Deviations.CONTAINMENT_ITEM);
        CompoundTag tag = new CompoundTag();
        tag.putString("BondstoneId", bondstoneId.toString());
        if (owner != null) {
            tag.putString("Owner", owner.toString());
        }
        // Only a server level can name its dimension, so a stack built on the client carries no
        // dimension key.
        if (level instanceof ServerLevel server) {
            tag.putString("BondstoneDimension", BondstoneHomes.dimension(server));
        }
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    public ContainmentBlockEntity(BlockPos pos, BlockState state) {
        super(Deviations.CONTAINMENT_ENTITY, pos, state);
    }

    /**
     * True for any player while the block has no owner, otherwise only for the owner.
     */
    public boolean ownedBy(UUID player) {
        return owner == null || owner.equals(player);
    }

    public boolean isTallBondstone() {
        return tallBondstone;
    }

    public void markTallBondstone() {
        // The guard keeps repeated calls from marking the entity dirty again.
        if (!tallBondstone) {
            tallBondstone = true;
            setChanged();
        }
    }

    // Server ticker: republishes the home and, every 20 ticks, delivers pending Core returns
    // and tries the two-block upgrade.
    public static void tickMigration(Level level, BlockPos pos, BlockState state, ContainmentBlockEntity self) {
        // Runs on every tick, so an owned block keeps its home entry published without waiting for
        // the 20-tick gate.
        self.publishHome();
        // Adding the packed position staggers the 20-tick schedule: each block fires when gameTime
        // + pos.asLong() is a multiple of 20, so blocks at different positions usually fire on
        // different ticks.
        if (level instanceof ServerLevel server && (level.getGameTime() + pos.asLong()) % 20L == 0L) {
            CompanionCoreReturns.get(server.getServer()).deliver(server, self);
        }
        // Same staggered cadence. upgradeToTwoBlocks checks the side itself, so on a client level
        // this call returns at once.
        if (!self.tallBondstone && (level.getGameTime() + pos.asLong()) % 20L == 0L) {
            self.upgradeToTwoBlocks();
        }
    }

    // Grows the block into its two-block form when the space above is free.
    public void upgradeToTwoBlocks() {
        // Client-side, removed or already tall entities never grow.
        if (level == null || level.isClientSide() || isRemoved() || tallBondstone) {
            return;
        }
        BlockState state = level.getBlockState(worldPosition);
        // Only the lower half of a containment block grows upward.
        if (!state.is(Deviations.CONTAINMENT_UNIT) || state.getValue(ContainmentBlock.HALF) != DoubleBlockHalf.LOWER) {
            return;
        }
        BlockPos above = worldPosition.above();
        // Stops when the cell above is outside build height, beyond the world border or in an
        // unloaded chunk, so nothing is read or placed there.
        if (level.isOutsideBuildHeight(above)
                || !level.getWorldBorder().isWithinBounds(above)
                || !level.hasChunkAt(above)) {
            return;
        }
        BlockState existing = level.getBlockState(above);
        // An upper half already in place only needs the flag recorded.
        if (existing.is(Deviations.CONTAINMENT_UNIT) && existing.getValue(ContainmentBlock.HALF) == DoubleBlockHalf.UPPER) {
            markTallBondstone();
            return;
        }
        // The upper half keeps every other property of the lower state and differs only in HALF.
        BlockState upper = state.setValue(ContainmentBlock.HALF, DoubleBlockHalf.UPPER);
        // Places only into air with no collision in the way. Flag 3 notifies neighbours and sends
        // the change to clients, and the tall flag is set only when setBlock reports success.
        if ((existing.isAir() && level.isUnobstructed(upper, above, CollisionContext.empty()))
                        && level.setBlock(above, upper, 3)) {
            markTallBondstone();
        }
    }

    /**
     * Fails when another player owns the block. Otherwise it sets the caller as owner, even when
     * they already are, and publishes the home at once rather than on the next tick.
     */
    public boolean claim(Player player) {
        if (!ownedBy(player.getUUID())) {
            return false;
        }
        this.owner = player.getUUID();
        publishHome();
        setChanged();
        return true;
    }

    @Override
    public boolean canOpen(Player player) {
        // Ownership is checked before the base class's own open checks.
        return ownedBy(player.getUUID()) && super.canOpen(player);
    }

    @Override
    public int getContainerSize() {
        return 27;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.deviations.containment_unit");
    }

    @Override
    protected AbstractContainerMenu createMenu(int syncId, Inventory inventory) {
        return new BondstoneMenu(syncId, inventory, this);
    }

    // Inserts as much of the stack as fits, slot by slot, into empty or matching slots.
    // Returns the remainder.
    public ItemStack deposit(ItemStack stack) {
        // Works on a copy so the caller's stack is never changed; the copy, minus whatever moved,
        // is returned as the remainder.
        ItemStack rest = stack.copy();
        boolean touched = false;
        for (int i = 0; i < items.size() && !rest.isEmpty(); i++) {
            ItemStack slot = items.get(i);
            // The per-slot cap is the lower of the container limit and the item's own stack size;
            // an item that stacks to 16 is capped at 16 when the container allows more.
            int cap = Math.min(getMaxStackSize(), rest.getMaxStackSize());
            if (slot.isEmpty()) {
                int move = Math.min(rest.getCount(), cap);
                if (move > 0) {
                    // split takes the moved count out of rest and returns it as the new slot
                    // stack.
                    items.set(i, rest.split(move));
                    touched = true;
                }
            } else if (ItemStack.isSameItemSameComponents(slot, rest)) {
                // Matching slots are topped up to cap, and Math.max keeps the move at zero when a
                // slot already holds more than cap. With cap 64, a slot of 60 and rest 10, move is
                // 4 and rest keeps 6.
                int move = Math.min(rest.getCount(), Math.max(0, cap - slot.getCount()));
                if (move > 0) {
                    slot.grow(move);
                    rest.shrink(move);
                    touched = true;
                }
            }
        }
        // Only an actual insertion marks the entity dirty.
        if (touched) {
            setChanged();
        }
        return rest;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
        if (owner != null) {
            output.putString("Owner", owner.toString());
        }
        output.putBoolean("TallBondstone", tallBondstone);
        output.putString("BondstoneId", bondstoneId.toString());
        // The dimension is written here, but loadAdditional never reads it back.
        if (level instanceof ServerLevel server) {
            output.putString("BondstoneDimension", BondstoneHomes.dimension(server));
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A fresh list means slots missing from the saved data load as empty instead of keeping
        // earlier stacks.
        items = NonNullList.withSize(27, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
        // An absent or malformed owner string makes fromString throw, which leaves the block
        // unowned.
        try {
            owner = UUID.fromString(input.getStringOr("Owner", ""));
        } catch (IllegalArgumentException ignored) {
            owner = null;
        }
        tallBondstone = input.getBooleanOr("TallBondstone", false);
        // An unreadable id keeps the current random one rather than setting the id to null.
        UUID loadedId = BondstoneHomes.uuid(input.getStringOr("BondstoneId", ""));
        if (loadedId != null) {
            bondstoneId = loadedId;
        }
    }

    // Before the block goes away, withdraw its published home.
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (owner != null && level instanceof ServerLevel server) {
            // Publishing first means the removal uses the same id that publishHome leaves in
            // place, which may be a newly generated one.
            publishHome();
            BondstoneHomes.get(server).remove(bondstoneId, owner, server, worldPosition);
        }
        super.preRemoveSideEffects(pos, state);
    }
}
