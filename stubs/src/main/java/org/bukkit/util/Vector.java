// Stand-in for Paper's org.bukkit.util.Vector: a mutable 3D vector.
package org.bukkit.util;

public final class Vector implements Cloneable {
    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double length() { return Math.sqrt(x * x + y * y + z * z); }

    public Vector multiply(double factor) {
        x *= factor;
        y *= factor;
        z *= factor;
        return this;
    }

    public Vector normalize() { return multiply(1.0 / length()); }

    @Override
    public Vector clone() { return new Vector(x, y, z); }
}
