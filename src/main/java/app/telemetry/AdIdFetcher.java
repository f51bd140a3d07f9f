/*
 * Looks up the device advertising ID through Google Play services on a background thread and hands
 * the result, or null, to a callback on the main thread. FetchAdIdTask holds the context weakly
 * and the callback strongly; doInBackground produces the id and onPostExecute delivers it.
 */
package app.telemetry;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.lang.ref.WeakReference;

public class AdIdFetcher {

  final public static String TAG = AdIdFetcher.class.getCanonicalName();

  public interface AdIdCallback {
  }

  public static class FetchAdIdTask extends AsyncTask<Void, Void, String> {
    public AdIdCallback callback;
    public WeakReference<Context> contextRef;

    public FetchAdIdTask(Context context, AdIdCallback callback) {
      this.callback = callback;
      this.contextRef = new WeakReference<>(context);
    }


    @Override
    public String doInBackground(Void... voids) {
      AdvertisingIdClient.Info adInfo = null;
      try {
        // If the context has been collected, contextRef.get() gives null; any failure here is
        // printed and leaves adInfo null, so the task yields null.
        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(contextRef.get());
      } catch (GooglePlayServicesNotAvailableException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
      String id = null;
      try {
        if (adInfo != null) id = adInfo.getId();
      } catch (NullPointerException e) {
        e.printStackTrace();
      }
      return id;
    }

    @Override
    public void onPostExecute(String adId) {
      // The callback must also be a SetupCallback, because it is cast before onFetchAdIdComplete
      // is called; a null callback drops the result.
      if (callback != null)
        ((SetupCallback) callback).onFetchAdIdComplete(adId);
    }
  }

}
