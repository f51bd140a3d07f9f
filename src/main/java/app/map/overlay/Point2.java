/*
 * Mutable integer point with x, y and z; equality compares all three coordinates, and the
 * two-argument constructor leaves z at 0.
 */
package app.map.overlay;

public class Point2 {
    public int x;
    public int y;
    public int z;

    public Point2() { }

    public void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void copyFrom(Point2 point) {
        set(point.x, point.y, point.z);
    }

    @Override
    public boolean equals(Object object) {
        return (object instanceof Point2 && ((Point2)object).x == x && ((Point2)object).y == y && ((Point2)object).z == z);
    }

    @Override
    public String toString() {
        return "Point = {x : " + x + ", y : " + y + " z : " + z + "}";
    }

    public Point2(final int x, final int y) {
        this.x = x;
        this.y = y;
        this.z = 0;
    }

    public Point2(final int x, final int y, final int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Copies the three coordinates through copyFrom, so later changes to either point do not
     * affect the other.
     */
    public Point2(final Point2 point) {
        copyFrom(point);
    }
}
