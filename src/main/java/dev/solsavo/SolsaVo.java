/*
 * Wires the off-thread track engine into the server. The config is loaded first. The engine is
 * then tied to the server's start and stop events, its finalizers are pumped from the tick hooks,
 * and the operator command is registered.
 */
package dev.solsavo;

import dev.solsavo.engine.TrackWorkEngine;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolsaVo implements ModInitializer {
    public static final String MOD_ID = "threaded-tracks";
    public static final Logger LOGGER = LoggerFactory.getLogger("Threaded Tracks");

    @Override
    public void onInitialize() {
        TTConfig.get(); // load config at startup

        // Start and stop are plain method references. The tick hooks below check for null instead,
        // so any tick where TrackWorkEngine.get() has no engine is skipped.
        ServerLifecycleEvents.SERVER_STARTED.register(TrackWorkEngine::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(TrackWorkEngine::onServerStopping);

        // pumpFinalizers runs at both the start and the end of every server tick
        ServerTickEvents.START_SERVER_TICK.register(server -> {
            TrackWorkEngine engine = TrackWorkEngine.get();
            if (engine != null) engine.pumpFinalizers();
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            TrackWorkEngine engine = TrackWorkEngine.get();
            if (engine != null) engine.pumpFinalizers();
        });

        CommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess, environment) -> TTCommand.register(dispatcher));

        LOGGER.info("Threaded Tracks initialized — Create track-graph updates will run off the server thread");
    }
}
