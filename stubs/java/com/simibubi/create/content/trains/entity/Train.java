/* Stand-in for Create's Train: the graph it runs on and its travelling points. */
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

public class Train {
    public final UUID id = UUID.randomUUID();
    public TrackGraph graph;
    public boolean updateSignalBlocks;
    private final List<TravellingPoint> points;

    public Train(TrackGraph graph, TravellingPoint... points) {
        this.graph = graph;
        this.points = List.of(points);
    }

    public void forEachTravellingPoint(Consumer<TravellingPoint> callback) {
        points.forEach(callback);
    }

    public boolean isTravellingOn(TrackNode node) {
        return points.stream().anyMatch(p -> p.node1 == node || p.node2 == node);
    }

    /** Leaves the graph: the train no longer stands on any edge. */
    public void detachFromTracks() {
        for (TravellingPoint point : points) {
            point.node1 = point.node2 = null;
            point.edge = null;
        }
        graph = null;
    }
}
