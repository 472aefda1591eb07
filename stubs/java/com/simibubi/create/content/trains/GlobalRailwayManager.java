/* Stand-in for Create's GlobalRailwayManager: the registered graphs, trains and graph sync. */
package com.simibubi.create.content.trains;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphSync;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1936;

public class GlobalRailwayManager {
    public Map<UUID, TrackGraph> trackNetworks = new HashMap<>();
    public Map<UUID, Train> trains = new HashMap<>();
    public TrackGraphSync sync = new TrackGraphSync();
    public int dirtyMarks;

    public void putGraph(TrackGraph graph) {
        trackNetworks.put(graph.id, graph);
    }

    public void removeGraph(TrackGraph graph) {
        trackNetworks.remove(graph.id);
    }

    /** Signal groups are not modelled here beyond each edge's own group id. */
    public void putGraphWithDefaultGroup(TrackGraph graph) {
        putGraph(graph);
    }

    public void removeGraphAndGroup(TrackGraph graph) {
        removeGraph(graph);
    }

    public TrackGraph getGraph(class_1936 level, TrackNodeLocation location) {
        for (TrackGraph graph : trackNetworks.values())
            if (graph.locateNode(location) != null)
                return graph;
        return null;
    }

    /** Create's own split is not rebuilt: in the stand-in only the mod's port splits graphs. */
    public void updateSplitGraph(class_1936 level, TrackGraph graph) {
    }

    /** Create reads the level's saved railway data here; the stand-in has none to read. */
    public void levelLoaded(class_1936 level) {
    }

    public void markTracksDirty() {
        dirtyMarks++;
    }
}
