/* Stand-in for Create's SignalBoundary: a signal, recording the nodes whose signal groups it must update. */
package com.simibubi.create.content.trains.signal;

import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackNode;

import java.util.ArrayList;
import java.util.List;

public class SignalBoundary extends TrackEdgePoint {
    public final List<TrackNode> queuedUpdates = new ArrayList<>();

    @Override
    public EdgePointType<?> getType() {
        return EdgePointType.SIGNAL;
    }

    public void queueUpdate(TrackNode side) {
        queuedUpdates.add(side);
    }
}
