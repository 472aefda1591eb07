/*
 * Tests failure handling on one server whose config sets a breaker limit of two consecutive
 * failures and a capture budget of 1000. It reads counters from the status report and provokes
 * failures in two ways: by making the worker thread's reads of the graph map throw, or by making
 * sync throw while a batch is finalized. Each case checks whether the failure counts as a capture
 * miss, falls back to vanilla, or disables the engine until on is run.
 */
package dev.solsavo;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphSync;
import com.simibubi.create.content.trains.graph.TrackNode;

import dev.solsavo.capture.TrackCapture;
import dev.solsavo.engine.TrackWorkEngine;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static dev.solsavo.Host.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 5: capture misses are re-captured, failures fall back to vanilla, and genuine ones trip the breaker. */
class FallbackTest {
    @BeforeAll
    static void start() throws Exception {
        Host.start(false, "{\"maxConsecutiveFailures\": 2, \"captureBudget\": 1000}");
    }

    /**
     * Pulls one counter out of the status report by name; the test fails if the name is not
     * followed by digits.
     */
    private static long stat(String name) {
        Matcher m = Pattern.compile(name + "=(\\d+)").matcher(TrackWorkEngine.get().statusReport());
        assertTrue(m.find());
        return Long.parseLong(m.group(1));
    }

    /** Places a rail while the worker's every read of the graphs throws what the supplier makes. */
    private static void placeFailing(int x, Supplier<RuntimeException> failure) throws Exception {
        Map<UUID, TrackGraph> graphs = Create.RAILWAYS.trackNetworks;
        // The map is replaced by a copy whose values() throws only on the thread named as the
        // worker, so reads on the server thread still work; the finally block puts the original
        // map back even when the run fails.
        Create.RAILWAYS.trackNetworks = new HashMap<>(graphs) {
            @Override
            public Collection<TrackGraph> values() {
                if (Thread.currentThread().getName().equals("Threaded Tracks Worker"))
                    throw failure.get();
                return super.values();
            }
        };
        try {
            run("setblock " + x + " 9 0 track_z", "/threaded-tracks flush");
        } finally {
            Create.RAILWAYS.trackNetworks = graphs;
        }
    }

    @Test
    void truncatedCaptureMissesOnceAndIsReplayedWithFourTimesTheBudget() throws Exception {
        // The rail in the gap starts its build 8 blocks left of itself, past what 1000 locations cover.
        run("/threaded-tracks off", "fill 0 0 0 519 0 0 track_x", "fill 521 0 0 1100 0 0 track_x", "/threaded-tracks on");
        long misses = stat("captureMisses"), retries = stat("batchRetries"), fallbacks = stat("fallbacks");
        run("setblock 520 0 0 track_x", "/threaded-tracks flush");
        // One miss and one retry but no new fallback shows that the re-captured batch succeeded.
        assertEquals(misses + 1, stat("captureMisses"));
        assertEquals(retries + 1, stat("batchRetries"));
        assertEquals(fallbacks, stat("fallbacks"));
        assertNotNull(Host.graphAt(32, 0, .5));
    }

    @Test
    void missesFallBackWithoutCountingTowardTheBreaker() throws Exception {
        long fallbacks = stat("fallbacks");
        // x takes 100, 102 and 104, so three rails each fall back once.
        for (int x = 100; x < 106; x += 2)
            placeFailing(x, () -> new TrackCapture.CaptureMiss("test"));
        assertEquals(fallbacks + 3, stat("fallbacks"));
        // Misses do not feed the breaker, so the engine stays active after three of them.
        assertTrue(TrackWorkEngine.get().active());
        assertTrue(Host.log().contains("vanilla track propagation: add 104, 9, 0"));
    }

    @Test
    void finalizeAndComputeFailuresTripTheBreakerUntilOn() throws Exception {
        // A finalize failure comes after its batch computed, so it follows the streak's reset.
        TrackGraphSync sync = Create.RAILWAYS.sync;
        Create.RAILWAYS.sync = new TrackGraphSync() {
            @Override
            public void nodeAdded(TrackGraph graph, TrackNode node) {
                throw new IllegalStateException("sync down");
            }
        };
        try {
            run("setblock 200 9 0 track_z", "/threaded-tracks flush");
        } finally {
            Create.RAILWAYS.sync = sync;
        }
        assertTrue(TrackWorkEngine.get().active());
        // Following the finalize failure, this compute failure trips the breaker, and lastError
        // names the op, its level and the exception.
        placeFailing(202, () -> new IllegalStateException("boom"));
        String status = TrackWorkEngine.get().statusReport();
        assertTrue(status.startsWith("enabled=false (tripped!)"), status);
        assertTrue(status.endsWith("lastError=add 202, 9, 0 (minecraft:overworld): java.lang.IllegalStateException: boom"), status);

        long fallbacks = stat("fallbacks");
        // While tripped, rails go straight to the vanilla path, which is logged but not counted as
        // a fallback.
        run("setblock 204 9 0 track_z");
        assertTrue(Host.log().contains("vanilla track propagation: add 204, 9, 0"));
        assertEquals(fallbacks, stat("fallbacks"));

        run("/threaded-tracks on", "setblock 206 9 0 track_z", "/threaded-tracks flush");
        assertTrue(TrackWorkEngine.get().active());
        assertNotNull(Host.graphAt(206.5, 9, 0));
    }
}
