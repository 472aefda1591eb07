package dev.solsavo.graph;

import com.simibubi.create.content.trains.GlobalRailwayManager;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;

import dev.solsavo.mixin.EdgePointStorageAccessor;
import dev.solsavo.mixin.TrackGraphAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Per-operation copy-on-write overlays over {@code GlobalRailwayManager}
 * graphs. Created graphs are built privately; source graphs are cloned
 * lazily on first touch and written back by {@link #publish}.
 */
public class GraphCow {
    private final GlobalRailwayManager manager;

    public class PerGraph {
        public final TrackGraph graph;
        public final Map<TrackNodeLocation, TrackNode> nodes;
        public final Map<Integer, TrackNode> nodesById;
        public final Map<TrackNode, Map<TrackNode, TrackEdge>> connectionsByNode;
        public final Map<EdgePointType<?>, Map<UUID, TrackEdgePoint>> edgePoints;
        /**
         * Identity-keyed, so ownership is tracked per node object. A node listed here already has
         * an inner map owned by this overlay and must not be copied again.
         */
        final Set<TrackNode> clonedInner = Collections.newSetFromMap(new IdentityHashMap<>());
        final Set<EdgePointType<?>> clonedPointMaps = Collections.newSetFromMap(new IdentityHashMap<>());
        final boolean isNew;

        PerGraph(TrackGraph graph, boolean isNew) {
            this.graph = graph;
            this.isNew = isNew;
            TrackGraphAccessor access = (TrackGraphAccessor) graph;
            // A graph created inside the overlay uses its own live maps, so every write lands
            // directly in the graph. This is why publish skips it.
            if (isNew) {
                this.nodes = access.tt$getNodes();
                this.nodesById = access.tt$getNodesById();
                this.connectionsByNode = access.tt$getConnectionsByNode();
                this.edgePoints = ((EdgePointStorageAccessor) access.tt$getEdgePoints()).tt$getPointsByType();
            } else {
                // Outer maps are copied so the source graph keeps its original contents until
                // publish swaps these copies in.
                this.nodes = new HashMap<>(access.tt$getNodes());
                this.nodesById = new HashMap<>(access.tt$getNodesById());
                // Shallow copies: the inner maps stay shared until clonedInner/clonedPointMaps copies them on mutation.
                this.connectionsByNode = new IdentityHashMap<>(access.tt$getConnectionsByNode());
                this.edgePoints = new HashMap<>(((EdgePointStorageAccessor) access.tt$getEdgePoints()).tt$getPointsByType());
            }
        }

        /**
         * Returns a privately owned inner connection map for {@code node}, copying the shared
         * original the first time it is touched. Nodes registered through {@link #adoptConnections}
         * skip the copy since their map is already owned by the operation.
         */
        public Map<TrackNode, TrackEdge> mutableConnections(TrackNode node) {
            Map<TrackNode, TrackEdge> inner = connectionsByNode.get(node);
            // A node with no entry gets a new empty map, which counts as owned from the start.
            if (inner == null) {
                inner = new IdentityHashMap<>();
                connectionsByNode.put(node, inner);
                clonedInner.add(node);
                return inner;
            }
            // A new graph never shares maps, so its inner maps are returned as they are.
            if (isNew || clonedInner.contains(node)) {
                return inner;
            }
            inner = new IdentityHashMap<>(inner);
            connectionsByNode.put(node, inner);
            clonedInner.add(node);
            return inner;
        }

        /** Swaps in an operation-built connection map without creating a copy. */
        public void adoptConnections(TrackNode node, Map<TrackNode, TrackEdge> connections) {
            connectionsByNode.put(node, connections);
            clonedInner.add(node);
        }

        /**
         * Returns a privately owned edge point map for {@code type}, copying the shared original
         * the first time it is touched.
         */
        public Map<UUID, TrackEdgePoint> mutablePointMap(EdgePointType<?> type) {
            Map<UUID, TrackEdgePoint> map = edgePoints.get(type);
            if (map == null) {
                map = new HashMap<>();
                edgePoints.put(type, map);
                clonedPointMaps.add(type);
                return map;
            }
            if (isNew || clonedPointMaps.contains(type)) {
                return map;
            }
            map = new HashMap<>(map);
            edgePoints.put(type, map);
            clonedPointMaps.add(type);
            return map;
        }
    }

    /**
     * Keyed by identity, so two graph objects are never merged even if they compare equal.
     */
    private final Map<TrackGraph, PerGraph> touched = new IdentityHashMap<>();
    private final List<TrackGraph> created = new ArrayList<>();
    private final Set<TrackGraph> removed = Collections.newSetFromMap(new IdentityHashMap<>());

    public GraphCow(GlobalRailwayManager manager) {
        this.manager = manager;
    }

    /** Clone-on-touch: the first touch of a source graph copies its maps. */
    public PerGraph touch(TrackGraph graph) {
        // Later touches return the same PerGraph, so edits made in one operation build on each
        // other.
        return touched.computeIfAbsent(graph, g -> new PerGraph(g, false));
    }

    /** A fresh graph built entirely inside the overlay. */
    public TrackGraph createGraph() {
        TrackGraph graph = new TrackGraph();
        created.add(graph);
        // Registered as touched so that views and mutators use its live maps, and as isNew so that
        // publish skips it.
        touched.put(graph, new PerGraph(graph, true));
        return graph;
    }

    public void markRemoved(TrackGraph graph) {
        // Only affects allGraphs and isRemoved here. The graph is not dropped from the manager or
        // from touched.
        removed.add(graph);
    }

    public boolean isRemoved(TrackGraph graph) {
        return removed.contains(graph);
    }

    public List<TrackGraph> allGraphs() {
        List<TrackGraph> all = new ArrayList<>();
        // Manager graphs come first, then created ones. Created graphs are not in trackNetworks
        // until a deferred effect registers them.
        for (TrackGraph g : manager.trackNetworks.values())
            if (!removed.contains(g))
                all.add(g);
        for (TrackGraph g : created)
            if (!removed.contains(g))
                all.add(g);
        return all;
    }

    public Map<TrackNodeLocation, TrackNode> nodesView(TrackGraph graph) {
        PerGraph pg = touched.get(graph);
        // An untouched graph returns its live maps. These are for reading only; writes must go
        // through touch.
        return pg != null ? pg.nodes : ((TrackGraphAccessor) graph).tt$getNodes();
    }

    public Map<TrackNode, Map<TrackNode, TrackEdge>> connectionsView(TrackGraph graph) {
        PerGraph pg = touched.get(graph);
        return pg != null ? pg.connectionsByNode : ((TrackGraphAccessor) graph).tt$getConnectionsByNode();
    }

    /** {@code GlobalRailwayManager#getNodeFromNetwork}, overlay-aware. */
    public TrackNode locateNode(TrackGraph graph, TrackNodeLocation location) {
        return nodesView(graph).get(location);
    }

    /** {@code GlobalRailwayManager#getAllGraphsIntersecting}, overlay-aware. */
    public List<TrackGraph> graphsAt(TrackNodeLocation location) {
        List<TrackGraph> intersecting = new ArrayList<>();
        for (TrackGraph graph : allGraphs())
            if (locateNode(graph, location) != null)
                intersecting.add(graph);
        return intersecting;
    }

    /** {@code getConnectionsFrom}, overlay-aware. */
    public Map<TrackNode, TrackEdge> connectionsFrom(TrackGraph graph, TrackNode node) {
        // A null node yields null rather than an empty map.
        if (node == null)
            return null;
        // A node with no connections gets the immutable empty map, so callers must not write to
        // the result.
        return connectionsView(graph).getOrDefault(node, Collections.emptyMap());
    }

    /** {@code TrackGraph#isEmpty}, overlay-aware. */
    public boolean isEmpty(TrackGraph graph) {
        return nodesView(graph).isEmpty();
    }

    /**
     * Commits touched graphs. Pre-existing graphs get their four maps set back and their bounds
     * invalidated; freshly created graphs were filled in place and need no publication.
     */
    public void publish() {
        // Touched graphs are published in no fixed order. Removed graphs are not handled here.
        for (PerGraph pg : touched.values()) {
            if (pg.isNew)
                continue;
            TrackGraphAccessor access = (TrackGraphAccessor) pg.graph;
            // Each map is replaced as a whole. Inner maps that were never copied are still the
            // originals, which is fine only because they were never written.
            access.tt$setNodes(pg.nodes);
            access.tt$setNodesById(pg.nodesById);
            access.tt$setConnectionsByNode(pg.connectionsByNode);
            ((EdgePointStorageAccessor) access.tt$getEdgePoints()).tt$setPointsByType(pg.edgePoints);
            // Bounds are invalidated because the node set may have changed.
            pg.graph.invalidateBounds();
        }
    }
}
