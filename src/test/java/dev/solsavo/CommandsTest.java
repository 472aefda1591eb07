/*
 * Drives the threaded-tracks commands through the console and the command dispatcher on one shared
 * server. It checks the status line's format and permission level, that flush publishes the queue
 * before it answers, and that off and on move rails between the vanilla path and the engine.
 */
package dev.solsavo;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.solsavo.engine.TrackWorkEngine;

import net.minecraft.class_2168;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static dev.solsavo.Host.graphAt;
import static dev.solsavo.Host.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 6, 7 and 8: status, flush, off and on, run through the dispatcher. */
class CommandsTest {
    @BeforeAll
    static void start() throws Exception {
        Host.start(false, null);
    }

    @Test
    void statusIsOneLineForOpsOnly() throws Exception {
        // The pattern fixes the field order; counters that vary between runs match digits or any
        // token, while fallbacks, captureMisses and batchRetries must be zero and lastError a
        // dash.
        assertTrue(run("/threaded-tracks status").matches("\\[Threaded Tracks] enabled=true, inFlight=\\d+, asyncOps=\\d+, "
                + "fallbacks=0, captureMisses=0, batchRetries=0, avgCapture=\\S+, avgCompute=\\S+, maxCompute=\\d+ms, "
                + "avgFinalize=\\S+, lastError=-"));
        String[] answer = new String[1];
        // A level 2 source gets an answer and a level 1 source makes the dispatcher throw, so
        // status needs permission level 2.
        Host.server.dispatcher.execute("threaded-tracks status", new class_2168(2, s -> answer[0] = s));
        assertNotNull(answer[0]);
        assertThrows(CommandSyntaxException.class,
                () -> Host.server.dispatcher.execute("threaded-tracks status", new class_2168(1, s -> answer[0] = s)));
    }

    @Test
    void flushPublishesEveryQueuedOpBeforeItAnswers() throws Exception {
        // All of it runs in one server call, so no tick can publish the fill first; the engine is
        // busy right after the fill and idle once flush answers, with the line's far end at x 41
        // published.
        assertTrue(Host.server.call(() -> {
            Host.server.console("fill 0 0 0 40 0 0 track_x");
            assertTrue(TrackWorkEngine.get().busy());
            return Host.server.console("/threaded-tracks flush").equals("[Threaded Tracks] queue flushed")
                    && !TrackWorkEngine.get().busy() && graphAt(41, 0, .5) != null;
        }));
    }

    @Test
    void offFlushesFirstThenRailsGoVanillaUntilOn() throws Exception {
        assertEquals("Changed the block at 0, 3, 0 to track_x\n[Threaded Tracks] disabled (vanilla path)",
                run("setblock 0 3 0 track_x", "/threaded-tracks off"));
        assertNotNull(graphAt(0, 3, .5));
        // With the engine off, the rail takes the vanilla path, which logs it and leaves the
        // engine idle.
        run("setblock 5 3 0 track_x");
        assertTrue(Host.log().contains("vanilla track propagation: add 5, 3, 0"));
        assertFalse(TrackWorkEngine.get().busy());
        run("/threaded-tracks on", "setblock 10 3 0 track_x", "/threaded-tracks flush");
        assertFalse(Host.log().contains("add 10, 3, 0"));
        assertNotNull(graphAt(11, 3, .5));
        assertNull(graphAt(5, 3, .5));
    }
}
