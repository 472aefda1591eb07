/*
 * Runs a fill and a flush under settings of batchLimit 1, logged op timings and a 0 ms flush
 * warning, and checks the log for the effect of each setting.
 */
package dev.solsavo;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 14: batchLimit, logOpTimings and flushWarnMillis as read from the settings file. */
class SettingsTest {
    @Test
    void batchesOfOneAreLoggedAndAWaitingFlushWarns() throws Exception {
        Host.start(false, "{\"batchLimit\": 1, \"logOpTimings\": true, \"flushWarnMillis\": 0}");
        Host.run("fill 0 0 0 3 0 0 track_x", "/threaded-tracks flush");
        String log = Host.log();
        // The fill covers four blocks, x 0 to 3, so four one-op capture lines are expected,
        // counted as pieces minus one.
        assertEquals(4, log.split("1 op\\(s\\): capture").length - 1);
        assertTrue(log.contains("WARN Threaded Tracks - flush(command) waiting on track worker"));
    }
}
