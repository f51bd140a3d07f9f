/*
 * Base activity that puts a subclass's layout inside a shared drawer screen with a toolbar, wires
 * an AnalyticsDrawerToggle to the drawer, and logs screen and orientation analytics. Subclasses
 * call setContentLayout, which inflates their layout into a stub and sets toolbar, drawerMenu,
 * drawerLayout and drawerToggle. Members that run before that call check these fields for null,
 * except hideBadge. The selected menu item and the tag of the attached fragment survive recreation
 * through the saved instance state bundle.
 */
package app.ui.screens;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

import n.a.a.analytics.Analytics;
import uk.co.teldera.isubway.drawer.MXDrawerLayout;
import uk.co.teldera.tokyometro.R;

public abstract class BaseDrawerActivity extends AppCompatActivity {

  public ActionBarDrawerToggle drawerToggle;
  public DrawerLayout drawerLayout;
  public MXDrawerLayout drawerMenu;
  public boolean hasDrawer;
  /**
   * Defaults to the map entry. It is restored in onCreate and later passed to loadMenu in
   * setContentLayout, so the restore has to happen before the layout is built.
   */
  public int selectedItem = R.id.drawer_map;
  public Toolbar toolbar;

  /**
   * Looked up by getAttachedFragment and saved under the key attached-tag.
   */
  public String attachedTag;//Fragment Tag on which the drawer is attached to

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On a fresh start the default selection and a null tag are kept.
    if (savedInstanceState != null) {
      selectedItem = savedInstanceState.getInt("selected-item");
      attachedTag = savedInstanceState.getString("attached-tag");
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Let the drawer toggle handle the home button; if it does,
    // there is nothing further to do.
    if (drawerToggle != null && item != null && item.getItemId() == android.R.id.home
        && drawerToggle.isDrawerIndicatorEnabled()) {
      drawerToggle.onOptionsItemSelected(item);
      // The toggle only takes the home button while it shows the drawer indicator; otherwise home
      // falls through to the parent handling.
      return true;
    }
    // If the event was not handled above, then let the
    // parent class handle it.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPostCreate(final Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // Sync the toggle indicator with the current drawer state
    if (drawerToggle != null) {
      drawerToggle.syncState();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Firebase gets the screen name Menu only when analytics is enabled and its shared instance
    // has been created.
    if (Analytics.isEnabled()) {
      FirebaseAnalytics firebaseAnalytics = Analytics.firebaseAnalytics;

      if (firebaseAnalytics != null) {
        firebaseAnalytics.setCurrentScreen(this, "Menu", "Menu");
      }
    }
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("selected-item", selectedItem);
    outState.putString("attached-tag", attachedTag);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Analytics is initialised on every start, before the event below is logged.
    Analytics.init(this);

    Map<String, String> params = new HashMap<>();
    params.put("Screen", getScreenName());

    int orientation = getResources().getConfiguration().orientation;
    String orientationString = "";

    // Any orientation other than portrait, including undefined, is logged as LANDSCAPE.
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      orientationString = "PORTRAIT";
    }
    else {
      orientationString = "LANDSCAPE";
    }

    params.put("Orientation Change", orientationString);

    Analytics
        .logFlurryEventWithParams("Orientation Change", params);
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  public void closeDrawer() {
    if (this.hasDrawer && drawerLayout != null) {
      drawerLayout.closeDrawers();
    }
  }

  /**
   * Returns null when no fragment in the support manager carries the stored tag.
   */
  public Fragment getAttachedFragment() {
    return getSupportFragmentManager().findFragmentByTag(attachedTag);
  }

  public abstract String getScreenName();

  public void hideBadge() {
    // Unlike hideBadgeOnTop, this needs the badge view to exist in the current layout, or
    // findViewById returns null and the call fails.
    findViewById(R.id.red_dot_badge).setVisibility(View.GONE);
  }

  public void setContentLayout(final int resId) {
    hasDrawer = true;
    // The drawer shell becomes the real content view, and the caller's layout goes into the stub
    // inside it, so the caller's views can only be found after this method returns.
    super.setContentView(R.layout.activity_drawer_layout);
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.bringToFront();
    hideBadgeOnTop();
    setSupportActionBar(toolbar);
    final ViewStub stub = (ViewStub) findViewById(R.id.layout_content_holder);
    stub.setLayoutResource(resId);
    stub.inflate();

    drawerMenu = (MXDrawerLayout) findViewById(R.id.left_drawer);
    // Highlights selectedItem, which onCreate may already have restored from the saved state.
    drawerMenu.loadMenu(R.xml.drawer_items, selectedItem);
    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

    if (drawerLayout != null) {
      drawerLayout.getContext().getDrawable(R.drawable.drawer_shadow);

      final ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
      }

      drawerToggle = new AnalyticsDrawerToggle(this, this,
                                               drawerLayout, R.string.drawer_open, R.string.drawer_close);

      // Register the toggle as a drawer listener
      drawerLayout.addDrawerListener(drawerToggle);
    }
  }

  public void selectMenuItem(final int item) {
    if (drawerMenu != null) {
      drawerMenu.setSelectedMenuItem(item);
    }
    // The selection is stored even when there is no menu yet, so a later setContentLayout
    // highlights it.
    selectedItem = item;
  }

  public void setDrawerIndicatorEnabled(final boolean indicatorEnabled) {
    if (drawerToggle == null) {
      return;
    }

    boolean currentValue = drawerToggle.isDrawerIndicatorEnabled();

    //We do not need to go through all this if the state is the same
    if (indicatorEnabled != currentValue) {
      drawerToggle.setDrawerIndicatorEnabled(indicatorEnabled);
    }
  }

  @Override
  public void setTitle(CharSequence title) {
    super.setTitle(title);
    // The toolbar is null until setContentLayout runs; until then only the activity title changes.
    if (toolbar != null) {
      toolbar.setTitle(title);
    }
  }

  public void hideBadgeOnTop() {
    // Safe to call with any layout: it does nothing when the layout has no badge view.
    final View badge = findViewById(R.id.red_dot_badge);
    if (badge != null) {
      badge.bringToFront();
      badge.setVisibility(View.GONE);
    }
  }
}
