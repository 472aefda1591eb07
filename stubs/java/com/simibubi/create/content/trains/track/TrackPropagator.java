/*
 * Stand-in for Create's TrackPropagator. Create's single-threaded propagation is not rebuilt: its
 * entry points only log. The node rule is Create's, as the mod's port relies on it.
 */
package com.simibubi.create.content.trains.track;

import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNodeLocation.DiscoveredLocation;

import java.util.Collection;

import net.minecraft.class_1936;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackPropagator {
    private static final Logger LOGGER = LoggerFactory.getLogger("Create");

    public static TrackGraph onRailAdded(class_1936 reader, class_2338 pos, class_2680 state) {
        LOGGER.info("vanilla track propagation: add {} in {}", pos.method_23854(), reader);
        return null;
    }

    public static void onRailRemoved(class_1936 reader, class_2338 pos, class_2680 state) {
        LOGGER.info("vanilla track propagation: remove {} in {}", pos.method_23854(), reader);
    }

    /**
     * A node goes where the track does not simply continue: a fork or an end, a curve, a change of
     * material, or a 16-block boundary along the track.
     */
    public static boolean isValidGraphNodeLocation(DiscoveredLocation location, Collection<DiscoveredLocation> next,
                                                   boolean first) {
        int size = next.size() - (first ? 1 : 0);
        if (size != 1 || location.connectedViaTurn() || location.differentMaterials())
            return true;
        for (DiscoveredLocation location2 : next)
            if (location2.connectedViaTurn())
                return true;
        class_243 point = location.getLocation();
        double along = point.x == Math.floor(point.x) ? point.x : point.z;
        return Math.floorMod(Math.round(along), 16) == 0;
    }
}
