/*
 * Ports the railway graph mutations (node add and remove, edge wiring with intersection discovery,
 * graph transfer and graph splitting) onto a GraphCow overlay. Each operation first calls touch
 * (or createGraph) to get private node, id, connection and point maps, edits those maps at once,
 * and queues on DeferredEffects every change to shared objects: trains, edge points, other edges'
 * data, network sync and the dirty flag. Effects are queued in the order the steps run. Lookups
 * across graphs go through the overlay views, so nodes and edges added earlier in the same
 * operation are visible to later steps.
 */
package dev.solsavo.graph;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.EdgeData;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackEdgeIntersection;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.content.trains.track.BezierConnection;
import com.simibubi.create.content.trains.track.TrackMaterial;
import com.simibubi.create.foundation.utility.Couple;

import dev.solsavo.mixin.DiscoveredLocationAccessor;
import dev.solsavo.mixin.TrackGraphAccessor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1936;

/**
 * Structural mutations of {@code GlobalRailwayManager} ported onto
 * {@link GraphCow}. Overlay maps are changed immediately, while everything
 * observable (trains, signals, network sync, the global dirty flag) is
 * recorded on {@link DeferredEffects}.
 */
public class PortedGraphOps {

    /** Vanilla createNodeIfAbsentInNetwork. */
    public static boolean createNodeIfAbsent(GraphCow cow, DeferredEffects fx, TrackGraph graph,
                                             TrackNodeLocation.DiscoveredLocation location) {
        // The first touch of a source graph copies its outer maps, so the put below leaves the
        // live graph unchanged.
        GraphCow.PerGraph pg = cow.touch(graph);
        // A location that is already present returns false and queues no effects.
        if (pg.nodes.containsKey(location))
            return false;
        TrackNode node = new TrackNode(location, TrackGraph.nextNodeId(),
                ((DiscoveredLocationAccessor) location).tt$getNormal());
        pg.nodes.put(location, node);
        pg.nodesById.put(node.getNetId(), node);
        // Node sync is queued before the dirty flag.
        fx.add(() -> Create.RAILWAYS.sync.nodeAdded(graph, node));
        fx.add(() -> Create.RAILWAYS.markTracksDirty());
        return true;
    }

    /** Vanilla removeNodeFromNetwork. Returns the removed node, or null if none was at the location. */
    public static TrackNode removeNode(GraphCow cow, DeferredEffects fx, class_1936 level,
                                       TrackGraph graph, TrackNodeLocation location) {
        GraphCow.PerGraph pg = cow.touch(graph);
        // An absent location returns null before any effect is queued.
        TrackNode removed = pg.nodes.remove(location);
        if (removed == null)
            return null;
        // The lambda compares graph identity when it runs, so only trains still on this graph and
        // travelling on the removed node are detached.
        fx.add(() -> {
            for (Train train : Create.RAILWAYS.trains.values())
                if (train.graph == graph && train.isTravellingOn(removed))
                    train.detachFromTracks();
        });
        pg.nodesById.remove(removed.getNetId());

        // The removed inner map can still be shared with the live graph; it is only read below,
        // never changed.
        Map<TrackNode, TrackEdge> connections = pg.connectionsByNode.remove(removed);
        if (connections == null)
            return removed;

        for (Map.Entry<TrackNode, TrackEdge> entry : connections.entrySet()) {
            TrackEdge trackEdge = entry.getValue();
            EdgeData edgeData = trackEdge.getEdgeData();
            // Every point on a removed edge gets a queued invalidate and is dropped from its
            // type's point map, which is copied on first use.
            for (TrackEdgePoint point : List.copyOf(edgeData.getPoints())) {
                fx.add(() -> point.invalidate(level));
                pg.mutablePointMap(point.getType()).remove(point.getId());
            }
            TrackNode otherNode = entry.getKey();
            // The intersecting graph is looked up only when the effect runs, from the first target
            // location; if none is found, that intersection is skipped.
            for (TrackEdgeIntersection intersection : List.copyOf(edgeData.getIntersections())) {
                Couple<TrackNodeLocation> target = intersection.target;
                fx.add(() -> {
                    TrackGraph intersectionGraph = Create.RAILWAYS.getGraph(level, target.getFirst());
                    if (intersectionGraph == null)
                        return;
                    ((TrackGraphAccessor) intersectionGraph).tt$removeIntersection(intersection, removed, otherNode);
                });
            }
        }
        // The containsKey check is needed because mutableConnections would insert an empty map for
        // a neighbour that has no entry.
        for (TrackNode railNode : connections.keySet())
            if (pg.connectionsByNode.containsKey(railNode))
                pg.mutableConnections(railNode).remove(removed);
        return removed;
    }

