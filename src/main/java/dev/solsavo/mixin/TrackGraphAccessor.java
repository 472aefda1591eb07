/*
 * Opens the track graph's internal tables to outside code: the node map by location, the node map
 * by id, the per-node connection map and the edge-point storage each get a getter and a setter.
 * The private intersection-removal method gets an invoker. The setters swap whole references, so
 * the graph then works on the supplied map or storage.
 */
package dev.solsavo.mixin;

import com.simibubi.create.content.trains.graph.EdgePointStorage;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackEdgeIntersection;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Direct access to the graph's internal tables. */
@Mixin(value = TrackGraph.class, remap = false)
public interface TrackGraphAccessor {
    @Accessor("nodes")
    Map<TrackNodeLocation, TrackNode> tt$getNodes();

    @Accessor("nodes")
    void tt$setNodes(Map<TrackNodeLocation, TrackNode> nodes);

    @Accessor("nodesById")
    Map<Integer, TrackNode> tt$getNodesById();

    @Accessor("nodesById")
    void tt$setNodesById(Map<Integer, TrackNode> nodesById);

    /**
     * Connections are nested: the outer map is keyed by a node, and each inner map pairs a second
     * node with a TrackEdge.
     */
    @Accessor("connectionsByNode")
    Map<TrackNode, Map<TrackNode, TrackEdge>> tt$getConnectionsByNode();

    @Accessor("connectionsByNode")
    void tt$setConnectionsByNode(Map<TrackNode, Map<TrackNode, TrackEdge>> connectionsByNode);

    @Accessor("edgePoints")
    EdgePointStorage tt$getEdgePoints();

    @Accessor("edgePoints")
    void tt$setEdgePoints(EdgePointStorage edgePoints);

    /** Invokes the graph's {@code removeIntersection}. */
    @Invoker("removeIntersection")
    void tt$removeIntersection(TrackEdgeIntersection intersection, TrackNode node1, TrackNode node2);
}
