/* Stand-in for Create's TrackGraph: nodes, directed edges and edge points, with plain mutators. */
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.content.trains.track.BezierConnection;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1936;

public class TrackGraph {
    private static final AtomicInteger NODE_IDS = new AtomicInteger();

    public final UUID id = UUID.randomUUID();
    private Map<TrackNodeLocation, TrackNode> nodes = new HashMap<>();
    private Map<Integer, TrackNode> nodesById = new HashMap<>();
    private Map<TrackNode, Map<TrackNode, TrackEdge>> connectionsByNode = new IdentityHashMap<>();
    private EdgePointStorage edgePoints = new EdgePointStorage();
    public final Set<TrackEdge> deferredIntersectionUpdates = Collections.newSetFromMap(new IdentityHashMap<>());

    public static int nextNodeId() {
        return NODE_IDS.incrementAndGet();
    }

    public Set<TrackNodeLocation> getNodes() {
        return nodes.keySet();
    }

    public TrackNode locateNode(TrackNodeLocation location) {
        return nodes.get(location);
    }

    public Map<TrackNode, TrackEdge> getConnectionsFrom(TrackNode node) {
        return connectionsByNode.getOrDefault(node, Map.of());
    }

    /**
     * Create's version also reports the new node through the railway sync; this stub sends
     * nothing.
     */
    public boolean createNodeIfAbsent(TrackNodeLocation.DiscoveredLocation location) {
        if (nodes.containsKey(location))
            return false;
        TrackNode node = new TrackNode(location, nextNodeId(), location.normal());
        nodes.put(location, node);
        nodesById.put(node.getNetId(), node);
        return true;
    }

    /**
     * Create also detaches trains travelling on the node and drops the edge points on its edges;
     * here only the node and its links are removed, and level is unused.
     */
    public boolean removeNode(class_1936 level, TrackNodeLocation location) {
        TrackNode node = nodes.remove(location);
        if (node == null)
            return false;
        nodesById.remove(node.getNetId());
        Map<TrackNode, TrackEdge> connections = connectionsByNode.remove(node);
        if (connections != null)
            for (TrackNode other : connections.keySet())
                disconnect(other, node);
        return true;
    }

    /**
     * Create also looks for crossings with the edges of every registered graph and reports both
     * new edges through the sync; this stub only links them.
     */
    public void connectNodes(class_1936 level, TrackNodeLocation.DiscoveredLocation location,
                             TrackNodeLocation.DiscoveredLocation location2, BezierConnection turn) {
        TrackNode node1 = nodes.get(location), node2 = nodes.get(location2);
        var material = turn != null ? turn.getMaterial() : location2.materialA();
        connect(node1, node2, new TrackEdge(node1, node2, turn, material));
        connect(node2, node1, new TrackEdge(node2, node1, turn != null ? turn.secondary() : null, material));
    }

    private void connect(TrackNode node1, TrackNode node2, TrackEdge edge) {
        connectionsByNode.computeIfAbsent(node1, n -> new IdentityHashMap<>()).put(node2, edge);
    }

    public void disconnectNodes(TrackNode node1, TrackNode node2) {
        disconnect(node1, node2);
        disconnect(node2, node1);
    }

    private void disconnect(TrackNode node1, TrackNode node2) {
        Map<TrackNode, TrackEdge> connections = connectionsByNode.get(node1);
        if (connections != null)
            connections.remove(node2);
    }

    /** Moves every node, edge and point into the other graph. */
    public void transferAll(TrackGraph toOther) {
        nodes.forEach((location, node) -> {
            if (toOther.nodes.putIfAbsent(location, node) == null)
                toOther.nodesById.put(node.getNetId(), node);
        });
        connectionsByNode.forEach((node, connections) -> connections.forEach((other, edge) -> toOther.connect(node, other, edge)));
        edgePoints.transferAll(toOther.edgePoints);
        nodes.clear();
        nodesById.clear();
        connectionsByNode.clear();
    }

    public void addPoint(EdgePointType<?> type, TrackEdgePoint point) {
        edgePoints.put(type, point);
    }

    @SuppressWarnings("unchecked")
    public <T extends TrackEdgePoint> T removePoint(EdgePointType<T> type, UUID id) {
        return (T) edgePoints.remove(type, id);
    }

    /** Drops the crossing's records from both directions of the edge it targets in this graph. */
    private void removeIntersection(TrackEdgeIntersection intersection, TrackNode node1, TrackNode node2) {
        TrackNode target1 = nodes.get(intersection.target.getFirst());
        TrackNode target2 = nodes.get(intersection.target.getSecond());
        for (TrackEdge edge : new TrackEdge[] {getConnectionsFrom(target1).get(target2), getConnectionsFrom(target2).get(target1)})
            if (edge != null)
                edge.getEdgeData().getIntersections().removeIf(i -> i.id.equals(intersection.id));
    }

    /** Create recomputes the render bounds lazily; the stand-in keeps none. */
    public void invalidateBounds() {
    }

    public void deferIntersectionUpdate(TrackEdge edge) {
        deferredIntersectionUpdates.add(edge);
    }
}
