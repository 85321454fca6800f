package dev.corey.deviations;

import dev.corey.deviations.block.ContainmentBlockEntity;
import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.DeviationEntity;
import dev.corey.deviations.recruitment.CompanionRecruitment;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.impl.StandInGame;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Shared setup for tests: a world, a player, a bondstone and a companion, made as in play. */
public final class Fixtures {
    private Fixtures() {
    }

    /** A fresh server's overworld with a grass floor at y 63 from -radius to radius. */
    public static ServerLevel world(int radius) {
        ServerLevel level = StandInGame.start().overworld();
        for (BlockPos pos : BlockPos.betweenClosed(-radius, 63, -radius, radius, 63, radius)) {
            level.setBlock(pos, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        }
        return level;
    }

    /** A player who has joined the server, standing at the given spot. */
    public static ServerPlayer player(ServerLevel level, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(level, UUID.randomUUID(), "Player" + level.players().size());
        player.setPos(x, y, z);
        level.getServer().getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** Places a bondstone item on the block below pos, as the player would. */
    public static ContainmentBlockEntity bondstone(ServerPlayer player, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Deviations.CONTAINMENT_ITEM));
        player.gameMode.useItemOn(InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos.below()), Direction.UP, pos.below(), false));
        return (ContainmentBlockEntity) player.level().getBlockEntity(pos);
    }

    /** Gives the offerings and summons a companion of that kind at the player's bondstone. */
    public static DeviationEntity companion(ServerPlayer player, ContainmentBlockEntity home, CompanionKind kind) {
        for (int slot = 0; slot < CompanionRecruitment.OFFERING_COUNT; slot++) {
            player.getInventory().add(new ItemStack(CompanionRecruitment.offering(kind, slot),
                    CompanionRecruitment.required(kind, slot)));
        }
        if (!CompanionRecruitment.summon(player, home, kind)) throw new IllegalStateException("summon refused");
        return player.level().getEntitiesOfClass(DeviationEntity.class, new AABB(home.getBlockPos()).inflate(4),
                companion -> companion.kind() == kind).getFirst();
    }

    public static void tick(ServerLevel level, int ticks) {
        for (int t = 0; t < ticks; t++) level.getServer().tick();
    }

    /** Ticks the server until done holds, failing when it still does not after limit ticks. */
    public static void tickUntil(ServerLevel level, int limit, BooleanSupplier done) {
        boolean finished = done.getAsBoolean();
        for (int t = 0; t < limit && !finished; t++) {
            level.getServer().tick();
            finished = done.getAsBoolean();
        }
        assertTrue(finished, "not done in " + limit + " ticks");
    }

    /** How many of the item a container (such as the bondstone's storage) holds. */
    public static int count(Container container, Item item) {
        int n = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (container.getItem(i).is(item)) n += container.getItem(i).getCount();
        }
        return n;
    }
}
