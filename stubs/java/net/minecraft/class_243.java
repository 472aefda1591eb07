/* Stand-in for Minecraft's Vec3d (intermediary class_243): a point or direction. */
package net.minecraft;

public class class_243 {
    public final double x, y, z;

    public class_243(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Adds other times scale; Minecraft's Vec3d has no such single method.
     */
    public class_243 add(class_243 other, double scale) {
        return new class_243(x + other.x * scale, y + other.y * scale, z + other.z * scale);
    }

    public double distanceTo(class_243 other) {
        return Math.sqrt((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z));
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
