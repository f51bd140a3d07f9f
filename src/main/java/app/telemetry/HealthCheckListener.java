package app.telemetry;

/** Told the result of a health check (AppLifecycleTracker.healthCheckListener). */
public interface HealthCheckListener {
}
