package dev.solsavo.graph;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackPropagator;

import dev.solsavo.capture.TrackCapture;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_3218;

/**
 * Vanilla {@code TrackPropagator} ported onto {@link GraphCow}. The world is read only through the
 * {@link TrackCapture}, graphs only through the cow and {@link PortedGraphOps}, and everything
 * observable (sync, graphs registered or dropped, the dirty flag) is queued on {@link DeferredEffects}.
 */
public class PortedPropagator {

    /** Each search stops after this many polls. */
    private static final int MAX_POLLS = 1000;

    /** One search entry: the node the branch last placed, the location it came from and the current one. */
    private record FrontierEntry(TrackNodeLocation.DiscoveredLocation parent,
                                 TrackNodeLocation.DiscoveredLocation previous,
                                 TrackNodeLocation.DiscoveredLocation current) {}

    /** Vanilla onRailAdded: clears the nodes around the rail, picks or merges the graph, rebuilds it. */
    public static TrackGraph onRailAdded(GraphCow cow, DeferredEffects fx, PortedSignalWalk.SignalOverlay overlay,
                                         class_3218 level, TrackCapture capture,
                                         List<TrackNodeLocation.DiscoveredLocation> endsRegular,
                                         List<TrackNodeLocation.DiscoveredLocation> endsIgnoreTurns) {
        // 1. Remove the nodes nearest to the rail in every direction, keeping their graphs.
        Set<TrackGraph> connectedGraphs = new LinkedHashSet<>();
        Set<TrackNodeLocation> visited = new HashSet<>();
        ArrayDeque<FrontierEntry> frontier = new ArrayDeque<>();
        for (TrackNodeLocation.DiscoveredLocation end : endsRegular)
            frontier.add(new FrontierEntry(null, null, end));
        for (int polls = 0; !frontier.isEmpty() && polls < MAX_POLLS; polls++) {
            FrontierEntry entry = frontier.poll();
            if (!visited.add(entry.current()))
                continue;
            List<TrackGraph> intersecting = cow.graphsAt(entry.current());
            for (TrackGraph graph : intersecting) {
                TrackNode removed = PortedGraphOps.removeNode(cow, fx, level, graph, entry.current());
                fx.add(() -> Create.RAILWAYS.sync.nodeRemoved(graph, removed));
                connectedGraphs.add(graph);
            }
            if (!intersecting.isEmpty())
                continue;
            for (TrackNodeLocation.DiscoveredLocation next : next(capture, entry))
                if (!visited.contains(next))
                    frontier.add(new FrontierEntry(null, entry.current(), next));
        }

        // 2. Pick the target graph: empty ones are dropped while more than one remains, the rest merged.
        List<TrackGraph> graphs = new ArrayList<>(connectedGraphs);
        for (TrackGraph graph : List.copyOf(graphs)) {
            if (graphs.size() > 1 && cow.isEmpty(graph)) {
                graphs.remove(graph);
                dropGraph(cow, fx, graph);
            }
        }
        TrackGraph target;
        if (graphs.isEmpty()) {
            target = cow.createGraph();
            TrackGraph created = target;
            fx.add(() -> Create.RAILWAYS.putGraphWithDefaultGroup(created));
        } else {
            target = graphs.get(0);
            for (TrackGraph other : graphs.subList(1, graphs.size())) {
                PortedGraphOps.transferAll(cow, fx, other, target);
                dropGraph(cow, fx, other);
            }
        }

        // 3. Find a start node, ignoring turns.
        visited.clear();
        frontier.clear();
        for (TrackNodeLocation.DiscoveredLocation end : endsIgnoreTurns)
            frontier.add(new FrontierEntry(null, null, end));
        TrackNodeLocation.DiscoveredLocation start = null;
        for (int polls = 0; !frontier.isEmpty() && polls < MAX_POLLS; polls++) {
            FrontierEntry entry = frontier.poll();
            List<TrackNodeLocation.DiscoveredLocation> next = next(capture, entry);
            if (TrackPropagator.isValidGraphNodeLocation(entry.current(), next, entry.previous() == null)) {
                start = entry.current();
                break;
            }
            visited.add(entry.current());
            for (TrackNodeLocation.DiscoveredLocation location : next)
                if (!visited.contains(location))
                    frontier.add(new FrontierEntry(null, entry.current(), location));
        }
        if (start == null)
            return target;

        // 4. Build nodes and edges outward from the start; a branch ends at a node that already existed.
        List<TrackNode> addedNodes = new ArrayList<>();
        PortedGraphOps.createNodeIfAbsent(cow, fx, target, start);
        frontier.clear();
        FrontierEntry initial = new FrontierEntry(start, null, start);
        frontier.add(initial);
        for (int polls = 0; !frontier.isEmpty() && polls < MAX_POLLS; polls++) {
            FrontierEntry entry = frontier.poll();
            TrackNodeLocation.DiscoveredLocation parent = entry.parent();
            List<TrackNodeLocation.DiscoveredLocation> next = next(capture, entry);
            // Only the initial entry is excluded: a loop that comes back to the start must connect to it.
            if (entry != initial && TrackPropagator.isValidGraphNodeLocation(entry.current(), next, false)) {
                boolean isNew = PortedGraphOps.createNodeIfAbsent(cow, fx, target, entry.current());
                PortedGraphOps.connectNodes(cow, fx, target, parent, entry.current(), entry.current().getTurn());
                addedNodes.add(cow.locateNode(target, entry.current()));
                parent = entry.current();
                if (!isNew)
                    continue;
            }
            for (TrackNodeLocation.DiscoveredLocation location : next)
                frontier.add(new FrontierEntry(parent, entry.current(), location));
        }

        // 5. Mark dirty, let the signals around each added node update their groups, and flag their
        //    trains now, while they still run on this graph (a split after this may move them).
        fx.add(() -> Create.RAILWAYS.markTracksDirty());
        for (TrackNode node : addedNodes)
            PortedSignalWalk.notifySignalsOfNewNode(cow, fx, overlay, target, node);
        overlay.flushTrainNotify(fx);
        return target;
    }

