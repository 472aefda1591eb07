/*
 * Hooks the global railway manager so the track work engine sees graph changes and level loads.
 * Each split, put or remove call passes the engine's guard a label naming that method before its
 * body runs. On level load, pending work is flushed first, and once loading ends, server-side
 * levels get all beziers warmed.
 */
package dev.solsavo.mixin;

import com.simibubi.create.content.trains.GlobalRailwayManager;
import com.simibubi.create.content.trains.graph.TrackGraph;

import dev.solsavo.engine.TrackWorkEngine;

import net.minecraft.class_1936;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GlobalRailwayManager.class, remap = false)
public class GlobalRailwayManagerMixin {

    @Inject(method = "updateSplitGraph", at = @At("HEAD"))
    private void tt$guardSplit(class_1936 level, TrackGraph graph, CallbackInfo ci) {
        TrackWorkEngine.guardForeignMutation("GlobalRailwayManager.updateSplitGraph");
    }

    @Inject(method = "putGraph", at = @At("HEAD"))
    private void tt$guardPutGraph(CallbackInfo ci) {
        TrackWorkEngine.guardForeignMutation("GlobalRailwayManager.putGraph");
    }

    @Inject(method = "removeGraph", at = @At("HEAD"))
    private void tt$guardRemoveGraph(CallbackInfo ci) {
        TrackWorkEngine.guardForeignMutation("GlobalRailwayManager.removeGraph");
    }

    /**
     * The HEAD and TAIL hooks on levelLoaded run in that order, so the flush finishes before any
     * data loads and the warm-up sees the loaded graphs.
     */
    @Inject(method = "levelLoaded", at = @At("HEAD"))
    private void tt$drainBeforeLevelLoad(class_1936 level, CallbackInfo ci) {
        // apply any pending work before the level's railway data is loaded
        TrackWorkEngine engine = TrackWorkEngine.get();
        if (engine != null) engine.flush("level loaded");
    }

    @Inject(method = "levelLoaded", at = @At("TAIL"))
    private void tt$warmBeziersAfterLoad(class_1936 level, CallbackInfo ci) {
        if (!level.method_8608())
            TrackWorkEngine.warmAllBeziers();   // server side only
    }
}
