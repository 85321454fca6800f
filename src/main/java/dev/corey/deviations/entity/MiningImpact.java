package dev.corey.deviations.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Server-side particles for a tool striking a block. */
public final class MiningImpact {
    /** Grey-brown rock dust shown at each impact. */
    public static final DustParticleOptions DUST = new DustParticleOptions(0x99958A, 0.55F);

    private MiningImpact() {
    }

    /** Point just in front of where a ray from half a block above the feet meets the target block. */
    public static Vec3 contact(Vec3 feet, BlockPos target) {
        Vec3 origin = feet.add(0.0, 0.5, 0.0);
        Vec3 center = Vec3.atCenterOf(target);
        // Uses the point where the ray enters the block, or the centre if the ray starts inside
        // it. It is pulled back 0.025 toward the origin so particles spawn outside the face.
        return new AABB(target).clip(origin, center).orElse(center)
                .subtract(center.subtract(origin).normalize().scale(0.025));
    }

    public static void emit(ServerLevel level, Vec3 feet, BlockPos target) {
        Vec3 impact = contact(feet, target);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                level.getBlockState(target)), impact.x, impact.y, impact.z, 4,
                0.035, 0.035, 0.035, 0.025);
        level.sendParticles(DUST, impact.x, impact.y, impact.z, 2, 0.045, 0.045, 0.045, 0.008);
    }
}
