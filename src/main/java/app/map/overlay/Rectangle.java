/*
 * Mutable rectangle made of a position point and a size, with inclusive right and bottom edges and
 * helpers to copy another rectangle or centre it on a point.
 */
package app.map.overlay;

public class Rectangle {
    public final Point2 position = new Point2();
    public final Size size = new Size();

    public Rectangle() {
    }

    public int getRight() {
        // The edge is inclusive: x 10 with width 5 gives right 14, the last column covered.
        return (position.x + size.width - 1);
    }

    public int getBottom() {
        return (position.y + size.height - 1);
    }

    public void set(Rectangle rectangle) {
        if(this != rectangle) {
            final int x = rectangle.position.x;
            final int y = rectangle.position.y;

            final int width = rectangle.size.width;
            final int height = rectangle.size.height;

            position.x = x;
            position.y = y;

            size.width = width;
            size.height = height;
        }
    }

    public void setCentre(Point2 point) {
        // Integer division rounds half sizes down: width 5 centred on x 20 gives position x 18.
        position.x = point.x - (size.width / 2);
        position.y = point.y - (size.height / 2);
    }

    @Override
    public String toString() {
        return "Rectangle = {x : " + position.x + ", y : " + position.y + ", width : " + size.width + ", height : " + size.height + "}";
    }

    public Rectangle(final int x, final int y, final int width, final int height) {
        this.position.x = x;
        this.position.y = y;
        this.size.width = width;
        this.size.height = height;
    }
}
