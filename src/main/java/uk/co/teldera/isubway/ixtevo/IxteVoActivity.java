/*
 * Shows a full-screen prompt picked by the "eventLocation" intent extra, fills in its text, image
 * and buttons, and logs view, accept and dismiss events to analytics. onCreate chooses the layout
 * and content for the key. positiveClickListener acts on the same key by opening a deep link, the
 * Play Store or HomeActivity, then finishes. trackDismissed logs the matching dismissal when back
 * is pressed. The two line-status prompts keep display counters in the "IxteVoPreferences" shared
 * preferences: onCreate increments them, and the accept and dismiss paths read them back as
 * "timeDisplayed". Only the line-status layout fills the three live-status image fields, and
 * onResume uses them to play staggered scale-in animations.
 */
package uk.co.teldera.isubway.ixtevo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import n.a.a.analytics.Analytics;
import app.ixtevo.IxteVoFinishListener;
import app.support.AppUtils;
import app.support.Logger;

import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.tokyometro.R;

public class IxteVoActivity extends Activity {

	public static final String TAG = IxteVoActivity.class.getSimpleName();

	/**
	 * Key read from the intent extras in onCreate and matched case-insensitively everywhere. It
	 * stays null when the extra is absent, and then the positive listener only finishes.
	 */
	public String eventLocation;
	public RoundedImageView roundedImage;
	/**
	 * These views and animations are assigned only for the "IxteVoLineStatusNudgeSeen" key.
	 * Whether they are non-null is how onResume decides to animate.
	 */
	public ImageView liveStatusTop, liveStatusCentre, liveStatusBottom;
	public ScaleAnimation topAnimation, centreAnimation, bottomAnimation;

	/**
	 * Branches on the same keys as onCreate. Every path, including a null or unrecognised key,
	 * ends with finish().
	 */
	public final View.OnClickListener positiveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			if (eventLocation != null) {
				if (eventLocation.equalsIgnoreCase("IxteVoRoutePlanNotSeen")) {
					// Route planner cotton wool message
					Analytics.logFlurryEvent("IxteVoClicked: Route Planner");

					// Open route planner tab
					AppUtils.openDeepLink(IxteVoActivity.this, getString(R.string.primary_scheme) + "://route");
				} else if (eventLocation.equalsIgnoreCase("IxteVoRemoveAdsSeen")) {
					// Remove ads cotton wool message
					Analytics.logFlurryEvent("IxteVoClicked: Remove ads");

					// The remove-ads and carriage-exits prompts both lead to the same subscription
					// entry point in HomeActivity.
					openHomeSubscription(IxteVoActivity.this);
				} else if (eventLocation.equalsIgnoreCase("IxteVoRoutePlanSeen")) {
					// Carriage exits cotton wool message
					Analytics.logFlurryEvent("IxteVoClicked: Carriage exits");

					openHomeSubscription(IxteVoActivity.this);
				} else if (eventLocation.equalsIgnoreCase("IxteVoUpdateAppSeen")) {
					// Update app cotton wool message
					Analytics.logFlurryEvent("IxteVoClicked: Update App");

					// Open play store
					AppUtils.openPlayStore(getApplicationContext());
				} else if (eventLocation.equalsIgnoreCase("IxteVoMapClickSeen")) {
					Analytics.logFlurryEvent("IxteVoClicked: Map Tap");

					final Intent homeIntent = new Intent(getApplicationContext(), HomeActivity.class);
					startActivity(homeIntent);
				} else if (eventLocation.equalsIgnoreCase("IxteVoLineStatusLocationBasedNudgeSeen")) {
					openLineStatus(IxteVoActivity.this);

					// Reads the counter that onCreate already incremented for this showing, so the
					// reported value includes it. For example, accepting on the third showing
					// reports 3.
					final SharedPreferences preferences = getApplicationContext().getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE);
					int locationBasedLineStatusUserNudgeDisplays = preferences.getInt(
							"LocationBasedLineStatusUserNudgeDisplays", 0);
					final Bundle bundle = new Bundle();
					bundle.putInt("timeDisplayed", locationBasedLineStatusUserNudgeDisplays);
					Analytics.logFirebaseEventIfEnabled("UserNudge_DeparturesLineStatus_Positive", bundle);
				} else if (eventLocation.equalsIgnoreCase("IxteVoLineStatusNudgeSeen")) {
					openLineStatus(IxteVoActivity.this);

					final SharedPreferences preferences = getApplicationContext().getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE);
					int lineStatusUserNudgeDisplays = preferences.getInt("LineStatusUserNudgeDisplays", 0);
					final Bundle bundle = new Bundle();
					bundle.putInt("timeDisplayed", lineStatusUserNudgeDisplays);
					Analytics.logFirebaseEventIfEnabled("UserNudge_LineStatus_Positive", bundle);

