/*
 * Stand-in for Create's TrackBlock: straight track along X or Z, holding curves in its block entity,
 * which calls TrackPropagator when placed on a server level and when removed on either side.
 */
package com.simibubi.create.content.trains.track;

import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.graph.TrackNodeLocation.DiscoveredLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.class_1936;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_5321;

public class TrackBlock extends class_2248 implements ITrackBlock {
    public static final TrackBlock X = new TrackBlock(true);
    public static final TrackBlock Z = new TrackBlock(false);

    private final boolean alongX;
    public final class_2680 state;

    private TrackBlock(boolean alongX) {
        this.alongX = alongX;
        this.state = new class_2680(this, alongX ? "track_x" : "track_z");
    }

    /** The two ends of the straight piece, on the block's faces across its axis. */
    private class_243[] ends(class_2338 pos) {
        double x = pos.getX(), y = pos.getY(), z = pos.getZ();
        return alongX ? new class_243[] {new class_243(x, y, z + .5), new class_243(x + 1, y, z + .5)}
                : new class_243[] {new class_243(x + .5, y, z), new class_243(x + .5, y, z + 1)};
    }

    @Override
    public Collection<DiscoveredLocation> getConnected(class_1936 world, class_2338 pos, class_2680 state,
                                                       boolean linear, TrackNodeLocation connectedTo) {
        class_5321 dimension = world.method_27983();
        class_243[] ends = ends(pos);
        List<DiscoveredLocation> connected = new ArrayList<>();
        for (int i = 0; i < 2; i++)
            if (connectedTo == null || connectedTo.equals(new TrackNodeLocation(ends[1 - i], dimension)))
                connected.add(new DiscoveredLocation(ends[i], dimension));
        if (!linear && world.blockEntities.get(pos) instanceof TrackBlockEntity entity)
            for (BezierConnection curve : entity.connections.values())
                if (connectedTo == null || connectedTo.equals(new TrackNodeLocation(curve.start(), dimension)))
                    connected.add(new DiscoveredLocation(curve.end(), dimension).viaTurn(curve));
        return connected;
    }

    @Override
    public void onPlaced(class_1936 level, class_2338 pos, class_2680 state) {
        if (!level.method_8608())
            TrackPropagator.onRailAdded(level, pos, state);
    }

    /** The curves the block held go with it, from the other end's block too. */
    @Override
    public void onRemoved(class_1936 level, class_2338 pos, class_2680 state) {
        if (level.blockEntities.get(pos) instanceof TrackBlockEntity entity)
            for (class_2338 other : entity.connections.keySet())
                if (level.blockEntities.get(other) instanceof TrackBlockEntity otherEntity)
                    otherEntity.connections.remove(pos);
        TrackPropagator.onRailRemoved(level, pos, state);
        level.blockEntities.remove(pos);
    }

    /**
     * Joins two track blocks by a curve between the end of each nearest the other, then propagates
     * from the first, as placing a curve does in Create. Null when either block is no track.
     */
    public static BezierConnection connect(class_1936 level, class_2338 from, class_2338 to) {
        if (!(level.method_8320(from).method_26204() instanceof TrackBlock first)
                || !(level.method_8320(to).method_26204() instanceof TrackBlock second))
            return null;
        class_243 start = first.nearestEnd(from, to), end = second.nearestEnd(to, from);
        BezierConnection curve = new BezierConnection(start, outward(from, start), end, outward(to, end), TrackMaterial.ANDESITE);
        entity(level, from).connections.put(to, curve);
        entity(level, to).connections.put(from, curve.secondary());
        TrackPropagator.onRailAdded(level, from, first.state);
        return curve;
    }

    private class_243 nearestEnd(class_2338 pos, class_2338 toward) {
        class_243 target = centre(toward);
        class_243[] ends = ends(pos);
        return ends[0].distanceTo(target) <= ends[1].distanceTo(target) ? ends[0] : ends[1];
    }

    private static class_243 centre(class_2338 pos) {
        return new class_243(pos.getX() + .5, pos.getY(), pos.getZ() + .5);
    }

    /** The unit direction from the block's centre out through the end. */
    private static class_243 outward(class_2338 pos, class_243 end) {
        class_243 centre = centre(pos);
        return new class_243((end.x - centre.x) * 2, 0, (end.z - centre.z) * 2);
    }

    private static TrackBlockEntity entity(class_1936 level, class_2338 pos) {
        return (TrackBlockEntity) level.blockEntities.computeIfAbsent(pos, p -> new TrackBlockEntity());
    }
}