    /** Vanilla onRailRemoved: drops the nodes at the removed ends, re-propagates the neighbours, splits. */
    public static void onRailRemoved(GraphCow cow, DeferredEffects fx, PortedSignalWalk.SignalOverlay overlay,
                                     class_3218 level, TrackCapture capture) {
        for (TrackNodeLocation.DiscoveredLocation end : capture.removedEnds()) {
            for (TrackGraph graph : cow.graphsAt(end)) {
                TrackNode removed = PortedGraphOps.removeNode(cow, fx, level, graph, end);
                fx.add(() -> Create.RAILWAYS.sync.nodeRemoved(graph, removed));
                if (cow.isEmpty(graph))
                    dropGraph(cow, fx, graph);
            }
        }
        Set<TrackGraph> toUpdate = new LinkedHashSet<>();
        for (TrackCapture.NeighborCapture neighbor : capture.neighbors().values())
            toUpdate.add(onRailAdded(cow, fx, overlay, level, capture, neighbor.endsRegular(), neighbor.endsIgnoreTurns()));
        for (TrackGraph graph : toUpdate)
            PortedGraphOps.updateSplitGraph(cow, fx, level, graph);
        fx.add(() -> Create.RAILWAYS.markTracksDirty());
    }

    /** The captured walk from the entry's location, less the location it came from. */
    private static List<TrackNodeLocation.DiscoveredLocation> next(TrackCapture capture, FrontierEntry entry) {
        // The capture hands out one shared immutable list per location, so it is copied before removal.
        List<TrackNodeLocation.DiscoveredLocation> next = new ArrayList<>(capture.walk(entry.current()));
        if (entry.previous() != null)
            next.remove(entry.previous());
        return next;
    }

    private static void dropGraph(GraphCow cow, DeferredEffects fx, TrackGraph graph) {
        fx.add(() -> Create.RAILWAYS.removeGraphAndGroup(graph));
        fx.add(() -> Create.RAILWAYS.sync.graphRemoved(graph));
        cow.markRemoved(graph);
    }
}