					Analytics.logFlurryEvent("IxteVoClicked: Line Status");

				}
			}
			// Runs after any launch above, so the prompt closes and the opened screen is what
			// stays visible.
			finish();
		}
	};


	/**
	 * Dismissal is handed to IxteVoFinishListener, which is built with this activity.
	 */
	public final View.OnClickListener negativeClickListener = new IxteVoFinishListener(this);

	/**
	 * Starts HomeActivity with the action "sub" and an empty extras bundle, and leaves it to
	 * HomeActivity to act on that action.
	 */
	public static void openHomeSubscription(IxteVoActivity activity) {
		final Intent homeSubIntent = new Intent(activity.getApplicationContext(), HomeActivity.class);
		homeSubIntent.setAction("sub");
		final Bundle extras = new Bundle();
		homeSubIntent.putExtras(extras);
		activity.startActivity(homeSubIntent);
	}

	/**
	 * Builds the "<primary_scheme>://line-status" deep link from the scheme string resource.
	 */
	public static void openLineStatus(IxteVoActivity activity) {
		AppUtils.openDeepLink(activity, activity.getString(R.string.primary_scheme) + "://line-status");
	}

	/**
	 * Expects eventLocation to have been set by onCreate. It only reads the display counters and
	 * never changes them, so a dismissal reports the same count that was stored when the prompt
	 * was shown.
	 */
	public final void trackDismissed() {
		final SharedPreferences preferences = getApplicationContext().getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE);
		if (eventLocation.equalsIgnoreCase("IxteVoRoutePlanNotSeen")) {
			Analytics.logFlurryEvent("IxteVoDismissed: Route Planner");
		} else if (eventLocation.equalsIgnoreCase("IxteVoRemoveAdsSeen")) {
			Analytics.logFlurryEvent("IxteVoDismissed: Remove ads");
		} else if (eventLocation.equalsIgnoreCase("IxteVoRoutePlanSeen")) {
			Analytics.logFlurryEvent("IxteVoDismissed: Carriage exits");
		} else if (eventLocation.equalsIgnoreCase("IxteVoUpdateAppSeen")) {
			Analytics.logFlurryEvent("IxteVoDismissed: Update App");
		} else if (eventLocation.equalsIgnoreCase("IxteVoMapClickSeen")) {
			Analytics.logFlurryEvent("IxteVoDismissed: Map Tap");
		} else if (eventLocation.equalsIgnoreCase("IxteVoLineStatusLocationBasedNudgeSeen")) {
			int locationBasedLineStatusUserNudgeDisplays = preferences.getInt("LocationBasedLineStatusUserNudgeDisplays", 0);
			final Bundle bundle = new Bundle();
			bundle.putInt("timeDisplayed", locationBasedLineStatusUserNudgeDisplays);
			Analytics.logFirebaseEventIfEnabled("UserNudge_DeparturesLineStatus_Negative", bundle);
			Analytics.logFlurryEvent(" IxteVoDismissed: Line Status");
		} else if (eventLocation.equalsIgnoreCase("IxteVoLineStatusNudgeSeen")) {
			int lineStatusUserNudgeDisplays = preferences.getInt("LineStatusUserNudgeDisplays", 0);
			final Bundle bundle = new Bundle();
			bundle.putInt("timeDisplayed", lineStatusUserNudgeDisplays);
			Analytics.logFirebaseEventIfEnabled("UserNudge_LineStatus_Negative", bundle);
			Analytics.logFlurryEvent(" IxteVoDismissed: Line Status");
		}
	}

	@Override
	public void onBackPressed() {
		// The base implementation finishes the activity, and the dismissal is then logged using
		// the still-set eventLocation.
		super.onBackPressed();
		trackDismissed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no extras at all, a layout is set and the activity finishes at once without logging
		// anything.
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			eventLocation = extras.getString("eventLocation");

			if (eventLocation != null) {
				// The line-status prompt uses its own animation layout. All other keys share the
				// consumer flow layout with a rounded header image.
				if (eventLocation.equalsIgnoreCase("IxteVoLineStatusNudgeSeen")) {
					setContentView(R.layout.line_status_animation_layout);
				} else {
					setContentView(R.layout.consumer_flow_layout);

					roundedImage = (RoundedImageView) findViewById(R.id.consumer_flow_image);
					final int ROUNDED_CORNER_ROUNDEDNESS = getResources().getDimensionPixelSize(R.dimen.consumer_workflow_rounded_corner_roundedness);
					// Only the top two corners get the radius; the bottom corners are square.
					roundedImage.setCornerRadius(ROUNDED_CORNER_ROUNDEDNESS, ROUNDED_CORNER_ROUNDEDNESS, 0, 0);
				}

				// Text button
				final Button buttonPositive = (Button) findViewById(R.id.consumer_flow_button_positive);
				// Both layouts must contain these button, title and description ids, because they
				// are looked up the same way whichever layout was set.
				buttonPositive.setOnClickListener(positiveClickListener);

				final Button buttonNegative = (Button) findViewById(R.id.consumer_flow_button_negative);
				buttonNegative.setOnClickListener(negativeClickListener);

				final TextView title = (TextView) findViewById(R.id.consumer_flow_title);
				final TextView description = (TextView) findViewById(R.id.consumer_flow_description);

				if (eventLocation.equalsIgnoreCase("IxteVoRoutePlanNotSeen")) {
					// Route planner cotton wool message
					Analytics.logFlurryEvent("IxteVoViewed: Route Planner");

					title.setText(R.string.consumer_flow_route_planner_title);
					description.setText(R.string.consumer_flow_route_planner_description);
					buttonPositive.setText(R.string.consumer_flow_route_planner_positive);
					roundedImage.setImageResource(R.drawable.cwc_routeplanner);
				} else if (eventLocation.equalsIgnoreCase("IxteVoRemoveAdsSeen")) {
					// Remove ads cotton wool message
					Analytics.logFlurryEvent("IxteVoViewed: Remove ads");

					title.setText(R.string.consumer_flow_remove_ads_title);
					description.setText(R.string.consumer_flow_remove_ads_description);
					buttonPositive.setText(R.string.consumer_flow_remove_ads_positive);
					roundedImage.setImageResource(R.drawable.cwc_removeadverts);
				} else if (eventLocation.equalsIgnoreCase("IxteVoRoutePlanSeen")) {
					// Carriage exits cotton wool message
					Analytics.logFlurryEvent("IxteVoViewed: Carriage exits");

					title.setText(R.string.consumer_flow_carriage_exits_title);
					description.setText(R.string.consumer_flow_carriage_exits_description);
					buttonPositive.setText(R.string.consumer_flow_carriage_exits_positive);
					roundedImage.setImageResource(R.drawable.cwc_carriage_exits);
				} else if (eventLocation.equalsIgnoreCase("IxteVoUpdateAppSeen")) {
					// Update app cotton wool message
					Analytics.logFlurryEvent("IxteVoViewed: Update App");

					title.setText(R.string.consumer_flow_update_app_title);
					description.setText(R.string.consumer_flow_update_app_description);
					buttonPositive.setText(R.string.consumer_flow_update_app_positive);
					roundedImage.setImageResource(R.drawable.cwc_updateapp);
				} else if (eventLocation.equalsIgnoreCase("IxteVoMapClickSeen")) {
					Analytics.logFlurryEvent("IxteVoViewed: Map Tap");

					// Map tap cotton wool message
					title.setText(R.string.consumer_flow_map_click_title);
					description.setText(R.string.consumer_flow_map_click_description);
					buttonPositive.setText(R.string.consumer_flow_map_click_positive);
					// With the negative button hidden, this prompt can only be closed by accepting
					// it or pressing back.
					buttonNegative.setVisibility(View.GONE);
					roundedImage.setImageResource(R.drawable.cwc_clickablemap);
				} else if (eventLocation.equalsIgnoreCase("IxteVoLineStatusLocationBasedNudgeSeen")) {
					final SharedPreferences preferences = getApplicationContext().getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE);
					// Falls back to an empty line name when no line has been stored.
					String lineName = preferences.getString("LastLineVisited", "");

					// Line based nudge
					int locationBasedLineStatusUserNudgeDisplays = preferences.getInt(
							"LocationBasedLineStatusUserNudgeDisplays", 0);
					// The counter is bumped on every showing, before the event is logged. apply()
					// saves it in the background.
					locationBasedLineStatusUserNudgeDisplays++;
					Logger.debug(TAG, "Location based nudge shown: " + String.valueOf(locationBasedLineStatusUserNudgeDisplays) + " times");
					final SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("LocationBasedLineStatusUserNudgeDisplays",
							locationBasedLineStatusUserNudgeDisplays);
					editor.apply();

					final Bundle bundle = new Bundle();
					// Drops the " Line" suffix for the analytics value and the title. For example,
					// "Central Line" becomes "Central".
					if (lineName.contains(" Line")) {
						lineName = lineName.replace(" Line", "");
					}
					bundle.putString("lineName", lineName);
					Analytics.logFirebaseEventIfEnabled("UserNudge_DeparturesLineStatus", bundle);

					// The title resource is a format string, and the line name is inserted into
					// it.
					title.setText(String.format(getString(R.string.consumer_flow_line_status_location_based_nudge_title), lineName));
					description.setText(R.string.consumer_flow_line_status_location_based_nudge_description);
					buttonPositive.setText(R.string.consumer_flow_line_status_positive);
					roundedImage.setImageResource(R.drawable.cwc_linestatusalert);
				} else if (eventLocation.equalsIgnoreCase("IxteVoLineStatusNudgeSeen")) {
					// Inflates the line-status layout again, which replaces the view hierarchy.
					// The buttons are therefore looked up and bound again from the new views.
					setContentView(R.layout.line_status_animation_layout);

					final Button button1 = (Button) findViewById(R.id.consumer_flow_button_positive);
					button1.setOnClickListener(positiveClickListener);

					final Button button2 = (Button) findViewById(R.id.consumer_flow_button_negative);
					button2.setOnClickListener(negativeClickListener);

					liveStatusTop = (ImageView) findViewById(R.id.live_status_top);
					liveStatusCentre = (ImageView) findViewById(R.id.live_status_centre);
					liveStatusBottom = (ImageView) findViewById(R.id.live_status_bottom);

					// The three status images start hidden, and onResume reveals each one as its
					// animation begins.
					liveStatusTop.setVisibility(View.INVISIBLE);
					liveStatusCentre.setVisibility(View.INVISIBLE);
					liveStatusBottom.setVisibility(View.INVISIBLE);

					// Each animation scales from 0 to full size around the view's centre (pivot
					// 0.5 of its own width and height) over 500 ms. The overshoot interpolator
					// makes it grow slightly past full size before settling.
					topAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					topAnimation.setDuration(500);
					topAnimation.setInterpolator(new OvershootInterpolator());

					centreAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					centreAnimation.setDuration(500);
					centreAnimation.setInterpolator(new OvershootInterpolator());

					bottomAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					bottomAnimation.setDuration(500);
					bottomAnimation.setInterpolator(new OvershootInterpolator());

					// Line status nudge
					final SharedPreferences preferences = getApplicationContext().getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE);
					// Same counter scheme as the location-based nudge. The first showing stores 1,
					// the next stores 2, and so on.
					int lineStatusUserNudgeDisplays = preferences.getInt("LineStatusUserNudgeDisplays", 0);
					lineStatusUserNudgeDisplays++;
					final SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("LineStatusUserNudgeDisplays", lineStatusUserNudgeDisplays);
					Logger.debug(TAG, "Line status nudge shown: " + String.valueOf(lineStatusUserNudgeDisplays) + " times");
					editor.apply();

					Analytics.logFlurryEvent("IxteVoViewed: Line Status Nudge");
					Analytics.logFirebaseEvent("UserNudge_LineStatus");

					// A missing extra reads as false. When it is true, only the negative button's
					// label changes; its listener stays the same.
					boolean nudgeShownLastTime = extras.getBoolean("nudgeShownLastTime");
					if (nudgeShownLastTime) {
						button2.setText(R.string.dont_show_button_text);
					}
				}
			}
		} else {
			setContentView(R.layout.consumer_flow_layout);
			// There was no information about a potential cotton wool message to
			// be shown, finish the activity
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Only the line-status prompt assigns these views, so every other prompt skips the
		// animation.
		if (liveStatusCentre != null && liveStatusTop != null && liveStatusBottom != null) {
			// The centre image starts at once, the top at 150 ms and the bottom at 300 ms. Each
			// runs 500 ms, so the sequence finishes about 800 ms after resume. It replays on every
			// resume.
			liveStatusCentre.startAnimation(centreAnimation);
			liveStatusCentre.setVisibility(View.VISIBLE);

			// Created on the thread running onResume, so the delayed runnables post back to that
			// thread and can touch the views directly.
			final Handler handler1 = new Handler();
			handler1.postDelayed(new Runnable() {
				public void run() {
					liveStatusTop.startAnimation(topAnimation);
					liveStatusTop.setVisibility(View.VISIBLE);
				}
			}, 150);

			final Handler handler2 = new Handler();
			handler2.postDelayed(new Runnable() {
				public void run() {
					liveStatusBottom.startAnimation(bottomAnimation);
					liveStatusBottom.setVisibility(View.VISIBLE);
				}
			}, 300);
		}
	}
}
