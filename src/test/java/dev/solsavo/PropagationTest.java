/*
 * Places and removes rails through console commands on one shared server and checks the graphs the
 * worker builds. It covers node positions, edges, merges, splits, curve crossings and loops, and
 * what happens to trains and signals on affected track. Graphs and nodes are looked up by
 * position, so each case uses its own coordinates.
 */
package dev.solsavo;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static dev.solsavo.Host.graphAt;
import static dev.solsavo.Host.node;
import static dev.solsavo.Host.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 3 and 4: rails placed and removed in the level, replayed by the worker through PortedPropagator. */
class PropagationTest {
    private static final String FLUSH = "/threaded-tracks flush";

    @BeforeAll
    static void start() throws Exception {
        Host.start(false, null);
    }

    /**
     * Null when the two nodes are not directly connected.
     */
    private static TrackEdge edge(TrackGraph graph, TrackNode from, TrackNode to) {
        return graph.getConnectionsFrom(from).get(to);
    }

    @Test
    void placedLineGetsNodesAtItsEndsAndBoundariesAtTheNextTick() throws Exception {
        // Rails 0 to 20 give nodes at x 0 and 21, the line's ends, and a boundary node at 16
        // between them.
        run("fill 0 0 0 20 0 0 track_x");
        Host.await(() -> graphAt(21, 0, .5) != null);
        TrackGraph graph = graphAt(0, 0, .5);
        assertEquals(3, graph.getNodes().size());
        TrackNode start = node(graph, 0, 0, .5), boundary = node(graph, 16, 0, .5), end = node(graph, 21, 0, .5);
        // The start connects only to the boundary, while the boundary connects to both ends.
        assertEquals(Map.of(boundary, edge(graph, start, boundary)), graph.getConnectionsFrom(start));
        assertEquals(2, graph.getConnectionsFrom(boundary).size());
        assertNotNull(edge(graph, end, boundary));
        // Sync events are kept as strings: the end node's addition and a data change on the
        // boundary-to-end edge must both have been sent.
        assertTrue(Create.RAILWAYS.sync.events.contains("nodeAdded [21.0, 0.0, 0.5]"));
        assertTrue(Create.RAILWAYS.sync.events.contains("edgeDataChanged [16.0, 0.0, 0.5] [21.0, 0.0, 0.5]"));
        assertFalse(Host.log().contains("vanilla track propagation"));
    }

    @Test
    void pieceJoiningTwoGraphsMergesThem() throws Exception {
        // The gap at x 5 keeps the pieces apart until it is filled; the merged graph has just the
        // two outer end nodes, and the other graph is gone.
        run("fill 0 0 10 4 0 10 track_x", "fill 6 0 10 9 0 10 track_x", FLUSH);
        TrackGraph left = graphAt(0, 0, 10.5), right = graphAt(10, 0, 10.5);
        assertNotSame(left, right);
        run("setblock 5 0 10 track_x", FLUSH);
        TrackGraph merged = graphAt(0, 0, 10.5);
        assertSame(merged, graphAt(10, 0, 10.5));
        assertEquals(2, merged.getNodes().size());
        assertFalse(Create.RAILWAYS.trackNetworks.containsValue(merged == left ? right : left));
    }

    @Test
    void curveGetsNodesAtItsEndsAndRecordsWhereItCrossesATrack() throws Exception {
        run("setblock 20 0 20 track_x", "setblock 30 0 30 track_z", "fill 25 0 15 25 0 35 track_z", FLUSH,
                "curve 20 0 20 30 0 30", FLUSH);
        TrackGraph curved = graphAt(21, 0, 20.5), crossed = graphAt(25.5, 0, 32);
        TrackEdge curve = edge(curved, node(curved, 21, 0, 20.5), node(curved, 30.5, 0, 30));
        assertTrue(curve.isTurn());
        assertSame(curved, graphAt(30.5, 0, 31));
        TrackEdge straight = edge(crossed, node(crossed, 25.5, 0, 16), node(crossed, 25.5, 0, 32));
        assertEquals(1, curve.getEdgeData().getIntersections().size());
        assertEquals(1, straight.getEdgeData().getIntersections().size());
        // Both edges record one crossing, and the straight edge's intersection location equals the
        // curve's target location within 1e-6.
        assertEquals(straight.getEdgeData().getIntersections().get(0).location,
                curve.getEdgeData().getIntersections().get(0).targetLocation, 1e-6);
    }

