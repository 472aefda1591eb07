/* Stand-in for Create's TrackBlockEntity: the curves a track block holds, by the position of their other end. */
package com.simibubi.create.content.trains.track;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2338;

public class TrackBlockEntity {
    public final Map<class_2338, BezierConnection> connections = new HashMap<>();
}
