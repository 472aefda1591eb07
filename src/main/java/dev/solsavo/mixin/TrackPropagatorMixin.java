/*
 * Lets the track work engine take over rail additions and removals. Before Create's propagator
 * handles a placed or removed rail, the engine is asked to intercept it. A CANCEL answer skips the
 * propagator's own handling.
 */
package dev.solsavo.mixin;

import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.track.TrackPropagator;

import dev.solsavo.engine.TrackWorkEngine;

import net.minecraft.class_1936;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TrackPropagator.class, remap = false)
public class TrackPropagatorMixin {

    @Inject(method = "onRailAdded", at = @At("HEAD"), cancellable = true)
    private static void tt$onRailAdded(class_1936 reader, class_2338 pos, class_2680 state,
                                       CallbackInfoReturnable<TrackGraph> cir) {
        // On CANCEL, setting a null return ends onRailAdded at once, so its caller gets no graph;
        // any other answer lets the original method run.
        if (TrackWorkEngine.interceptAdd(reader, pos, state) == TrackWorkEngine.Intercept.CANCEL)
            cir.setReturnValue(null);
    }

    @Inject(method = "onRailRemoved", at = @At("HEAD"), cancellable = true)
    private static void tt$onRailRemoved(class_1936 reader, class_2338 pos, class_2680 state,
                                         CallbackInfo ci) {
        // Cancelling ends onRailRemoved before its body, leaving the graph to the engine.
        if (TrackWorkEngine.interceptRemove(reader, pos, state) == TrackWorkEngine.Intercept.CANCEL)
            ci.cancel();
    }
}
