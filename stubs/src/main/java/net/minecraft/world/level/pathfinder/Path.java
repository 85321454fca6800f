// Stand-in for Minecraft's Path: a list of nodes, the next one to walk to, and whether it reaches its target.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    public void advance() { nextNodeIndex++; }
    public boolean isDone() { return nextNodeIndex >= nodes.size(); }
    public Node getEndNode() { return nodes.isEmpty() ? null : nodes.getLast(); }
    public Node getNode(int index) { return nodes.get(index); }
    public int getNodeCount() { return nodes.size(); }
    public int getNextNodeIndex() { return nextNodeIndex; }
    public BlockPos getTarget() { return target; }
    public boolean canReach() { return reached; }

    public Vec3 getNextEntityPos(Entity entity) {
        Node node = nodes.get(nextNodeIndex);
        double offset = (int) (entity.getBbWidth() + 1.0F) * 0.5;
        return new Vec3(node.x + offset, node.y, node.z + offset);
    }

    public boolean sameAs(Path other) {
        if (other == null || other.nodes.size() != nodes.size()) return false;
        for (int i = 0; i < nodes.size(); i++) if (!nodes.get(i).equals(other.nodes.get(i))) return false;
        return true;
    }

    @Override public String toString() { return "Path(length=" + nodes.size() + ", target=" + target + ", reached=" + reached + ")"; }
}
