/*
 * Holds one global flag that is false until showRatingActivity sets it.
 */
package app.support;

public class RatingFlags {
    public static boolean enabled = false;
}
