// Stand-in for Minecraft's NodeEvaluator: turns world cells into path nodes for one search.
package net.minecraft.world.level.pathfinder;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public abstract class NodeEvaluator {
    protected PathfindingContext currentContext;
    protected Mob mob;
    protected final Long2ObjectOpenHashMap<Node> nodes = new Long2ObjectOpenHashMap<>();
    protected int entityWidth, entityHeight, entityDepth;
    protected boolean canPassDoors = true, canOpenDoors, canFloat;

    public void prepare(PathNavigationRegion region, Mob mob) {
        this.currentContext = new PathfindingContext(region, mob);
        this.mob = mob;
        nodes.clear();
        entityWidth = Mth.floor(mob.getBbWidth() + 1.0F);
        entityHeight = Mth.floor(mob.getBbHeight() + 1.0F);
        entityDepth = entityWidth;
    }

    public void done() {
        currentContext = null;
        mob = null;
    }

    protected Node getNode(BlockPos pos) { return getNode(pos.getX(), pos.getY(), pos.getZ()); }

    protected Node getNode(int x, int y, int z) {
        return nodes.computeIfAbsent(Node.createHash(x, y, z), k -> new Node(x, y, z));
    }

    public abstract Node getStart();

    public abstract int getNeighbors(Node[] result, Node current);

    public void setCanPassDoors(boolean value) { canPassDoors = value; }
    public void setCanOpenDoors(boolean value) { canOpenDoors = value; }
    public void setCanFloat(boolean value) { canFloat = value; }
}
