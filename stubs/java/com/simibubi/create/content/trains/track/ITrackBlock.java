/* Stand-in for Create's ITrackBlock: a block whose track ends can be walked. */
package com.simibubi.create.content.trains.track;

import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.class_1936;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

public interface ITrackBlock {
    /**
     * The block's ends, plus, unless {@code linear}, the far end of each curve it starts. With
     * {@code connectedTo} given, only what that end leads to: nothing when it is not one of them.
     */
    Collection<TrackNodeLocation.DiscoveredLocation> getConnected(class_1936 world, class_2338 pos, class_2680 state,
                                                                   boolean linear, TrackNodeLocation connectedTo);

    /** The far ends of every track piece ending at the location. */
    static Collection<TrackNodeLocation.DiscoveredLocation> walkConnectedTracks(class_1936 world, TrackNodeLocation location,
                                                                                 boolean linear) {
        List<TrackNodeLocation.DiscoveredLocation> connected = new ArrayList<>();
        for (class_2338 pos : location.allAdjacent()) {
            class_2680 state = world.method_8320(pos);
            if (state.method_26204() instanceof ITrackBlock track)
                connected.addAll(track.getConnected(world, pos, state, linear, location));
        }
        return connected;
    }
}
