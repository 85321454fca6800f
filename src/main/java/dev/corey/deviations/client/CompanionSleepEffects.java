/*
 * Adds client-side snore sounds and sleep-bubble particles to resting companions near the camera.
 * tick runs once per client tick and keeps a Sleep schedule for each qualifying companion. Each
 * schedule is staggered by entity id, so companions do not bubble or snore in step. A shared
 * quietTicks window lets only one snore start at a time. Companions that stop qualifying, or all
 * of them on a level change, have their sound stopped and their state dropped.
 */
package dev.corey.deviations.client;

import dev.corey.deviations.Deviations;
import dev.corey.deviations.entity.DeviationEntity;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class CompanionSleepEffects {
    /**
     * Keyed by object identity, so a companion's state lasts only as long as that client entity
     * instance.
     */
    private static final Map<DeviationEntity, Sleep> sleepers = new IdentityHashMap<>();
    private static ClientLevel currentLevel;
    /**
     * Counts down from 40 after any snore starts; while it is above zero, due snores are
     * postponed.
     */
    private static int quietTicks;

    private static final class Sleep {
        int ticks;
        int nextBubble;
        int nextSnore;
        SoundInstance sound;

        Sleep(int id) {
            // floorMod keeps the offsets non-negative for any id. For example, id 5 gives its
            // first bubble at 24 + (85 mod 32) = 45 ticks and its first snore at 80 + (115 mod 40)
            // = 115 ticks.
            nextBubble = 24 + Math.floorMod(id * 17, 32);
            nextSnore = 80 + Math.floorMod(id * 23, 40);
        }
    }

    private CompanionSleepEffects() {}

    public static void tick(Minecraft client) {
        // Also fires when the level becomes null, so sounds do not carry across worlds or
        // disconnects.
        if (client.level != currentLevel) {
            sleepers.values().forEach(state -> stopSound(client, state));
            sleepers.clear();
            currentLevel = client.level;
            quietTicks = 0;
        }
        // While paused, the schedules and sounds are left untouched, and pruning is skipped as
        // well.
        if (client.level == null || client.isPaused()) return;
        if (quietTicks > 0) quietTicks--;
        Set<DeviationEntity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Entity camera = client.getCameraEntity();
        if (camera != null) {
            for (Entity entity : client.level.entitiesForRendering()) {
                if (!(entity instanceof DeviationEntity companion) || !settled(companion)
                        || companion.distanceToSqr(camera) > 256.0D) continue;
                seen.add(companion);
                Sleep state = sleepers.computeIfAbsent(companion, key -> new Sleep(key.getId()));
                state.ticks++;
                if (state.ticks >= state.nextBubble) {
                    Vec3 nose = nose(companion);
                    float yaw = companion.yBodyRot * Mth.DEG_TO_RAD;
                    client.level.addParticle(Deviations.SLEEP_BUBBLE, nose.x, nose.y, nose.z,
                            -Mth.sin(yaw) * 0.002D, 0.009D, Mth.cos(yaw) * 0.002D);
                    // The next bubble comes 100 to 139 ticks later, depending on the id.
                    state.nextBubble = state.ticks + 100 + Math.floorMod(companion.getId() * 13, 40);
                }
                if (state.ticks >= state.nextSnore && !companion.isSilent()) {
                    // Only one snore may start per quiet window; others retry shortly after
                    if (quietTicks == 0) {
                        Vec3 nose = nose(companion);
                        float pitch = switch (companion.kind()) {
                            case RANGER -> 1.0f;
                            case MINER -> 1.2f;
                            case FARMER -> 1.35f;
                            case FISHER -> 1.1f;
                            case BEAVER -> 0.8f;
                        };
                        // Stops this companion's previous snore before replacing it, so one
                        // companion never has two snores playing.
                        stopSound(client, state);
                        state.sound = new SimpleSoundInstance(Deviations.COMPANION_SLEEP,
                                SoundSource.NEUTRAL, 0.23f, pitch, companion.getRandom(),
                                nose.x, nose.y, nose.z);
                        client.getSoundManager().play(state.sound);
                        quietTicks = 40;
                        // The next snore comes 220 to 299 ticks later.
                        state.nextSnore = state.ticks + 220 + Math.floorMod(companion.getId() * 31, 80);
                    } else state.nextSnore = state.ticks + 20;
                }
            }
        }
        // Drops companions not seen this tick, whether they woke, moved out of range or were
        // removed, and stops their sounds.
        Iterator<Map.Entry<DeviationEntity, Sleep>> iterator = sleepers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DeviationEntity, Sleep> entry = iterator.next();
            if (!seen.contains(entry.getKey())) {
                stopSound(client, entry.getValue());
                iterator.remove();
            }
        }
    }

    private static boolean settled(DeviationEntity companion) {
        // A companion qualifies only when fully rested (above 0.98), nearly still horizontally
        // (under 0.05 blocks per tick), out of water, and either on the ground or with a block
        // collision just 0.05 below.
        return companion.isAlive() && !companion.isRemoved() && companion.isResting()
                && companion.rangerRest(0f) > 0.98f && !companion.isInWater()
                && companion.getDeltaMovement().horizontalDistanceSqr() < 0.0025D
                && (companion.onGround() || companion.level().getBlockCollisions(companion,
                companion.getBoundingBox().move(0.0D, -0.05D, 0.0D)).iterator().hasNext());
    }

    private static Vec3 nose(DeviationEntity companion) {
        double height = switch (companion.kind()) {
            case BEAVER -> 0.56D;
            case MINER -> 0.52D;
            case FARMER -> 0.51D;
            case RANGER -> 0.52D;
            case FISHER -> 0.52D;
        };
        double forward = switch (companion.kind()) {
            case BEAVER -> 0.35D;
            case MINER -> 0.35D;
            case FARMER -> 0.31D;
            case RANGER -> 0.31D;
            case FISHER -> 0.36D;
        };
        float yaw = companion.yBodyRot * Mth.DEG_TO_RAD;
        // -sin and cos of the body yaw give the facing direction, so the point sits forward of the
        // feet at nose height.
        return companion.position().add(-Mth.sin(yaw) * forward, height, Mth.cos(yaw) * forward);
    }

    private static void stopSound(Minecraft client, Sleep sleep) {
        if (sleep.sound != null) {
            client.getSoundManager().stop(sleep.sound);
            sleep.sound = null;
        }
    }
}
