/*
 * Lazily created shared instance whose shown job is logging the app's version name; a failed
 * package lookup is only printed.
 */
package app.favourites;

import android.content.Context;
import android.content.pm.PackageManager;

import app.support.Logger;

public class InstanceHolder {
    public static InstanceHolder instance;

    public static InstanceHolder getInstance() {
        if (instance == null) {
            instance = new InstanceHolder();
        }
        return instance;
    }

    public void logVersion(Context context) {
        try {
            // Reads versionName of this app's own package with no extra flags.
            Logger.info("InstanceHolder", "version " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
