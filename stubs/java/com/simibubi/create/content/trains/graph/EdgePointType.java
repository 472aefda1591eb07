/* Stand-in for Create's EdgePointType: the kind of an edge point. */
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;

public class EdgePointType<T extends TrackEdgePoint> {
    /**
     * Only SIGNAL exists here; Create also defines STATION and OBSERVER.
     */
    public static final EdgePointType<SignalBoundary> SIGNAL = new EdgePointType<>("signal");

    private final String id;

    private EdgePointType(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
