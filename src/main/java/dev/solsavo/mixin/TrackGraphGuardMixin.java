/*
 * Reports node, connection and edge-point mutations on the track graph to the track work engine
 * before they run. Each of the seven hooks passes the engine's guard a label naming the
 * intercepted method. None is cancellable, so these hooks cannot skip the method they wrap.
 */
package dev.solsavo.mixin;

import com.simibubi.create.content.trains.graph.TrackGraph;

import dev.solsavo.engine.TrackWorkEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TrackGraph.class, remap = false)
public class TrackGraphGuardMixin {

    /**
     * Hooks on methods that return a value take CallbackInfoReturnable with a matching type; hooks
     * on void methods take CallbackInfo.
     */
    @Inject(method = "createNodeIfAbsent", at = @At("HEAD"))
    private void tt$guardCreate(CallbackInfoReturnable<Boolean> cir) {
        TrackWorkEngine.guardForeignMutation("TrackGraph.createNodeIfAbsent");
    }

    @Inject(method = "removeNode", at = @At("HEAD"))
    private void tt$guardRemove(CallbackInfoReturnable<Boolean> cir) {
        TrackWorkEngine.guardForeignMutation("TrackGraph.removeNode");
    }

    @Inject(method = "connectNodes", at = @At("HEAD"))
    private void tt$guardConnect(CallbackInfo ci) {
        TrackWorkEngine.guardForeignMutation("TrackGraph.connectNodes");
    }

    @Inject(method = "disconnectNodes", at = @At("HEAD"))
    private void tt$guardDisconnect(CallbackInfo ci) {
        TrackWorkEngine.guardForeignMutation("TrackGraph.disconnectNodes");
    }

    @Inject(method = "transferAll", at = @At("HEAD"))
    private void tt$guardTransfer(CallbackInfo ci) {
        TrackWorkEngine.guardForeignMutation("TrackGraph.transferAll");
    }

    @Inject(method = "addPoint", at = @At("HEAD"))
    private void tt$guardAddPoint(CallbackInfo ci) {
        TrackWorkEngine.guardForeignMutation("TrackGraph.addPoint");
    }

    /**
     * Object is used as the return type parameter, so this hook does not depend on removePoint's
     * exact return type.
     */
    @Inject(method = "removePoint", at = @At("HEAD"))
    private void tt$guardRemovePoint(CallbackInfoReturnable<Object> cir) {
        TrackWorkEngine.guardForeignMutation("TrackGraph.removePoint");
    }
}
