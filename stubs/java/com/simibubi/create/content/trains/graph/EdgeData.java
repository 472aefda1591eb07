/* Stand-in for Create's EdgeData: an edge's points, intersections and signal group. */
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.foundation.utility.Couple;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EdgeData {
    public static final UUID passiveGroup = new UUID(0, 0);

    private final TrackEdge edge;
    private final List<TrackEdgePoint> points = new ArrayList<>();
    private final List<TrackEdgeIntersection> intersections = new ArrayList<>();
    private UUID singleSignalGroup = passiveGroup;

    public EdgeData(TrackEdge edge) {
        this.edge = edge;
    }

    public boolean hasPoints() { return !points.isEmpty(); }

    public List<TrackEdgePoint> getPoints() { return points; }

    public List<TrackEdgeIntersection> getIntersections() { return intersections; }

    /** Adds the crossing unless one near the same position with the same targets is recorded. */
    public void addIntersection(TrackGraph graph, UUID id, double position, TrackNode target1, TrackNode target2,
                                double targetPosition) {
        for (TrackEdgeIntersection existing : intersections)
            if (existing.isNear(position) && existing.targets(target1.getLocation(), target2.getLocation()))
                return;
        TrackEdgeIntersection intersection = new TrackEdgeIntersection();
        intersection.id = id;
        intersection.location = position;
        intersection.target = Couple.create(target1.getLocation(), target2.getLocation());
        intersection.targetLocation = targetPosition;
        intersections.add(intersection);
        graph.deferIntersectionUpdate(edge);
    }

    /** Null while the edge carries a signal boundary. */
    public UUID getSingleSignalGroup() {
        return next(EdgePointType.SIGNAL, 0) != null ? null : singleSignalGroup;
    }

    /**
     * The graph argument is ignored in this stub; Create's version uses it to refresh the signal
     * groups of intersecting edges when the group changes.
     */
    public void setSingleSignalGroup(TrackGraph graph, UUID group) {
        singleSignalGroup = group;
    }

    /** The nearest point of the type at or beyond the position. */
    @SuppressWarnings("unchecked")
    public <T extends TrackEdgePoint> T next(EdgePointType<T> type, double minPosition) {
        TrackEdgePoint next = null;
        for (TrackEdgePoint point : points)
            if (point.getType() == type && point.position >= minPosition && (next == null || point.position < next.position))
                next = point;
        return (T) next;
    }
}
