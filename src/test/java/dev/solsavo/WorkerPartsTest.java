/*
 * Exercises three parts of the worker against the stubs. GraphCow keeps edits to a registered
 * graph in its own view until publish, while a graph it creates is edited directly.
 * DeferredEffects runs queued actions in order and stops at the first one that throws.
 * TrackCapture records track locations up to a budget, and a walk that needs a location it did not
 * record fails.
 */
package dev.solsavo;

import com.simibubi.create.content.trains.GlobalRailwayManager;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNodeLocation.DiscoveredLocation;
import com.simibubi.create.content.trains.track.TrackBlock;

import dev.solsavo.capture.TrackCapture;
import dev.solsavo.graph.DeferredEffects;
import dev.solsavo.graph.GraphCow;
import dev.solsavo.graph.PortedGraphOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_5321;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the worker rests on: the copy-on-write view, effect order, and capture budgets. */
class WorkerPartsTest {
    private static final class_5321 OVERWORLD = class_5321.of("minecraft:overworld");

    /**
     * TrackNodeLocation rounds coordinates to half-block steps, so values such as .5 compare
     * exactly between separately built locations.
     */
    private static DiscoveredLocation at(double x, double z) {
        return new DiscoveredLocation(new class_243(x, 0, z), OVERWORLD);
    }

    @Test
    void liveGraphsChangeOnlyAtPublishWhileCreatedOnesFillInPlace() {
        GlobalRailwayManager manager = new GlobalRailwayManager();
        TrackGraph live = new TrackGraph();
        manager.putGraph(live);
        GraphCow cow = new GraphCow(manager);
        DeferredEffects fx = new DeferredEffects();
        assertTrue(PortedGraphOps.createNodeIfAbsent(cow, fx, live, at(0, .5)));
        TrackGraph created = cow.createGraph();
        assertTrue(PortedGraphOps.createNodeIfAbsent(cow, fx, created, at(5, .5)));

        // Before publish the node exists only in the cow's view of the live graph, not in the live
        // graph itself.
        assertNull(live.locateNode(at(0, .5)));
        assertNotNull(cow.locateNode(live, at(0, .5)));
        assertNotNull(created.locateNode(at(5, .5)));
        // Lists the registered graph first and then the graph created through the cow.
        assertEquals(List.of(live, created), cow.allGraphs());
        // Publishing makes the staged node visible in the live graph.
        cow.publish();
        assertNotNull(live.locateNode(at(0, .5)));
    }

    @Test
    void effectsRunInOrderAndAFailingOneStopsTheRest() {
        Host.captureLog();
        List<Integer> ran = new ArrayList<>();
        DeferredEffects fx = new DeferredEffects();
        fx.add(() -> ran.add(1));
        fx.add(() -> ran.add(2));
        fx.add(() -> {
            throw new IllegalStateException("third");
        });
        fx.add(() -> ran.add(4));
        // The third effect throws, so the fourth never runs and the exception reaches the caller;
        // the log counts effects from 1, hence 3/4.
        assertThrows(IllegalStateException.class, fx::applyOnMain);
        assertEquals(List.of(1, 2), ran);
        assertTrue(Host.log().contains("Deferred effect 3/4 failed"));
    }

    @Test
    void captureSpendsOneBudgetUnitPerLocationAndMissesWhatItDidNotWalk() {
        class_3218 level = new class_3218(null, OVERWORLD);
        level.setBlock(new class_2338(0, 0, 0), TrackBlock.X.state);
        level.setBlock(new class_2338(1, 0, 0), TrackBlock.X.state);
        // Adding the x 1 block between two X-axis tracks finds three locations at x 0, 1 and 2,
        // and a budget of 3 holds all of them, one unit each.
        TrackCapture whole = TrackCapture.forAdded(level, new class_2338(1, 0, 0), TrackBlock.X.state, 3);
        assertFalse(whole.isTruncated());
        assertEquals(3, whole.capturedLocations());
        // Walking from the middle location yields its two neighbours.
        assertEquals(Set.of(at(0, .5), at(2, .5)), Set.copyOf(whole.walk(at(1, .5))));

        // A budget of 2 stops one short of the three locations found above, so the capture is
        // marked truncated and a walk that needs the unrecorded location throws instead of
        // returning a partial list.
        TrackCapture cut = TrackCapture.forAdded(level, new class_2338(1, 0, 0), TrackBlock.X.state, 2);
        assertTrue(cut.isTruncated());
        assertEquals(2, cut.capturedLocations());
        TrackCapture.CaptureMiss miss = assertThrows(TrackCapture.CaptureMiss.class, () -> cut.walk(at(0, .5)));
        assertTrue(miss.getMessage().endsWith("(capture truncated)"));
    }
}
