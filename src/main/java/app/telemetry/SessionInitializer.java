package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Holds the health-check session id: the advertising id when known, else an id kept in the "healthcheck" prefs. */
public class SessionInitializer {
    public static String sessionId;

    public interface Listener {
    }

    public static void init(Context context) {
        if (sessionId != null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("healthcheck", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        sessionId = id;
    }

    public static String getSessionId(Context context) {
        init(context);
        return sessionId;
    }
}
