/* Stand-in for Create's TrackGraphSync: in Create these send packets to clients; here they are recorded. */
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.content.trains.signal.TrackEdgePoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class TrackGraphSync {
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public void nodeAdded(TrackGraph graph, TrackNode node) { events.add("nodeAdded " + node); }

    public void nodeRemoved(TrackGraph graph, TrackNode node) { events.add("nodeRemoved " + node); }

    public void edgeAdded(TrackGraph graph, TrackNode node1, TrackNode node2, TrackEdge edge) {
        events.add("edgeAdded " + node1 + " " + node2);
    }

    public void edgeDataChanged(TrackGraph graph, TrackNode node1, TrackNode node2, TrackEdge edge) {
        events.add("edgeDataChanged " + node1 + " " + node2);
    }

    public void edgeDataChanged(TrackGraph graph, TrackNode node1, TrackNode node2, TrackEdge edge, TrackEdge edge2) {
        events.add("edgeDataChanged " + node1 + " " + node2);
    }

    public void pointAdded(TrackGraph graph, TrackEdgePoint point) { events.add("pointAdded " + point.getId()); }

    public void graphSplit(TrackGraph graph, Set<TrackGraph> additional) {
        events.add("graphSplit " + graph.id + " into " + additional.size() + " more");
    }

    public void graphRemoved(TrackGraph graph) { events.add("graphRemoved " + graph.id); }
}
