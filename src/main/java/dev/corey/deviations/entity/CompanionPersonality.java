/*
 * Times and plays a companion's short idle personality moment, driven by the elapsed tick that
 * callers pass in. soundAt plays a kind-specific chatter at tick 20 and a second detail sound at
 * tick 36. effectsAt adds beaver wood-chip particles at ticks 24 and 44, and cooldown picks the
 * random gap before the next moment.
 */
package dev.corey.deviations.entity;

import dev.corey.deviations.Deviations;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;

/** Shared idle-personality timing, particles and sounds for companions. */
public final class CompanionPersonality {
	/** Length of one idle personality moment, in ticks. */
	public static final int DURATION = 72;
	/**
	 * Elapsed-tick offsets within a moment at which soundAt plays its two sounds.
	 */
	public static final int CHATTER_TICK = 20;
	public static final int DETAIL_TICK = 36;
	private CompanionPersonality() {}

	public static int cooldown(RandomSource random) {
		// nextInt(241) yields 0 to 240, so the wait is 240 to 480 ticks inclusive.
		return 240 + random.nextInt(241);
	}

	/** The beaver scatters a few wood-chip particles at two points of the moment. */
	public static void effectsAt(DeviationEntity companion, int elapsed) {
		if (companion.isBeaver()
				&& (elapsed == 24 || elapsed == 44)
				&& companion.isAlive()
				&& !companion.isNoAi()
				&& companion.level() instanceof ServerLevel server) {
			// Minus sine and plus cosine of the yaw give the facing direction, so the chips appear
			// 0.3 blocks in front of the beaver and 0.52 blocks above its feet.
			double yaw = Math.toRadians(companion.getYRot());
			// Sends three block-break particles of oak log, spread by small offsets and given a
			// slight speed.
			server.sendParticles(
					new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OAK_LOG.defaultBlockState()),
					companion.getX() - Math.sin(yaw) * 0.3,
					companion.getY() + 0.52,
					companion.getZ() + Math.cos(yaw) * 0.3,
					3, 0.1, 0.07, 0.1, 0.015);
		}
	}

	/** Soft, species-flavoured idle chatter; completely silent for silent companions. */
	public static void soundAt(DeviationEntity companion, int elapsed) {
		if (companion.isSilent() || !companion.isAlive() || companion.isNoAi()) return;
		SoundEvent sound;
		float volume;
		float pitch;
		// Only these two exact ticks play a sound; every other elapsed value returns silently.
		if (elapsed == CHATTER_TICK) {
			sound = switch (companion.kind()) {
				case MINER -> Deviations.RIVET_CHATTER;
				case BEAVER -> Deviations.CHIPPER_CHATTER;
				case FARMER -> Deviations.CLOVER_CHATTER;
				case RANGER -> Deviations.FERN_SNIFF;
				case FISHER -> Deviations.BROOK_CHATTER;
			};
			volume = companion.isRanger() ? 0.28F : 0.3F;
			pitch = switch (companion.kind()) {
				case MINER -> 1.4F;
				case BEAVER -> 0.75F;
				case FARMER -> 1.12F;
				case RANGER -> 1.05F;
				case FISHER -> 1.15F;
			};
		} else if (elapsed == DETAIL_TICK) {
			sound = switch (companion.kind()) {
				case MINER -> Deviations.RIVET_LAMP;
				case BEAVER -> Deviations.CHIPPER_BRUSH;
				case FARMER -> Deviations.CLOVER_SEEDLING;
				case RANGER -> Deviations.FERN_CHATTER;
				case FISHER -> Deviations.BROOK_REEL;
			};
			volume = companion.isRanger() ? 0.25F : 0.26F;
			pitch = companion.isBeaver() ? 1.15F : companion.isMiner() ? 1.5F : 1.1F;
		} else return;
		RandomSource random = companion.getRandom();
		// A random pitch raise of up to 0.08 keeps repeated chatter from sounding identical.
		companion.playSound(sound, volume, pitch + random.nextFloat() * 0.08F);
	}
}
