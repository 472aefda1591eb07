/* Stand-in for Create's TrackNode: a graph node at a location, with a network id. */
package com.simibubi.create.content.trains.graph;

import net.minecraft.class_243;

public class TrackNode {
    private final TrackNodeLocation location;
    private final int netId;
    private final class_243 normal;

    public TrackNode(TrackNodeLocation location, int netId, class_243 normal) {
        this.location = location;
        this.netId = netId;
        this.normal = normal;
    }

    public TrackNodeLocation getLocation() {
        return location;
    }

    public int getNetId() {
        return netId;
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
