/* Stand-in for Create's TrackEdge: a directed edge, straight or along a curve, with its edge data. */
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.content.trains.track.BezierConnection;
import com.simibubi.create.content.trains.track.TrackMaterial;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.class_243;

public class TrackEdge {
    public final TrackNode node1, node2;
    private final BezierConnection turn;
    private final TrackMaterial material;
    private final EdgeData edgeData = new EdgeData(this);

    public TrackEdge(TrackNode node1, TrackNode node2, BezierConnection turn, TrackMaterial material) {
        this.node1 = node1;
        this.node2 = node2;
        this.turn = turn;
        this.material = material;
    }

    public EdgeData getEdgeData() { return edgeData; }

    public boolean isTurn() { return turn != null; }

    public BezierConnection getTurn() { return turn; }

    public boolean isInterDimensional() {
        return node1.getLocation().dimension != node2.getLocation().dimension;
    }

    public double getLength() {
        return isTurn() ? turn.getLength() : node1.getLocation().getLocation().distanceTo(node2.getLocation().getLocation());
    }

    private List<class_243> path(TrackNode from, TrackNode to) {
        return isTurn() ? turn.points() : List.of(from.getLocation().getLocation(), to.getLocation().getLocation());
    }

    /**
     * Where this edge's centre line crosses the other's in the XZ plane, each crossing as
     * {distance along this, distance along other}; the lines' own starts and ends do not count.
     */
    public Collection<double[]> getIntersection(TrackNode node1, TrackNode node2, TrackEdge other,
                                                TrackNode other1, TrackNode other2) {
        List<class_243> a = path(node1, node2), b = other.path(other1, other2);
        List<double[]> crossings = new ArrayList<>();
        double alongA = 0;
        for (int i = 0; i + 1 < a.size(); i++) {
            class_243 p = a.get(i), r = a.get(i + 1);
            double lengthA = p.distanceTo(r), alongB = 0;
            for (int j = 0; j + 1 < b.size(); j++) {
                class_243 q = b.get(j), s = b.get(j + 1);
                double lengthB = q.distanceTo(s);
                double rx = r.x - p.x, rz = r.z - p.z, sx = s.x - q.x, sz = s.z - q.z;
                double cross = rx * sz - rz * sx;
                if (Math.abs(cross) > 1e-9) {
                    double t = ((q.x - p.x) * sz - (q.z - p.z) * sx) / cross;
                    double u = ((q.x - p.x) * rz - (q.z - p.z) * rx) / cross;
                    double distA = alongA + t * lengthA, distB = alongB + u * lengthB;
                    if (t >= 0 && t < 1 && u >= 0 && u < 1 && distA > 1e-6 && distB > 1e-6)
                        crossings.add(new double[] {distA, distB});
                }
                alongB += lengthB;
            }
            alongA += lengthA;
        }
        return crossings;
    }
}