    @Test
    void loopClosesOnItsStartNode() throws Exception {
        // Four straight sides joined by four curves; each node needs exactly two connections, so
        // the last branch must close on the start node.
        run("fill 53 5 0 62 5 0 track_x", "fill 65 5 3 65 5 12 track_z", "fill 53 5 15 62 5 15 track_x",
                "fill 50 5 3 50 5 12 track_z", "curve 62 5 0 65 5 3", "curve 65 5 12 62 5 15",
                "curve 53 5 15 50 5 12", "curve 50 5 3 53 5 0", FLUSH);
        TrackGraph loop = graphAt(53, 5, .5);
        assertEquals(8, loop.getNodes().size());
        for (var location : loop.getNodes())
            assertEquals(2, loop.getConnectionsFrom(loop.locateNode(location)).size(), location.toString());
    }

    @Test
    void removedPieceSplitsTheGraphAndTheTrainMovesWithItsPart() throws Exception {
        run("fill 0 0 40 40 0 40 track_x", FLUSH, "train 35 0 40");
        TrackGraph whole = graphAt(0, 0, 40.5);
        Train train = Create.RAILWAYS.trains.values().stream().filter(t -> t.graph == whole).findFirst().orElseThrow();
        // After the cut at x 5, node 5 stays on the left graph and node 6 on the right, and the
        // train at 35 must run on the right graph.
        run("setblock 5 0 40 air", FLUSH);
        TrackGraph left = graphAt(0, 0, 40.5), right = graphAt(41, 0, 40.5);
        assertNotSame(left, right);
        assertNotNull(node(left, 5, 0, 40.5));
        assertNotNull(node(right, 6, 0, 40.5));
        assertNull(node(right, 5, 0, 40.5));
        assertSame(right, train.graph);
        assertTrue(train.isTravellingOn(node(right, 41, 0, 40.5)));
    }

    @Test
    void trainsOnBothSidesOfACutAreToldToUpdateTheirSignalBlocks() throws Exception {
        // One train on each side of the cut at x 40; after the split they run on different graphs
        // and both are flagged to update signal blocks.
        run("fill 0 0 80 80 0 80 track_x", FLUSH, "train 5 0 80", "train 70 0 80");
        TrackGraph whole = graphAt(0, 0, 80.5);
        var trains = Create.RAILWAYS.trains.values().stream().filter(t -> t.graph == whole).toList();
        assertEquals(2, trains.size());
        run("setblock 40 0 80 air", FLUSH);
        assertNotSame(trains.get(0).graph, trains.get(1).graph);
        for (Train train : trains)
            assertTrue(train.updateSignalBlocks);
    }

    @Test
    void removingTrackUnderASignalAndATrainInvalidatesAndDetachesThem() throws Exception {
        run("fill 0 0 60 9 0 60 track_x", FLUSH, "train 2 0 60");
        Train train = Create.RAILWAYS.trains.values().stream().filter(t -> t.graph == graphAt(0, 0, 60.5)).findFirst().orElseThrow();
        TrackEdgePoint signal = Host.server.call(() -> new com.simibubi.create.content.trains.track.TrackTargetingBehaviour(
                Host.server.overworld, new net.minecraft.class_2338(7, 0, 60)).createEdgePoint());
        // Clearing every rail leaves no graph, so the signal's point is invalidated and the train
        // loses its graph.
        run("fill 0 0 60 9 0 60 air", FLUSH);
        assertTrue(signal.invalidated);
        assertNull(train.graph);
        assertNull(graphAt(0, 0, 60.5));
    }
}
