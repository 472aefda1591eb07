/*
 * Starts the server with the client flag set, places and removes rails, and checks from the
 * captured stderr log and the published graph that client-level calls skip vanilla propagation
 * until cancelClientPropagation is switched off.
 */
package dev.solsavo;

import org.junit.jupiter.api.Test;

import static dev.solsavo.Host.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 13: with an integrated server, Create's calls on the client level follow cancelClientPropagation. */
class ClientTest {
    @Test
    void clientPropagationIsCancelledByDefaultAndVanillaOtherwise() throws Exception {
        Host.start(true, null);
        run("setblock 0 0 0 track_x", "setblock 0 0 0 air", "setblock 0 0 1 track_x", "/threaded-tracks flush");
        assertFalse(Host.log().contains("vanilla track propagation"));
        assertNotNull(Host.graphAt(0, 0, 1.5));

        // Set on the live config, so the next removal already reads it; the expected line names
        // the client level, and no line for the server level may appear.
        TTConfig.get().cancelClientPropagation = false;
        run("setblock 0 0 1 air");
        assertTrue(Host.log().contains("vanilla track propagation: remove 0, 0, 1 in client minecraft:overworld"));
        assertFalse(Host.log().contains("remove 0, 0, 1 in minecraft:overworld"));
    }
}
