/*
 * Flushes the track work engine's pending work at the start of the railway saved data's write
 * method, the one that takes and returns a tag.
 */
package dev.solsavo.mixin;

import com.simibubi.create.content.trains.RailwaySavedData;

import dev.solsavo.engine.TrackWorkEngine;

import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RailwaySavedData.class)
public class RailwaySavedDataMixin {

    // flush pending track work before the railway data is written
    @Inject(method = "method_75(Lnet/minecraft/class_2487;)Lnet/minecraft/class_2487;", at = @At("HEAD"))
    private void tt$flushBeforeSave(class_2487 nbt, CallbackInfoReturnable<class_2487> cir) {
        TrackWorkEngine engine = TrackWorkEngine.get();
        // When get() returns no engine, nothing is flushed and the save goes ahead unchanged.
        if (engine != null) engine.flush("railway save");
    }
}
