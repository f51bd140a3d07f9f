package app.telemetry;

/**
 * Told when the app goes to the background and comes back.
 */
public interface LifecycleObserver {
    void onBackground();

    void onForeground();
}
