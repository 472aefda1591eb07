/*
 * Stand-in for Create's BezierConnection: a cubic curve joining two track ends. The block at the
 * start holds the primary; the block at the end holds its secondary, the same curve reversed.
 */
package com.simibubi.create.content.trains.track;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;

public class BezierConnection {
    private static final int SEGMENTS = 16;

    private final class_243[] controls;
    private final TrackMaterial material;
    private final boolean primary;
    private BezierConnection secondary;
    private double length = -1;

    /** From {@code start}, leaving along {@code startAxis}, to {@code end}, arriving against {@code endAxis}. */
    public BezierConnection(class_243 start, class_243 startAxis, class_243 end, class_243 endAxis, TrackMaterial material) {
        double handle = start.distanceTo(end) / 3;
        this.controls = new class_243[] {start, start.add(startAxis, handle), end.add(endAxis, handle), end};
        this.material = material;
        this.primary = true;
    }

    private BezierConnection(BezierConnection primary) {
        class_243[] c = primary.controls;
        this.controls = new class_243[] {c[3], c[2], c[1], c[0]};
        this.material = primary.material;
        this.primary = false;
        this.secondary = primary;
    }

    public boolean isPrimary() { return primary; }

    public BezierConnection secondary() {
        if (secondary == null)
            secondary = new BezierConnection(this);
        return secondary;
    }

    public TrackMaterial getMaterial() { return material; }

    public class_243 start() { return controls[0]; }

    public class_243 end() { return controls[3]; }

    /** The curve sampled as a polyline from start to end. */
    public List<class_243> points() {
        List<class_243> points = new ArrayList<>();
        for (int i = 0; i <= SEGMENTS; i++) {
            double t = (double) i / SEGMENTS, u = 1 - t;
            double[] w = {u * u * u, 3 * u * u * t, 3 * u * t * t, t * t * t};
            double x = 0, y = 0, z = 0;
            for (int k = 0; k < 4; k++) {
                x += w[k] * controls[k].x;
                y += w[k] * controls[k].y;
                z += w[k] * controls[k].z;
            }
            points.add(new class_243(x, y, z));
        }
        return points;
    }

    /** Computed from the curve when first asked, then kept. */
    public double getLength() {
        if (length < 0) {
            List<class_243> points = points();
            double sum = 0;
            for (int i = 1; i < points.size(); i++)
                sum += points.get(i - 1).distanceTo(points.get(i));
            length = sum;
        }
        return length;
    }
}
