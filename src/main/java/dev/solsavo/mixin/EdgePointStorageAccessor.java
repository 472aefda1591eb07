/*
 * Exposes the edge-point storage's private table, which maps each edge-point type to its points
 * keyed by UUID, as a Mixin-generated getter and setter.
 */
package dev.solsavo.mixin;

import com.simibubi.create.content.trains.graph.EdgePointStorage;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;

import java.util.Map;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Direct access to the edge-point storage's by-type table. */
@Mixin(value = EdgePointStorage.class, remap = false)
public interface EdgePointStorageAccessor {
    @Accessor("pointsByType")
    Map<EdgePointType<?>, Map<UUID, TrackEdgePoint>> tt$getPointsByType();

    /**
     * The setter swaps the whole table reference, so a map fetched earlier is no longer the
     * storage's table.
     */
    @Accessor("pointsByType")
    void tt$setPointsByType(Map<EdgePointType<?>, Map<UUID, TrackEdgePoint>> table);
}