    /** Vanilla putConnection: an existing edge carrying points is never replaced. */
    public static boolean putConnection(GraphCow cow, TrackGraph graph, TrackNode node1, TrackNode node2, TrackEdge edge) {
        // mutableConnections copies node1's inner map on first touch, or creates an empty one.
        Map<TrackNode, TrackEdge> connections = cow.touch(graph).mutableConnections(node1);
        // Returns true only when no edge existed before. Replacing an edge that has no points also
        // returns false, yet the replacement still happens.
        if (connections.containsKey(node2) && connections.get(node2).getEdgeData().hasPoints())
            return false;
        return connections.put(node2, edge) == null;
    }

    /** Vanilla connectNodes: discovers intersections and wires both directions. */
    public static void connectNodes(GraphCow cow, DeferredEffects fx, TrackGraph graph,
                                    TrackNodeLocation.DiscoveredLocation location,
                                    TrackNodeLocation.DiscoveredLocation location2, BezierConnection turn) {
        GraphCow.PerGraph pg = cow.touch(graph);
        // Both nodes are looked up, not created, so they are expected to exist in the overlay
        // already.
        TrackNode node1 = pg.nodes.get(location);
        TrackNode node2 = pg.nodes.get(location2);
        boolean bezier = turn != null;
        // A straight connection takes its material from location2.
        TrackMaterial material =
                bezier ? turn.getMaterial() : ((DiscoveredLocationAccessor) location2).tt$getMaterialA();
        TrackEdge edge = new TrackEdge(node1, node2, turn, material);
        // The reverse edge uses the turn's secondary curve, or null for straight track.
        TrackEdge edge2 = new TrackEdge(node2, node1, bezier ? turn.secondary() : null, material);

        // Every non-removed graph is scanned, including graphs created in this operation.
        for (TrackGraph other : cow.allGraphs()) {
            for (TrackNode otherNode1 : List.copyOf(cow.nodesView(other).values())) {
                Map<TrackNode, TrackEdge> connections = cow.connectionsView(other).get(otherNode1);
                if (connections == null)
                    continue;
                for (Map.Entry<TrackNode, TrackEdge> entry : connections.entrySet()) {
                    TrackNode otherNode2 = entry.getKey();
                    TrackEdge otherEdge = entry.getValue();
                    // Skips edges touching either new endpoint in the same graph, the new edge
                    // itself, inter-dimensional edges, other dimensions and straight-straight
                    // pairs. Primary turns are also skipped, so a curved track is tested only
                    // through its secondary edge.
                    if ((other == graph && (otherNode1 == node1 || otherNode2 == node1 || otherNode1 == node2 || otherNode2 == node2))
                            || edge == otherEdge
                            || otherEdge.isInterDimensional()
                            || edge.isInterDimensional()
                            || node1.getLocation().dimension != otherNode1.getLocation().dimension
                            || (!bezier && !otherEdge.isTurn())
                            || (otherEdge.isTurn() && otherEdge.getTurn().isPrimary()))
                        continue;

                    Collection<double[]> intersections = edge.getIntersection(node1, node2, otherEdge, otherNode1, otherNode2);
                    // One id per crossing edge is shared by all of its intersection points and by
                    // all four records.
                    UUID id = UUID.randomUUID();
                    for (double[] intersectionPos : intersections) {
                        // s measures distance along the new edge and t along the other edge.
                        double s = intersectionPos[0];
                        double t = intersectionPos[1];
                        addIntersectionToFreshEdge(fx, graph, edge, id, s, otherNode1, otherNode2, t);
                        // edge2 runs the opposite way, so its position is the length minus s:
                        // length 10 and s 3 give 7.
                        addIntersectionToFreshEdge(fx, graph, edge2, id, edge.getLength() - s, otherNode1, otherNode2, t);
                        // GraphCow copies maps, not edges, so the other edge's data is shared with
                        // the live graph and is changed only in a deferred effect.
                        fx.add(() -> otherEdge.getEdgeData().addIntersection(other, id, t, node1, node2, s));

                        // connectionsFrom returns an empty map for an unknown node, so a missing
                        // reverse edge yields null and is skipped.
                        TrackEdge otherEdge2 = cow.connectionsFrom(other, otherNode2).get(otherNode1);
                        if (otherEdge2 != null)
                            fx.add(() -> otherEdge2.getEdgeData().addIntersection(other, id, otherEdge.getLength() - t, node1, node2, s));
                    }
                }
            }
        }

        // The edges are inserted after the scan. The return values are ignored, so an existing
        // edge carrying points stays in place.
        putConnection(cow, graph, node1, node2, edge);
        putConnection(cow, graph, node2, node1, edge2);
        fx.add(() -> Create.RAILWAYS.sync.edgeAdded(graph, node1, node2, edge));
        fx.add(() -> Create.RAILWAYS.sync.edgeAdded(graph, node2, node1, edge2));
        fx.add(() -> Create.RAILWAYS.markTracksDirty());
    }

