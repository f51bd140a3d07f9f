package route.mode.support;

/**
 * Helpers for the app's enums that the build kept as ints (value = ordinal + 1, 0 = none):
 * request states (1 idle, 2 updating, 3 available, 4 unavailable), route leg types
 * (1 line, 2 walk, 3 train, 4 bicycle, 5 bus, 6 tram, 7 other, 8 drive, 9 wait) and alternative routes
 * (1 bus, 2 uber, 3 walk).
 */
public final class RouteUtils {
    private static final String[] ALTERNATIVES = {"BUS", "UBER", "WALK"};

    private RouteUtils() {
    }

    /** Ordinal of a request state: 0 idle, 1 updating, 2 available, 3 unavailable. */
    public static int getStatusMode(int state) {
        return state - 1;
    }

    /** Ordinal of a route leg type. */
    public static int ordinalOf(int legType) {
        return legType - 1;
    }

    /** Name of an alternative route kind. */
    public static String nameOf(int alternative) {
        return ALTERNATIVES[alternative - 1];
    }
}
