package uk.co.teldera.isubway;

import com.google.firebase.FirebaseApp;

/**
 * The app under Robolectric: Android would first run the manifest's FirebaseInitProvider, which
 * Robolectric does not start; this does what it does, then starts the app.
 */
public class TestSubwayApplication extends SubwayApplication {
    @Override
    public void onCreate() {
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