    /**
     * Stand-in for vanilla graph.addIntersection on an edge that is not yet part
     * of the graph: the intersection is added to the edge data right away unless
     * a matching one exists, and only deferIntersectionUpdate is deferred.
     */
    private static void addIntersectionToFreshEdge(DeferredEffects fx, TrackGraph graph, TrackEdge edge,
                                                   UUID id, double position, TrackNode target1, TrackNode target2, double targetPosition) {
        // The fresh edge is not yet reachable from any graph, so its data is changed directly.
        EdgeData edgeData = edge.getEdgeData();
        TrackNodeLocation loc1 = target1.getLocation();
        TrackNodeLocation loc2 = target2.getLocation();
        // An intersection near the same position with the same targets counts as a duplicate. It
        // returns without queuing an update.
        for (TrackEdgeIntersection existing : edgeData.getIntersections())
            if (existing.isNear(position) && existing.targets(loc1, loc2))
                return;
        TrackEdgeIntersection intersection = new TrackEdgeIntersection();
        intersection.id = id;
        intersection.location = position;
        intersection.target = Couple.create(loc1, loc2);
        intersection.targetLocation = targetPosition;
        edgeData.getIntersections().add(intersection);
        fx.add(() -> graph.deferIntersectionUpdate(edge));
    }

    /** Vanilla transferGraphTo: moves all nodes, edges and points from one graph into another. */
    public static void transferAll(GraphCow cow, DeferredEffects fx, TrackGraph from, TrackGraph to) {
        // Touching from copies its source maps, even though they are cleared below.
        GraphCow.PerGraph fromPg = cow.touch(from);
        GraphCow.PerGraph toPg = cow.touch(to);

        fromPg.nodes.forEach((loc, node) -> {
            // putIfAbsent keeps the node that to already has at a location, and only newly added
            // nodes are synced.
            if (toPg.nodes.putIfAbsent(loc, node) == null) {
                toPg.nodesById.put(node.getNetId(), node);
                fx.add(() -> Create.RAILWAYS.sync.nodeAdded(to, node));
            }
        });
        fromPg.connectionsByNode.forEach((node1, map) -> {
            map.forEach((node2, edge) -> {
                // Endpoints are looked up by location in to, so an edge may be wired to nodes of
                // to while the edge object is reused unchanged.
                TrackNode n1 = toPg.nodes.get(node1.getLocation());
                TrackNode n2 = toPg.nodes.get(node2.getLocation());
                if (n1 == null || n2 == null)
                    return;
                // Edge sync is queued only when putConnection reports that no edge existed before.
                if (putConnection(cow, to, n1, n2, edge)) {
                    fx.add(() -> Create.RAILWAYS.sync.edgeAdded(to, n1, n2, edge));
                    fx.add(() -> Create.RAILWAYS.sync.edgeDataChanged(to, n1, n2, edge));
                }
            });
        });
        fromPg.edgePoints.forEach((type, map) -> {
            // Points with the same id overwrite those in to, and every point gets a pointAdded
            // effect.
            toPg.mutablePointMap(type).putAll(map);
            for (TrackEdgePoint point : map.values())
                fx.add(() -> Create.RAILWAYS.sync.pointAdded(to, point));
        });

        // The source graph's indices are emptied after the transfer.
        fromPg.nodes.clear();
        // Only overlay maps are cleared; a source graph's live maps change only when publish
        // writes these emptied maps back.
        fromPg.nodesById.clear();
        fromPg.connectionsByNode.clear();
        fromPg.edgePoints.clear();
        // Trains are reassigned after all adds have been queued.
        fx.add(() -> {
            for (Train train : Create.RAILWAYS.trains.values())
                if (train.graph == from)
                    train.graph = to;
        });
    }

