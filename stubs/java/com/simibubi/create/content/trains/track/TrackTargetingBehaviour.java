/* Stand-in for Create's TrackTargetingBehaviour: places a signal on the graph edge under its target track block. */
package com.simibubi.create.content.trains.track;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;

import java.util.Map;

import net.minecraft.class_1936;
import net.minecraft.class_2338;
import net.minecraft.class_243;

/**
 * Always a signal in this stub; Create's behaviour creates a point of the edge point type it was
 * given.
 */
public class TrackTargetingBehaviour {
    /** A straight edge and the distance along it from node1 to the block's centre. */
    public record EdgeTarget(TrackGraph graph, TrackNode node1, TrackNode node2, TrackEdge edge, double position) {}

    private final class_1936 level;
    private final class_2338 target;

    public TrackTargetingBehaviour(class_1936 level, class_2338 target) {
        this.level = level;
        this.target = target;
    }

    /** A new signal on the edge under the target, on both of its directions; null where no edge is. */
    public TrackEdgePoint createEdgePoint() {
        EdgeTarget found = findEdge(level, target);
        if (found == null)
            return null;
        SignalBoundary signal = new SignalBoundary();
        signal.position = found.position();
        found.edge().getEdgeData().getPoints().add(signal);
        TrackEdge reverse = found.graph().getConnectionsFrom(found.node2()).get(found.node1());
        if (reverse != null)
            reverse.getEdgeData().getPoints().add(signal);
        found.graph().addPoint(EdgePointType.SIGNAL, signal);
        return signal;
    }

    public static EdgeTarget findEdge(class_1936 level, class_2338 pos) {
        class_243 centre = new class_243(pos.getX() + .5, pos.getY(), pos.getZ() + .5);
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values())
            for (TrackNodeLocation location : graph.getNodes()) {
                if (location.dimension != level.method_27983())
                    continue;
                TrackNode node = graph.locateNode(location);
                for (Map.Entry<TrackNode, TrackEdge> connection : graph.getConnectionsFrom(node).entrySet()) {
                    class_243 a = location.getLocation(), b = connection.getKey().getLocation().getLocation();
                    double along = a.distanceTo(centre);
                    // Only straight edges whose segment passes through the block's centre match
                    // here; Create's behaviour can also target a point on a curve.
                    if (!connection.getValue().isTurn() && Math.abs(along + centre.distanceTo(b) - a.distanceTo(b)) < 1e-6)
                        return new EdgeTarget(graph, node, connection.getKey(), connection.getValue(), along);
                }
            }
        return null;
    }
}
