package uk.co.teldera.isubway;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

import n.a.a.analytics.Analytics;

/**
 * The app under Robolectric: Android would first run the manifest's init providers (Firebase's and
 * Facebook's), which Robolectric does not start; this does what they do, then starts the app. The Facebook
 * SDK's server fetches are not run: this host has no network. It is a build without analytics (as the app's
 * dev builds are), since Flurry, Firebase Analytics and Crashlytics would report to their servers.
 */
public class TestSubwayApplication extends SubwayApplication {
    @Override
    public void onCreate() {
        // Set before super.onCreate() so the app starts with analytics already off.
        Analytics.isBuildEnabled = false;
        // Robolectric makes a new application for each test in the same JVM. Clearing lets this
        // one register the default Firebase app again.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(this);
        // The executor drops every task, so the SDK's background fetches never run.
        FacebookSdk.setExecutor(command -> { });
        FacebookSdk.sdkInitialize(this);
        super.onCreate();
    }
}
