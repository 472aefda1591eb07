/* Stand-in for Create's TravellingPoint: where on the graph a part of a train stands. */
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackNode;

public class TravellingPoint {
    public TrackNode node1, node2;
    public TrackEdge edge;

    public TravellingPoint(TrackNode node1, TrackNode node2, TrackEdge edge) {
        this.node1 = node1;
        this.node2 = node2;
        this.edge = edge;
    }
}
