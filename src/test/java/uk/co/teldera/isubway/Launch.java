/*
 * Starts the app's launcher activity inside Robolectric, optionally with an intent URI from the
 * command line, and prints the resulting view tree. main stores the URI as a system property, runs
 * StartApp through JUnitCore, prints each failure's trace and exits with 0 on success and 1
 * otherwise. StartApp.start builds the intent, sets up the activity, idles the main looper and
 * hands the decor view to dump, which walks the tree depth first.
 */
package uk.co.teldera.isubway;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric, as a launcher would (or as a link from outside would, when an intent
 * URI such as "isubway://linestatus" is given), and prints the view tree of the screen it shows.
 * Run: mvn -B -q test-compile exec:exec@launch [-Duri=isubway://linestatus]
 */
public class Launch {
    public static void main(String[] args) {
        // handed over as a property: the test class below runs in Robolectric's own class loader
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("launch.uri", args[0]);
        }
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class StartApp {
        @Test
        public void start() throws Exception {
            String uri = System.getProperty("launch.uri");
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
            if (uri != null) {
                // The URI's action and data are kept, but the component is forced to the launcher
                // activity, so the URI always goes to that activity instead of being resolved.
                launch = Intent.parseUri(uri, 0).setComponent(launch.getComponent());
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getSuperclass().getName());
            System.out.println("Started " + activity.getClass().getName() + (uri != null ? " with " + uri : ""));
            dump(activity.getWindow().getDecorView(), "");
        }

        private static void dump(View v, String indent) {
            // A GONE view is skipped together with its whole subtree, while an INVISIBLE one is
            // still printed but marked.
            if (v.getVisibility() == View.GONE) return;
            String text = (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "")
                    + (v.getVisibility() == View.INVISIBLE ? " (invisible)" : "");
            // Only IDs whose top byte is 0x7f, the app package's resource range, are named:
            // 0x7f0a0012 >>> 24 gives 0x7f. Framework IDs (0x01...) and NO_ID (-1, excluded by the
            // > 0 test) print without a name.
            String id = v.getId() > 0 && v.getId() >>> 24 == 0x7f ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
            System.out.println(indent + v.getClass().getSimpleName() + id + text);
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
