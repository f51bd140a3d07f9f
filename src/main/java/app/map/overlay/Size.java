/*
 * Mutable width and height pair with a readable toString; the no-argument constructor leaves both
 * at 0.
 */
package app.map.overlay;

public class Size {
    public int width;
    public int height;

    public Size() {
    }

    @Override
    public String toString() {
        return "Size = {width : " + width + ", height : " + height + "}";
    }

    public Size(final int width, final int height) {
        this.width = width;
        this.height = height;
    }
}
