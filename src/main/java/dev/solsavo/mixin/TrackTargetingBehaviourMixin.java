/*
 * Runs at the start of createEdgePoint on each track-targeting behaviour and asks the engine, when
 * one exists, to flush.
 */
package dev.solsavo.mixin;

import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.content.trains.track.TrackTargetingBehaviour;

import dev.solsavo.engine.TrackWorkEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Flushes pending track work before a targeted edge point is created. */
@Mixin(value = TrackTargetingBehaviour.class, remap = false)
public class TrackTargetingBehaviourMixin {
    @Inject(method = "createEdgePoint", at = @At("HEAD"))
    private void tt$flushBeforeResolve(CallbackInfoReturnable<TrackEdgePoint> cir) {
        TrackWorkEngine engine = TrackWorkEngine.get();
        // Unlike the save and level-load hooks, this one flushes only when the engine reports
        // itself busy, so an idle engine costs one check per edge point.
        if (engine != null && engine.busy())
            engine.flush("edge point targeting");   // commit pending work first, then resolve
    }
}
