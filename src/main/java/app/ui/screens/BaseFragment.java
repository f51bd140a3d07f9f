/*
 * Base fragment for screens hosted by HomeActivity. On each resume it hides the activity's badge,
 * records its own tag as the activity's attached fragment and sets the action bar elevation to 4
 * dp. It also offers an indexing session that only logs, and a helper that switches the host back
 * to the map screen. getHomeActivity casts the host activity, so these fragments need a
 * HomeActivity host.
 */
package app.ui.screens;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.support.PlaceHelper;

import java.util.Map;

import app.favourites.ConfigManager;
import app.map.overlay.MXMapFragment;
import app.support.AppUtils;
import app.support.Logger;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.tokyometro.R;

public abstract class BaseFragment extends Fragment {

    public Map<String, String> screenParams;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public  HomeActivity getHomeActivity(){
        // Returns null while detached; a host of any other activity type throws
        // ClassCastException.
        return (HomeActivity) getActivity();
    }

    public IndexSession startIndexing(Uri uri) {
        // Whatever the permission check gives, the result is an UnindexedSession for the given
        // uri.
        if (PlaceHelper.hasLocationPermission(getActivity())) {
            ConfigManager.getInstance();
        }
        return new UnindexedSession(uri);
    }

    public void showMapFragment() {
        getHomeActivity().showFragment("MXMapFragment", null, null);
        getHomeActivity().drawerMenu.setSelectedMenuItem(R.id.drawer_map);
        // When the map fragment is null, only the fragment switch and the menu selection take
        // place.
        if (getHomeActivity().mapFragment != null) {
            MXMapFragment mapFragment = getHomeActivity().mapFragment;
            mapFragment.getHomeActivity().hideBadgeOnTop();
            mapFragment.refreshMap();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        // Every permission result that reaches this class is only logged with its request code.
        Logger.error("MXBaseFragment", "Unhandled permission response received " + requestCode);
    }

    @Override
    public void onResume() {
        super.onResume();
        getHomeActivity().hideBadgeOnTop();
        // Storing the tag lets the drawer activity find this fragment through getAttachedFragment
        // and keep it across recreation.
        getHomeActivity().attachedTag = this.getTag();
        setElevationDp(4);
    }

    public void setElevationDp(int dp) {
        AppCompatActivity act = getHomeActivity();
        if (act != null) {
            ActionBar at = act.getSupportActionBar();
            if (at != null) {
                // Converted from dp to pixels, because setElevation takes pixels.
                at.setElevation(AppUtils.dpToPx(dp));
            }
        }
    }

    public boolean allowsIndexing() {
        return false;
    }

    public void resumeWithParent(boolean includeParentParams) {
        // Runs only Fragment.onResume and skips this class's badge and elevation steps; the tag is
        // recorded only when includeParentParams is false.
        super.onResume();

        if (!includeParentParams)
            getHomeActivity().attachedTag = this.getTag();
    }

    public interface IndexAction {
        void start(String title, String description);
    }

    public interface IndexSession extends IndexAction {
        void end();
    }

    public static final class UnindexedSession implements IndexSession {

        public final Uri uri;

        public UnindexedSession(Uri uri) {
            this.uri = uri;
        }

        @Override
        public void end() {
            Logger.info("Not Indexing", "end()=" + this.uri);
        }

        public void start(String title, String description) {
            Logger.info("Not Indexing", "start()=" + this.uri);
        }
    }
}
