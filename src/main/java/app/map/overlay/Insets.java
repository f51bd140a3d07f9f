/*
 * Mutable holder of min, max, step and an offset that starts at 0.
 */
package app.map.overlay;

public class Insets {
    public int min;
    public int max;
    public int offset = 0;
    public int step;
}
