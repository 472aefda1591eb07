package dev.solsavo.graph;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.EdgeData;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.signal.SignalBoundary;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Breadth-first signal-group walk operating on a {@link GraphCow}.
 *
 * <p>The walker reads topology through the cow, records group assignments in a
 * {@link SignalOverlay} and queues every world-side effect ({@code signal.queueUpdate},
 * {@code sync.edgeDataChanged}, {@code train.updateSignalBlocks = true}) on
 * {@link DeferredEffects}, which fires them in submit order.
 */
public class PortedSignalWalk {

    /**
     * Signal-group assignments and train-notify targets recorded by the walker.
     * The deferred effects (see {@link DeferredEffects}) call the real setters.
     */
    public static class SignalOverlay {
        /** Per-edge new group assignment. {@link EdgeData#setSingleSignalGroup} call deferred. */
        final Map<EdgeData, UUID> groups = new IdentityHashMap<>();

        /** Train-update-flag targets — collected during walk; flag flipped at fire-time. */
        final Set<TrackEdge> trainNotifyEdges = Collections.newSetFromMap(new IdentityHashMap<>());

        /** {@code TrackGraph} on which {@code trainNotifyEdges} were observed. */
        TrackGraph notifyGraph;

        /**
         * Queues an effect that flips {@code updateSignalBlocks} on every train of
         * {@code notifyGraph} that has a travelling point on one of {@code trainNotifyEdges},
         * then clears the collected edges. Does nothing if no edges were collected or no
         * graph was recorded.
         */
        public void flushTrainNotify(DeferredEffects fx) {
            if (trainNotifyEdges.isEmpty() || notifyGraph == null)
                return;
            // Snapshot the edges because the collected set is cleared below, before the queued
            // effect runs; the effect must still see this batch.
            Set<TrackEdge> edges = Collections.newSetFromMap(new IdentityHashMap<>());
            edges.addAll(trainNotifyEdges);
            TrackGraph graph = notifyGraph;
            fx.add(() -> {
                for (Train train : Create.RAILWAYS.trains.values()) {
                    // Only trains on the recorded graph are checked, compared by identity. Trains
                    // already flagged are skipped.
                    if (train.graph != graph || train.updateSignalBlocks)
                        continue;
                    train.forEachTravellingPoint(tp -> {
                        if (tp.edge != null && edges.contains(tp.edge)) {
                            train.updateSignalBlocks = true;
                        }
                    });
                }
            });
            trainNotifyEdges.clear();
        }
    }

    /**
     * Walk outward from a newly-added node, assigning the passive signal group to
     * every edge reachable without crossing an existing signal boundary, and queuing
     * an update for each boundary met.
     */
    public static void notifySignalsOfNewNode(
            GraphCow cow,
            DeferredEffects fx,
            SignalOverlay overlay,
            TrackGraph graph,
            TrackNode node
    ) {
        // Records the graph for flushTrainNotify; each call overwrites the previous value.
        overlay.notifyGraph = graph;
        ArrayDeque<TrackNode[]> frontier = new ArrayDeque<>();
        // A null previous node means every connection of the start node is explored.
        frontier.add(new TrackNode[]{node, null});
        walkSignals(cow, fx, overlay, graph, frontier);
    }

    private static void walkSignals(
            GraphCow cow,
            DeferredEffects fx,
            SignalOverlay overlay,
            TrackGraph graph,
            ArrayDeque<TrackNode[]> frontier
    ) {
        Set<TrackEdge> visited = Collections.newSetFromMap(new IdentityHashMap<>());

        while (!frontier.isEmpty()) {
            TrackNode[] couple = frontier.poll();
            TrackNode currentNode = couple[0];
            TrackNode prevNode = couple[1];

            connections:
            for (Map.Entry<TrackNode, TrackEdge> entry : cow.connectionsFrom(graph, currentNode).entrySet()) {
                TrackNode nextNode = entry.getKey();
                TrackEdge edge = entry.getValue();
                // Do not walk back along the connection this node was reached from.
                if (nextNode == prevNode)
                    continue;
                if (!visited.add(edge))
                    continue;

                TrackEdge oppositeEdge = cow.connectionsFrom(graph, nextNode).get(currentNode);
                // Marks the reverse edge too, so the walk from nextNode does not process this
                // connection again.
                visited.add(oppositeEdge);

                for (int i = 0; i < 2; i++) {
                    boolean currentFromOpposite = i == 1;
                    TrackEdge currentEdge = currentFromOpposite ? oppositeEdge : edge;
                    // The reverse edge can be absent, in which case only the forward edge is
                    // handled.
                    if (currentEdge == null)
                        continue;

                    EdgeData signalData = currentEdge.getEdgeData();
                    if (!hasSignalBoundaries(overlay, signalData)) {
                        // The overlay entry lets later checks in this walk see the assignment
                        // before the deferred setter fires.
                        setSingleSignalGroup(fx, overlay, graph, signalData, EdgeData.passiveGroup);
                        overlay.trainNotifyEdges.add(currentEdge);
                        fx.add(() -> Create.RAILWAYS.sync.edgeDataChanged(graph, currentNode, nextNode, edge, oppositeEdge));
                    } else {
                        SignalBoundary nextBoundary = signalData.next(EdgePointType.SIGNAL, 0);
                        if (nextBoundary != null) {
                            // A signal boundary stops the walk along this connection.
                            fx.add(() -> nextBoundary.queueUpdate(currentNode));
                            // Skips the remaining direction and the enqueue below, so nextNode is
                            // not expanded through this connection.
                            continue connections;
                        }
                    }
                }

                // currentNode becomes the previous node, so nextNode does not immediately step
                // back.
                frontier.add(new TrackNode[]{nextNode, currentNode});
            }
        }
    }

    /** Cow-aware {@code hasSignalBoundaries} — checks the overlay first, falls back to real. */
    private static boolean hasSignalBoundaries(SignalOverlay overlay, EdgeData edgeData) {
        // containsKey rather than a plain get, so a null recorded in the overlay shadows the real
        // group instead of falling through to it.
        UUID group = overlay.groups.containsKey(edgeData)
                ? overlay.groups.get(edgeData)
                : edgeData.getSingleSignalGroup();
        // Returns true exactly when the effective group is null, from either the overlay or the
        // real edge data.
        return group == null;
    }

    private static void setSingleSignalGroup(DeferredEffects fx, SignalOverlay overlay, TrackGraph graph, EdgeData edgeData, UUID group) {
        overlay.groups.put(edgeData, group);
        fx.add(() -> edgeData.setSingleSignalGroup(graph, group));
    }
}
