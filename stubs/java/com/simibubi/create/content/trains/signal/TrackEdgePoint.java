/* Stand-in for Create's TrackEdgePoint: a point such as a signal, at a distance along its edge. */
package com.simibubi.create.content.trains.signal;

import com.simibubi.create.content.trains.graph.EdgePointType;

import java.util.UUID;

import net.minecraft.class_1936;

public abstract class TrackEdgePoint {
    public final UUID id = UUID.randomUUID();
    public double position;
    public boolean invalidated;

    public UUID getId() {
        return id;
    }

    public abstract EdgePointType<?> getType();

    /** Called when the track under the point is gone. */
    public void invalidate(class_1936 level) {
        invalidated = true;
    }
}