    /** Vanilla updateSplitGraph. Marks the global dirty flag only when the graph was split. */
    public static void updateSplitGraph(GraphCow cow, DeferredEffects fx, class_1936 level, TrackGraph graph) {
        // An empty result means the graph was not split, and nothing is queued.
        Set<TrackGraph> disconnected = findDisconnectedGraphs(cow, fx, level, graph);
        if (disconnected.isEmpty())
            return;
        // Each subgraph is registered before the split is synced and the tracks are marked dirty.
        for (TrackGraph subGraph : disconnected)
            fx.add(() -> Create.RAILWAYS.putGraphWithDefaultGroup(subGraph));
        fx.add(() -> Create.RAILWAYS.sync.graphSplit(graph, disconnected));
        fx.add(() -> Create.RAILWAYS.markTracksDirty());
    }

    /** Vanilla findDisconnectedGraphs; the trains evacuation is a deferred lambda. */
    private static Set<TrackGraph> findDisconnectedGraphs(GraphCow cow, DeferredEffects fx,
                                                          class_1936 level, TrackGraph graph) {
        GraphCow.PerGraph pg = cow.touch(graph);
        Set<TrackGraph> discovered = new HashSet<>();
        // vertices holds the locations not yet visited; each pass of the outer loop drains one
        // connected component breadth-first.
        Set<TrackNodeLocation> vertices = new HashSet<>(pg.nodes.keySet());
        ArrayDeque<TrackNodeLocation> frontier = new ArrayDeque<>();
        boolean firstComponent = true;

        while (!vertices.isEmpty()) {
            TrackNodeLocation start = vertices.iterator().next();
            frontier.add(start);
            vertices.remove(start);

            List<TrackNodeLocation> component = new ArrayList<>();
            while (!frontier.isEmpty()) {
                TrackNodeLocation current = frontier.poll();
                component.add(current);
                TrackNode currentNode = pg.nodes.get(current);

                // A node without an entry counts as having no connections.
                Map<TrackNode, TrackEdge> connections = pg.connectionsByNode.getOrDefault(currentNode, Map.of());
                // remove returns true only on the first visit, so each location enters the
                // frontier once.
                for (TrackNode connected : connections.keySet())
                    if (vertices.remove(connected.getLocation()))
                        frontier.add(connected.getLocation());
            }

            // The first component found stays in the original graph. Which component that is
            // depends on HashSet iteration order.
            if (firstComponent) {
                firstComponent = false;
                continue;
            }

            // createGraph gives a graph whose maps are its own, filled in place.
            TrackGraph target = cow.createGraph();
            GraphCow.PerGraph targetPg = cow.touch(target);
            Set<TrackNode> movedNodes = Collections.newSetFromMap(new IdentityHashMap<>());
            for (TrackNodeLocation loc : component) {
                TrackNode node = pg.nodes.get(loc);
                movedNodes.add(node);
                targetPg.nodes.put(loc, node);
                targetPg.nodesById.put(node.getNetId(), node);

                Map<TrackNode, TrackEdge> connections = pg.connectionsByNode.get(node);
                if (connections != null && !connections.isEmpty()) {
                    // The inner map is adopted as is, not copied; target is new, so later
                    // mutableConnections calls return it directly.
                    targetPg.adoptConnections(node, connections);
                    for (TrackEdge edge : connections.values()) {
                        EdgeData edgeData = edge.getEdgeData();
                        // Points on the moved edges move from the original graph's point map to
                        // the target's.
                        for (TrackEdgePoint point : List.copyOf(edgeData.getPoints())) {
                            targetPg.mutablePointMap(point.getType()).put(point.getId(), point);
                            pg.mutablePointMap(point.getType()).remove(point.getId());
                        }
                    }
                }

                // The node is removed from the original overlay only after its data has been
                // copied to the target.
                pg.nodes.remove(loc);
                pg.nodesById.remove(node.getNetId());
                pg.connectionsByNode.remove(node);
            }
            // Relocates any train with a travelling point on a moved node to the new graph.
            fx.add(() -> {
                // Membership is tested by node identity against movedNodes, which this lambda
                // captures.
                for (Train train : Create.RAILWAYS.trains.values()) {
                    if (train.graph != graph)
                        continue;
                    boolean[] moved = {false};
                    train.forEachTravellingPoint(tp -> {
                        if (tp.node1 != null && movedNodes.contains(tp.node1))
                            moved[0] = true;
                        if (tp.node2 != null && movedNodes.contains(tp.node2))
                            moved[0] = true;
                    });
                    if (moved[0])
                        train.graph = target;
                }
            });
            // Each split-off graph is returned so that updateSplitGraph can register and sync it.
            discovered.add(target);
        }

        return discovered;
    }
}
