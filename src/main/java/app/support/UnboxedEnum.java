package app.support;

/**
 * The app's small enums that the build kept as ints: value = ordinal + 1 (e.g. request states
 * 1 idle, 2 updating, 3 available, 4 unavailable; server environments 1 dev, 2 staging, 3 production).
 */
public final class UnboxedEnum {
    private UnboxedEnum() {
    }

    public static int ordinal(int value) {
        return value - 1;
    }

    public static boolean same(int a, int b) {
        return a == b;
    }

    /** The request-state values, indexed by ordinal. */
    public static int[] requestStates() {
        return new int[]{1, 2, 3, 4};
    }
}
