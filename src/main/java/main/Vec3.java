/*
 * Mutable integer three-component vector whose operations change this instance in place.
 */
package main;

public final class Vec3 {
    public int x;
    public int y;
    public int z;

    public Vec3() {
        this.x = 0;
        this.y = 0;
        this.z = 0;
    }

    public Vec3(int x, int y, int z) {
        this.set(x, y, z);
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Copies component values, so later changes to other leave this vector unchanged.
     */
    public final void copyFrom(Vec3 other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
    }

    /**
     * Stores the component-wise sum in this vector; int addition wraps on overflow.
     */
    public final void add(Vec3 other) {
        this.x += other.x;
        this.y += other.y;
        this.z += other.z;
    }
}
