/*
 * Holds one global mutable flag that starts false; this class never changes it.
 */
package app.support;

public class SetupFlags {

    public static boolean enabled = false;
}
