/*
 * Sends a health-check GET request whose query carries the session id, a stored sequence number,
 * the app version, three purchase flags, the OS name and release, and the app name. Callers set
 * contextRef, appName and the flags on the shared instance before calling sendHealthCheck, which
 * reads the context several times. The sequence lives in the "healthcheck" preferences and goes up
 * by one on each send. The request is queued through OkHttp wrapped by Firebase Performance, and
 * its outcome becomes only an analytics event.
 */
package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import app.analytics.AnalyticsLogger;
import app.support.AppLifecycleTracker;
import n.a.a.analytics.Analytics;
import app.util.StringUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import uk.co.teldera.tokyometro.R;

public class HealthCheckReporter implements SessionInitializer.Listener {

  final public static String TAG = HealthCheckReporter.class.getCanonicalName();
  public static HealthCheckReporter instance;
  public final OkHttpClient httpClient = new OkHttpClient();
  /**
   * Both callbacks run off the main thread and log an event only when
   * AppLifecycleTracker.healthCheckListener is set; that listener must be an AnalyticsLogger or
   * the cast throws.
   */
  public final Callback responseCallback = new Callback() {
    @Override
    public void onFailure(Call call, IOException e) {
      HealthCheckListener listener = AppLifecycleTracker.healthCheckListener;
      if (listener != null) {
        AnalyticsLogger analyticsLogger = (AnalyticsLogger) listener;
        Analytics.logFirebaseEvent("healthcheck_failure");
      }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
      HealthCheckListener listener = AppLifecycleTracker.healthCheckListener;
      if (listener != null) {
        AnalyticsLogger analyticsLogger = (AnalyticsLogger) listener;
        Analytics.logFirebaseEvent("healthcheck_success");
      }
    }
  };
  public WeakReference<Context> contextRef;
  public String appName;
  public int maxRetries = 10;
  public boolean hasBulkIap = false;
  public boolean hasAdsIap = false;
  public boolean isSubscriber = false;

  /**
   * Creates the instance on first call; later calls get the same object, with whatever fields
   * earlier callers set.
   */
  public static HealthCheckReporter getInstance() {
    if (instance == null) {
      instance = new HealthCheckReporter();
    }
    return instance;
  }

  public void sendHealthCheck() {

    Map<String, String> params = new HashMap<>();
    params.put("id", SessionInitializer.getSessionId(contextRef.get()));
    // The stored sequence defaults to 1 and is read here, before the increment below, so the first
    // report sends 1 and leaves 2 stored.
    params.put("sequence", String.valueOf(contextRef.get().getSharedPreferences("healthcheck", Context.MODE_PRIVATE).getInt("sequence", 1)));
    String version;
    // A failed package lookup sends an empty version rather than aborting the report.
    try {
      Context c = contextRef.get();
      version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
    } catch (Exception e) {
      e.printStackTrace();
      version = "";
    }
    params.put("version", version);
    params.put("bulkiap", hasBulkIap ? "1" : "0");
    params.put("adsiap", hasAdsIap ? "1" : "0");
    params.put("subscriber", isSubscriber ? "1" : "0");
    params.put("os", "android");
    params.put("osversion", Build.VERSION.RELEASE);
    params.put("app", appName);


    // HashMap iteration order decides the parameter order, so it is not fixed; a null value such
    // as an unset appName is appended as the text "null".
    StringBuilder dataString = new StringBuilder();
    String[] keys = params.keySet().toArray(new String[]{});
    for (int i = 0; i < keys.length; i++) {
      dataString.append(keys[i]).append("=").append(params.get(keys[i]));
      if (i < (keys.length - 1)) {
        dataString.append("&");
      }
    }

    String data = dataString.toString();
    // the server of R.string.mps_base (tests: the system property "mps_base" names the local replacement server)
    String url = System.getProperty("mps_base", contextRef.get().getString(R.string.mps_base)) + "?cid=healthcheck:2&rid=healthcheck";
    if (data != null && data.length() > 0) {
      url = StringUtils.concatWithSeparator(url, "&", data);
    }


    SharedPreferences sharedPref = contextRef.get().getSharedPreferences("healthcheck", Context.MODE_PRIVATE);
    int sequence = sharedPref.getInt("sequence", 1);
    SharedPreferences.Editor editor = sharedPref.edit();
    // apply() updates the in-memory preferences at once and writes to disk later, so a second send
    // right after this one already reads the new value.
    editor.putInt("sequence", ++sequence);
    editor.apply();

    // Tagging with TAG lets these calls be picked out among the client's queued or running calls.
    Request request = new Request.Builder().url(url).tag(TAG).build();


    Call call = httpClient.newCall(request);
    FirebasePerfOkHttpClient.enqueue(call, responseCallback);
  }
}
