/*
 * Gives read access to two private fields of a discovered track node location through
 * Mixin-generated getters; callers cast an instance to this interface to reach them.
 */
package dev.solsavo.mixin;

import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackMaterial;

import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the discovered location's material and normal. */
@Mixin(value = TrackNodeLocation.DiscoveredLocation.class, remap = false)
public interface DiscoveredLocationAccessor {
    @Accessor("materialA")
    TrackMaterial tt$getMaterialA();

    @Accessor("normal")
    class_243 tt$getNormal();
}
