package app.mobile.core.subway.support;

/**
 * The app's scheduler, created once when the app starts.
 */
public class Scheduler {

    public static Scheduler scheduler;

    public static synchronized Scheduler getScheduler() {
        if (scheduler == null) {
            scheduler = new Scheduler();
        }
        return scheduler;
    }
}
