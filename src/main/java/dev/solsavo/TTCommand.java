/*
 * Builds one Brigadier literal tree under threaded-tracks. Each of its four subcommands looks up
 * the current engine with TrackWorkEngine.get() and acts on it only when that is non-null. Each
 * branch sends its message and returns 1 whether or not an engine was found.
 */
package dev.solsavo;

import com.mojang.brigadier.CommandDispatcher;

import dev.solsavo.engine.TrackWorkEngine;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

/**
 * Operator commands: {@code /threaded-tracks status | flush | on | off}.
 * Requires permission level 2.
 */
public class TTCommand {
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The requires predicate sits on the root literal, so every subcommand below inherits the
        // permission-level-2 check.
        dispatcher.register(class_2170.method_9247("threaded-tracks").requires(s -> s.method_9259(2))
                .then(class_2170.method_9247("status").executes(ctx -> {
                    TrackWorkEngine engine = TrackWorkEngine.get();
                    // Status is the only branch whose message depends on the engine. With no
                    // engine it prints a fixed text instead of calling statusReport.
                    String report = engine == null ? "engine not running" : engine.statusReport();
                    ctx.getSource().method_9226(() -> class_2561.method_43470("[Threaded Tracks] " + report), false);
                    return 1;
                }))
                .then(class_2170.method_9247("flush").executes(ctx -> {
                    TrackWorkEngine engine = TrackWorkEngine.get();
                    if (engine != null) engine.flush("command");
                    ctx.getSource().method_9226(() -> class_2561.method_43470("[Threaded Tracks] queue flushed"), false);
                    return 1;
                }))
                .then(class_2170.method_9247("on").executes(ctx -> {
                    TrackWorkEngine engine = TrackWorkEngine.get();
                    // On and off change only the running engine through setEnabled. Nothing here
                    // writes the enabled field of TTConfig.
                    if (engine != null) engine.setEnabled(true);
                    ctx.getSource().method_9226(() -> class_2561.method_43470("[Threaded Tracks] enabled"), false);
                    return 1;
                }))
                .then(class_2170.method_9247("off").executes(ctx -> {
                    TrackWorkEngine engine = TrackWorkEngine.get();
                    if (engine != null) engine.setEnabled(false);
                    ctx.getSource().method_9226(() -> class_2561.method_43470("[Threaded Tracks] disabled (vanilla path)"), false);
                    return 1;
                })));
    }
}
