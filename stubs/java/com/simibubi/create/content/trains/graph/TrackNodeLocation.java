/* Stand-in for Create's TrackNodeLocation: a point as doubled, rounded coordinates in a dimension. */
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.content.trains.track.BezierConnection;
import com.simibubi.create.content.trains.track.TrackMaterial;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_5321;

public class TrackNodeLocation {
    private final int x, y, z;
    public final class_5321 dimension;

    public TrackNodeLocation(class_243 location, class_5321 dimension) {
        this.x = (int) Math.round(location.x * 2);
        this.y = (int) Math.round(location.y * 2);
        this.z = (int) Math.round(location.z * 2);
        this.dimension = dimension;
    }

    public class_243 getLocation() {
        return new class_243(x / 2.0, y / 2.0, z / 2.0);
    }

    /** The blocks whose faces the point lies on: two along each axis where it sits on a block boundary. */
    public Collection<class_2338> allAdjacent() {
        List<class_2338> adjacent = new ArrayList<>();
        for (int bx : around(x))
            for (int by : around(y))
                for (int bz : around(z))
                    adjacent.add(new class_2338(bx, by, bz));
        return adjacent;
    }

    private static int[] around(int doubled) {
        return doubled % 2 == 0 ? new int[] {doubled / 2 - 1, doubled / 2} : new int[] {Math.floorDiv(doubled, 2)};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TrackNodeLocation l && l.x == x && l.y == y && l.z == z && l.dimension == dimension;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, z, dimension);
    }

    @Override
    public String toString() {
        return "[" + x / 2.0 + ", " + y / 2.0 + ", " + z / 2.0 + "]";
    }

    /** A location found while walking track: its materials, normal and the curve that reaches it. */
    public static class DiscoveredLocation extends TrackNodeLocation {
        /**
         * Both materials stay andesite because the stub has no setters, so differentMaterials is
         * always false; in Create, track walking sets them for each location.
         */
        private TrackMaterial materialA = TrackMaterial.ANDESITE;
        private TrackMaterial materialB = TrackMaterial.ANDESITE;
        /**
         * Always straight up in this stub; Create gives each discovered location the normal of its
         * track.
         */
        private class_243 normal = new class_243(0, 1, 0);
        BezierConnection turn;

        public DiscoveredLocation(class_243 location, class_5321 dimension) {
            super(location, dimension);
        }

        public DiscoveredLocation viaTurn(BezierConnection turn) {
            this.turn = turn;
            return this;
        }

        public BezierConnection getTurn() {
            return turn;
        }

        public boolean connectedViaTurn() {
            return turn != null;
        }

        public boolean differentMaterials() {
            return materialA != materialB;
        }

        TrackMaterial materialA() {
            return materialA;
        }

        class_243 normal() {
            return normal;
        }
    }
}
