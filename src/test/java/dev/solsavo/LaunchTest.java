/*
 * Starts the server once and follows the engine through its life. The config file is written with
 * exactly the default keys, a placed rail is published by ticks alone, and stopping the server
 * flushes pending rails and saves before the engine and its worker thread go. Afterwards status
 * reports the engine not running.
 */
package dev.solsavo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.solsavo.engine.TrackWorkEngine;

import java.nio.file.Files;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 1 and 2: the loader calls the entrypoints, the server's events start and stop the engine. */
class LaunchTest {
    @Test
    void launchWritesDefaultsAndTheEngineLivesFromStartToStop() throws Exception {
        Host.start(false, null);
        JsonObject written = JsonParser.parseString(Files.readString(
                FabricLoader.getInstance().getConfigDir().resolve(SolsaVo.MOD_ID + ".json"))).getAsJsonObject();
        assertEquals(Set.of("enabled", "cancelClientPropagation", "maxConsecutiveFailures", "flushWarnMillis",
                "batchLimit", "captureBudget", "logOpTimings"), written.keySet());
        assertTrue(Host.log().contains("Track work engine ready"));
        assertNotNull(TrackWorkEngine.get());

        // Ticks publish a placed rail; the stop flushes the rails still pending before the engine goes.
        Host.run("setblock 0 0 0 track_x");
        Host.await(() -> Host.graphAt(0, 0, .5) != null);
        // The fill is still pending when stop runs, yet the save already counts it: the first
        // rail's graph and the fill's, four nodes in all.
        assertTrue(Host.run("fill 10 0 0 12 0 0 track_x", "stop").endsWith("Saved railway data {graphs=2, nodes=4}; stopping the server"));
        assertNull(TrackWorkEngine.get());
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Threaded Tracks Worker")));
        assertFalse(Host.log().contains("vanilla track propagation"));

        String[] answer = new String[1];
        // Level 4 passes the permission check, so the answer comes from the command itself.
        Host.server.dispatcher.execute("threaded-tracks status", new net.minecraft.class_2168(4, s -> answer[0] = s));
        assertEquals("[Threaded Tracks] engine not running", answer[0]);
    }
}
