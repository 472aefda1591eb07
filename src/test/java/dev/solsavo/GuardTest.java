/*
 * Checks that code touching the graphs or their saved data from outside the engine first sees
 * pending rails published. Each case queues a rail change inside one server call, confirms the
 * engine is busy, runs a foreign action (a graph mutation, a save, a level load or a signal
 * placement), and expects the engine idle afterwards.
 */
package dev.solsavo;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNodeLocation.DiscoveredLocation;
import com.simibubi.create.content.trains.signal.SignalBoundary;

import dev.solsavo.engine.TrackWorkEngine;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_243;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static dev.solsavo.Host.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 9 to 12: whatever else touches the graphs or their saved data sees pending rails published first. */
class GuardTest {
    @BeforeAll
    static void start() throws Exception {
        Host.start(false, null);
    }

    /** Places a rail and, in the same tick while it is still pending, runs the host's action. */
    private static boolean pendingBefore(Runnable action) throws Exception {
        // The removal is queued inside the same server call, so no tick can publish it; the result
        // is true only if it was pending before the action and gone after it.
        return Host.server.call(() -> {
            Host.server.console("setblock 0 0 0 air");
            boolean pending = TrackWorkEngine.get().busy();
            action.run();
            return pending && !TrackWorkEngine.get().busy();
        });
    }

    @Test
    void foreignGraphMutationsFlushFirst() throws Exception {
        run("setblock 0 0 0 track_x", "/threaded-tracks flush");
        TrackGraph graph = new TrackGraph();
        DiscoveredLocation a = new DiscoveredLocation(new class_243(0, 50, 0), Host.server.overworld.method_27983());
        SignalBoundary point = new SignalBoundary();
        // The mutations act on fresh graphs or take null arguments; only the queue's state around
        // each call is checked. The rail is put back and flushed before each, so every call has a
        // removal to queue.
        for (Runnable mutation : List.<Runnable>of(() -> graph.createNodeIfAbsent(a),
                () -> graph.connectNodes(null, a, a, null), () -> graph.disconnectNodes(null, null),
                () -> graph.addPoint(EdgePointType.SIGNAL, point), () -> graph.removePoint(EdgePointType.SIGNAL, UUID.randomUUID()),
                () -> graph.transferAll(new TrackGraph()), () -> graph.removeNode(null, a),
                () -> Create.RAILWAYS.putGraph(graph), () -> Create.RAILWAYS.updateSplitGraph(null, graph),
                () -> Create.RAILWAYS.removeGraph(graph))) {
            run("setblock 0 0 0 track_x", "/threaded-tracks flush");
            assertTrue(pendingBefore(mutation));
        }
    }

    @Test
    void saveFlushesFirst() throws Exception {
        run("setblock 0 0 0 track_x", "/threaded-tracks flush");
        // The save runs while the removal is pending and must report graphs=0 in its answer.
        assertTrue(pendingBefore(() -> assertTrue(Host.server.console("save").contains("graphs=0"))));
    }

    @Test
    void levelLoadFlushesFirstThenResolvesEveryCurve() throws Exception {
        run("setblock 0 0 0 track_x", "/threaded-tracks flush", "setblock 0 0 20 track_x", "setblock 10 0 30 track_z");
        assertTrue(pendingBefore(() -> {
            // The curve is drawn and another level loaded while the removal is still pending; the
            // log must then show both curve geometries resolved.
            Host.server.console("curve 0 0 20 10 0 30");
            Host.server.console("load minecraft:the_nether");
        }));
        assertTrue(Host.log().contains("Resolved 2 curve geometries"));
    }

    @Test
    void signalPlacedInTheSameTickFindsTheNewTrack() throws Exception {
        assertTrue(Host.server.call(() -> {
            // The signal is placed in the same call as the rail, so it can only find track if
            // placing it publishes the rail first.
            Host.server.console("setblock 0 5 0 track_x");
            return Host.server.console("signal 0 5 0");
        }).startsWith("Signal "));
        assertNotNull(Host.graphAt(0, 5, .5));
        assertFalse(TrackWorkEngine.get().busy());
    }
}
