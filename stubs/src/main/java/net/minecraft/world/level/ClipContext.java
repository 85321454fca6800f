// Stand-in for Minecraft's ClipContext: the segment and which block and fluid shapes a raycast hits.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from, to;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.fluid = fluid;
    }

    public Vec3 getFrom() { return from; }

    public Vec3 getTo() { return to; }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getCollisionShape(level, pos);
    }

    public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) {
        // Sources count as full cubes here; the game uses the fluid's own shape, often lower than
        // a block.
        return fluid == Fluid.SOURCE_ONLY && state.isSource() ? Shapes.box(0, 0, 0, 1, 1, 1) : Shapes.empty();
    }

    public enum Block { COLLIDER }

    public enum Fluid { NONE, SOURCE_ONLY }
}
