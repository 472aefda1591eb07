/* Stand-in for Create's RailwaySavedData: writes the counts of what the railway manager holds. */
package com.simibubi.create.content.trains;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackGraph;

import net.minecraft.class_18;
import net.minecraft.class_2487;

public class RailwaySavedData extends class_18 {
    @Override
    public class_2487 method_75(class_2487 nbt) {
        int nodes = 0;
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values())
            nodes += graph.getNodes().size();
        nbt.putInt("graphs", Create.RAILWAYS.trackNetworks.size());
        nbt.putInt("nodes", nodes);
        return nbt;
    }
}
