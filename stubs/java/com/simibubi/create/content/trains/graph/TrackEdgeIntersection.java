/* Stand-in for Create's TrackEdgeIntersection: where an edge crosses the edge between two target locations. */
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.foundation.utility.Couple;

import java.util.UUID;

public class TrackEdgeIntersection {
    public UUID id;
    public double location;
    public Couple<TrackNodeLocation> target;
    public double targetLocation;

    public boolean isNear(double position) {
        return Math.abs(location - position) < 1 / 16d;
    }

    public boolean targets(TrackNodeLocation target1, TrackNodeLocation target2) {
        return target.getFirst().equals(target1) && target.getSecond().equals(target2)
                || target.getFirst().equals(target2) && target.getSecond().equals(target1);
    }
}
