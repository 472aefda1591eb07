/* Stand-in for Create's EdgePointStorage: a graph's edge points by type and id. */
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.content.trains.signal.TrackEdgePoint;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EdgePointStorage {
    private Map<EdgePointType<?>, Map<UUID, TrackEdgePoint>> pointsByType = new HashMap<>();

    public void put(EdgePointType<?> type, TrackEdgePoint point) {
        pointsByType.computeIfAbsent(type, t -> new HashMap<>()).put(point.getId(), point);
    }

    public TrackEdgePoint remove(EdgePointType<?> type, UUID id) {
        Map<UUID, TrackEdgePoint> points = pointsByType.get(type);
        return points == null ? null : points.remove(id);
    }

    public void transferAll(EdgePointStorage other) {
        pointsByType.forEach((type, points) -> points.values().forEach(point -> other.put(type, point)));
        pointsByType.clear();
    }
}
